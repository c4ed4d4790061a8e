package com.lorrabex.scan.mvp2.contract;

import com.amap.api.maps.model.LatLng;
import com.lorrabex.scan.mvp2.base.IPresenter;
import com.lorrabex.scan.retrofit.response.DistributeDataBean;
import com.lorrabex.scan.retrofit.response.MapOverlayBean;
import com.lorrabex.scan.retrofit.response.MapSearchBean;

import java.util.List;

public interface PanoramaEarthMapContract {

    interface View {

        /** The distribution points, each with its map position in aMapLatLng. */
        void getDistributeDataRet(List<DistributeDataBean> list);

        /** The heat-map points in map coordinates; null when they could not be loaded. */
        void getHeatmapDataRet(List<LatLng> list);

        /** The overlays; null when the server sent none. */
        void getMapOverlaysRet(List<MapOverlayBean> list);

        /** The places found in the searched area. */
        void mapSearchRet(List<MapSearchBean> list);
    }

    interface Presenter extends IPresenter {

        void getDistributeData();

        void getHeatmapData();

        void getMapOverlays();

        /** Searches the area between the south-west and north-east corners (map coordinates). */
        void mapSearch(Double swLatitude, Double swLongitude, Double neLatitude, Double neLongitude);
    }
}
