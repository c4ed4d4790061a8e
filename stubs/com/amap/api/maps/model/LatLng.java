/*
 * Stand-in for the AMap map SDK's com.amap.api.maps.model.LatLng (the SDK can't be had here): one point,
 * latitude and longitude in degrees.
 */
package com.amap.api.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
