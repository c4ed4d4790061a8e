package com.lorrabex.scan.retrofit.response;

/**
 * One point of the heat map, in GPS (WGS-84) coordinates as the server sends it.
 */
public class HeatmapDataBean {

    private Double latitude;
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
