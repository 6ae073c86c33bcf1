/*
 * Stand-in for Baidu's location SDK (com.baidu.location, LocSDK before 9.2.9), which no registry
 * serves and whose service can't be had here. LocationClient hands on to Android's own
 * LocationManager (last known position) and Geocoder for the city. Only the members BtPhoneServices
 * calls.
 */
package com.baidu.location;

/** Receives each fix of a started LocationClient, on the main thread. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
