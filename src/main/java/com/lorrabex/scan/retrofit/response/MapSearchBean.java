package com.lorrabex.scan.retrofit.response;

/**
 * A place found by the map search, with its position in map coordinates.
 */
public class MapSearchBean {

    private String name;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
