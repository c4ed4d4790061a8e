/*
 * Wraps the map endpoints of AlpcerRetrofit's API as Observables. Each method only forwards its
 * arguments. The subscriber picks the threads and does any conversion, such as turning heat-map
 * entries into map points.
 */
package com.lorrabex.scan.mvp2.model;

import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp.model.entity.Pagelist;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;
import com.lorrabex.scan.retrofit.response.DistributeDataBean;
import com.lorrabex.scan.retrofit.response.HeatmapDataBean;
import com.lorrabex.scan.retrofit.response.MapOverlayBean;
import com.lorrabex.scan.retrofit.response.MapSearchBean;

import java.util.List;

import io.reactivex.Observable;

/**
 * The map's server requests.
 */
public class PanoramaEarthMapModel {

    public Observable<BaseAlpcerResponse<List<DistributeDataBean>>> getDistributeData() {
        return AlpcerRetrofit.getApi().getDistributeData();
    }

    /**
     * Returns the server's HeatmapDataBean entries as they are, not the LatLng list the view is
     * given.
     */
    public Observable<BaseAlpcerResponse<List<HeatmapDataBean>>> getHeatmapData() {
        return AlpcerRetrofit.getApi().getHeatmapData();
    }

    public Observable<BaseAlpcerResponse<List<MapOverlayBean>>> getMapOverlays() {
        return AlpcerRetrofit.getApi().getMapOverlays();
    }

    /** Each filter left null is not sent; pageNum and pageSize null take the server's first page. */
    public Observable<BaseAlpcerResponse<Pagelist<MapSearchBean>>> mapSearch(
            String keyword, String province, String city, String district, String category,
            Integer pageNum, Integer pageSize,
            Double swLatitude, Double swLongitude, Double neLatitude, Double neLongitude) {
        // Arguments are forwarded in this exact order, so the filters come first, then paging,
        // then the south-west corner and the north-east corner, each as latitude then longitude.
        return AlpcerRetrofit.getApi().mapSearch(keyword, province, city, district, category, pageNum, pageSize,
                swLatitude, swLongitude, neLatitude, neLongitude);
    }
}
