package com.lorrabex.scan.retrofit.response;

import com.amap.api.maps.model.LatLng;

/**
 * A place where panoramas were taken, in GPS (WGS-84) coordinates as the server sends it.
 */
public class DistributeDataBean {

    private Double latitude;
    private Double longitude;

    /** The point in map coordinates, set by the presenter after loading. */
    public LatLng aMapLatLng;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
