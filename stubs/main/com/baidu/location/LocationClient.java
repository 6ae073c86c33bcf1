/*
 * Stand-in for Baidu's location SDK (com.baidu.location, LocSDK before 9.2.9), which no registry
 * serves and whose service can't be had here. LocationClient hands on to Android's own
 * LocationManager (last known position) and Geocoder for the city. Only the members BtPhoneServices
 * calls.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Between start() and stop() it makes a fix at once and then every scanSpan ms (one fix when the span
 * is below 1000 ms), and hands each to the registered listeners on the main thread. A fix is the
 * phone's last known network position (also GPS when setOpenGps(true)); with setIsNeedAddress(true)
 * the Geocoder gives its city. Without a position or an address the city is null.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = fix();
            for (BDLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private BDLocation fix() {
        Location last = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (option.openGps) {
                Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null && (last == null || gps.getTime() > last.getTime())) last = gps;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission or no such provider: no position
        }
        if (last == null) return new BDLocation(0, 0, null);
        String city = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(last.getLatitude(), last.getLongitude(), 1);
                if (found != null && !found.isEmpty()) city = found.get(0).getLocality();
            } catch (Exception e) {
                // geocoder failed: the position without its city
            }
        }
        return new BDLocation(last.getLatitude(), last.getLongitude(), city);
    }
}
