/*
 * Stand-in for Baidu's location SDK (com.baidu.location, LocSDK before 9.2.9), which no registry
 * serves and whose service can't be had here. LocationClient hands on to Android's own
 * LocationManager (last known position) and Geocoder for the city. Only the members BtPhoneServices
 * calls.
 */
package com.baidu.location;

/** What a LocationClient does: which providers, how often, and whether it looks up the address. */
public class LocationClientOption {

    public enum LocationMode {
        /** Network positioning only. */
        Battery_Saving
    }

    boolean openGps;
    LocationMode mode = LocationMode.Battery_Saving;
    String coorType = "gcj02";
    int scanSpan;
    boolean needAddress;
    boolean needDeviceDirect;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    /** Kept only: the stand-in gives Android's coordinates as they are. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 the client makes one fix per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Kept only: the stand-in reports no direction. */
    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }
}
