/*
 * Stand-in for Baidu's location SDK (com.baidu.location, LocSDK before 9.2.9), which no registry
 * serves and whose service can't be had here. LocationClient hands on to Android's own
 * LocationManager (last known position) and Geocoder for the city. Only the members BtPhoneServices
 * calls.
 */
package com.baidu.location;

/** One fix: the position (Android's own coordinates, not converted to bd09ll) and the city, if found. */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String city;

    BDLocation(double latitude, double longitude, String city) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The city (e.g. "深圳市"), or null when there was no position or no address for it. */
    public String getCity() {
        return city;
    }
}
