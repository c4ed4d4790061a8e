package com.lorrabex.scan.retrofit.response;

/**
 * An area laid over the map: its south-west and north-east corners in map coordinates.
 */
public class MapOverlayBean {

    private double swLatitude;
    private double swLongitude;
    private double neLatitude;
    private double neLongitude;

    public double getSwLatitude() {
        return swLatitude;
    }

    public double getSwLongitude() {
        return swLongitude;
    }

    public double getNeLatitude() {
        return neLatitude;
    }

    public double getNeLongitude() {
        return neLongitude;
    }
}
