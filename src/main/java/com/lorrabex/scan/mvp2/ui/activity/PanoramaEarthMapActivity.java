/*
 * Draws four layers on the panorama map, each from its own presenter request: where panoramas were
 * distributed, a heat map, rectangular overlays, and named places found in the area in view.
 * initFragment fires all four requests at once, and each *Ret callback adds its own layer when its
 * answer arrives, in whatever order that is.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import com.amap.api.maps.model.LatLng;
import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.contract.PanoramaEarthMapContract;
import com.lorrabex.scan.mvp2.presenter.PanoramaEarthMapPresenter;
import com.lorrabex.scan.retrofit.response.DistributeDataBean;
import com.lorrabex.scan.retrofit.response.MapOverlayBean;
import com.lorrabex.scan.retrofit.response.MapSearchBean;
import com.lorrabex.scan.stub.MapStandInView;

import java.util.List;

import butterknife.BindView;

/**
 * The panorama map: where panoramas were taken, their heat map, the overlays, and the places found in the
 * area in view.
 */
public class PanoramaEarthMapActivity extends BaseActivity<PanoramaEarthMapContract.Presenter>
        implements PanoramaEarthMapContract.View {

    /**
     * Marker and overlay colours as Android colour ints; distribution and search markers are told
     * apart by colour alone.
     */
    private static final int COLOR_DISTRIBUTE = 0xFFE53935;
    private static final int COLOR_SEARCH = 0xFF1E88E5;
    private static final int COLOR_OVERLAY = 0x4400AA55;

    @BindView(R.id.map_view)
    MapStandInView mapView;

    @Override
    public int gerResId() {
        return R.layout.activity_panorama_earth_map;
    }

    @Override
    public void initFragment() {
        // The three data requests need no input, so they go out before the map bounds are read.
        presenter.getDistributeData();
        presenter.getHeatmapData();
        presenter.getMapOverlays();
        // The bounds are read once, at start-up, so the search covers only the area in view at
        // that moment.
        LatLng southWest = mapView.getSouthWest();
        LatLng northEast = mapView.getNorthEast();
        presenter.mapSearch(southWest.latitude, southWest.longitude, northEast.latitude, northEast.longitude);
    }

    @Override
    public PanoramaEarthMapContract.Presenter setPresenter() {
        return new PanoramaEarthMapPresenter(this);
    }

    @Override
    public void getDistributeDataRet(List<DistributeDataBean> list) {
        for (DistributeDataBean bean : list) {
            mapView.addMarker(bean.aMapLatLng, null, COLOR_DISTRIBUTE);
        }
    }

    @Override
    public void getHeatmapDataRet(List<LatLng> list) {
        // A null list means the heat map failed to load and shows a message; an empty list just
        // adds no points.
        if (list == null) {
            showMsg(getString(R.string.heatmap_load_failed));
            return;
        }
        mapView.addHeatPoints(list);
    }

    @Override
    public void getMapOverlaysRet(List<MapOverlayBean> list) {
        // A null list is ignored without a message.
        if (list == null) {
            return;
        }
        for (MapOverlayBean bean : list) {
            // Each overlay is drawn as a rectangle spanned by its south-west and north-east
            // corners.
            mapView.addOverlay(new LatLng(bean.getSwLatitude(), bean.getSwLongitude()),
                    new LatLng(bean.getNeLatitude(), bean.getNeLongitude()), COLOR_OVERLAY);
        }
    }

    @Override
    public void mapSearchRet(List<MapSearchBean> list) {
        if (list == null) {
            return;
        }
        for (MapSearchBean bean : list) {
            // Search results are labelled with the place name, while distribution markers have no
            // label.
            mapView.addMarker(new LatLng(bean.getLatitude(), bean.getLongitude()), bean.getName(), COLOR_SEARCH);
        }
    }
}
