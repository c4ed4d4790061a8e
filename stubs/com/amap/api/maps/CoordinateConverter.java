/*
 * Stand-in for the AMap map SDK's com.amap.api.maps.CoordinateConverter (the SDK can't be had here):
 * converts a GPS (WGS-84) point into the map's own coordinates (GCJ-02) with the widely published
 * public-domain formula of that offset. Points outside China's rectangle are left as they are.
 * Use: from(type) once, then coord(point) and convert() for each point.
 */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {

    /** The coordinate systems a point can come from. */
    public enum CoordType {
        GPS
    }

    /** The ellipsoid of the formula (Krasovsky 1940): semi-major axis and eccentricity squared. */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    /** The point given to coord() in map coordinates. */
    public LatLng convert() {
        if (from != CoordType.GPS) {
            throw new IllegalStateException("No source coordinate type: call from(CoordType.GPS) first");
        }
        double lat = coord.latitude;
        double lng = coord.longitude;
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return coord;
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + waves(x, y, 20.0, 40.0, 160.0, 320.0);
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + waves(x, x, 20.0, 40.0, 150.0, 300.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng);
    }

    /** The formula's sine terms: a first pair in x, then pairs in t (y for latitude, x for longitude). */
    private static double waves(double x, double t, double c1, double c2, double c3, double c4) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (c1 * Math.sin(t * Math.PI) + c2 * Math.sin(t / 3.0 * Math.PI)) * 2.0 / 3.0
                + (c3 * Math.sin(t / 12.0 * Math.PI) + c4 * Math.sin(t * Math.PI / 30.0)) * 2.0 / 3.0;
    }
}
