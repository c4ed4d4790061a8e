/*
 * Fetches four kinds of map data through the model and hands each result to the view. Every
 * request subscribes on the io scheduler, delivers on the main thread, and is added to the shared
 * mSubscription container. Distribution points and heatmap points are converted from GPS to AMap
 * coordinates before the view sees them. The two conversions use one shared converter through
 * gpsToAMap. Distribution beans are converted inside the request chain, while heatmap points go
 * through a second asynchronous step, processHeatmapData, after the response arrives on the main
 * thread.
 */
package com.lorrabex.scan.mvp2.presenter;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp.model.entity.Pagelist;
import com.lorrabex.scan.mvp2.base.AlpcerNetListener;
import com.lorrabex.scan.mvp2.base.AlpcerSubscriber;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.contract.PanoramaEarthMapContract;
import com.lorrabex.scan.mvp2.model.PanoramaEarthMapModel;
import com.lorrabex.scan.retrofit.response.DistributeDataBean;
import com.lorrabex.scan.retrofit.response.HeatmapDataBean;
import com.lorrabex.scan.retrofit.response.MapOverlayBean;
import com.lorrabex.scan.retrofit.response.MapSearchBean;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PanoramaEarthMapPresenter extends BasePresenter<PanoramaEarthMapContract.View>  implements PanoramaEarthMapContract.Presenter{

    /**
     * Built in the constructor and used as the only source of the four request streams.
     */
    private PanoramaEarthMapModel model;

    /**
     * Created on first use and then reused. It holds the source type and the last input point, so
     * each conversion must call coord() and then convert() as a pair, one thread at a time.
     */
    private CoordinateConverter coordinateConverter;

    public PanoramaEarthMapPresenter(PanoramaEarthMapContract.View view){
        super(view);
        model = new PanoramaEarthMapModel();
    }

    @Override
    public void getDistributeData() {

        // The map step sits before subscribeOn, so it runs on an io thread and the coordinate
        // conversion stays off the main thread.
        mSubscription.add(model.getDistributeData().map(new Function<BaseAlpcerResponse<List<DistributeDataBean>>, BaseAlpcerResponse<List<DistributeDataBean>>>() {
            @Override
            public BaseAlpcerResponse<List<DistributeDataBean>> apply(BaseAlpcerResponse<List<DistributeDataBean>> response) throws Exception {
                // Beans are converted only when the response reports code 0 and carries data. Any
                // other response passes through unchanged.
                if(response.code == 0 && response.data != null){
                    for (DistributeDataBean bean : response.data){
                        // Each bean is changed in place: it keeps its raw latitude and longitude
                        // and gains the converted point alongside them.
                        bean.aMapLatLng = gpsToAMap(new LatLng(bean.getLatitude(),bean.getLongitude()));
                    }
                }
                return response;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<BaseAlpcerResponse<List<DistributeDataBean>>>(new AlpcerNetListener<BaseAlpcerResponse<List<DistributeDataBean>>>(){

            @Override
            public void onNext(BaseAlpcerResponse<List<DistributeDataBean>> response) {
                // A response without data never reaches the view, so the view is not called at all
                // in that case.
                if(response.data != null){
                    mView.getDistributeDataRet(response.data);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        },mContext)));
    }

    @Override
    public void getHeatmapData() {
        // The raw heatmap beans arrive on the main thread first. Their conversion is then pushed
        // back to an io thread by processHeatmapData.
        mSubscription.add(model.getHeatmapData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<BaseAlpcerResponse<List<HeatmapDataBean>>>(new AlpcerNetListener<BaseAlpcerResponse<List<HeatmapDataBean>>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<List<HeatmapDataBean>> response) {
                        if(response.data != null){
                            processHeatmapData(response.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                },mContext)));
    }

    @Override
    public void getMapOverlays() {
        mSubscription.add(model.getMapOverlays().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<BaseAlpcerResponse<List<MapOverlayBean>>>(new AlpcerNetListener<BaseAlpcerResponse<List<MapOverlayBean>>>() {
                    @Override
                    public void onNext(BaseAlpcerResponse<List<MapOverlayBean>> response) {
                        mView.getMapOverlaysRet(response.data);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                },mContext)));
    }

    @Override
    public void mapSearch(Double swLatitude, Double swLongitude, Double neLatitude, Double neLongitude) {
        // Only the four bounds come from the caller and fill the last four positions. The other
        // seven arguments are fixed: six are null and one is a constant category string.
        mSubscription.add(model.mapSearch(null,null,null,
                null,"推荐",null,null,
                swLatitude,swLongitude,neLatitude,neLongitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new AlpcerSubscriber<BaseAlpcerResponse<Pagelist<MapSearchBean>>>(
                        new AlpcerNetListener<BaseAlpcerResponse<Pagelist<MapSearchBean>>>() {
                            @Override
                            public void onNext(BaseAlpcerResponse<Pagelist<MapSearchBean>> response) {
                                if(response.data != null) {
                                    // Only the page's list is forwarded, and the rest of the
                                    // Pagelist wrapper is dropped here.
                                    mView.mapSearchRet(response.data.list);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        },mContext)));
    }

    /**
     * Converts every heatmap bean on an io thread and emits the points as one list, in the same
     * order as the input.
     */
    private void processHeatmapData(final List<HeatmapDataBean> list){
        mSubscription.add(Single.create(new SingleOnSubscribe<List<LatLng>>() {
            @Override
            public void subscribe(SingleEmitter<List<LatLng>> e) throws Exception {
                List<LatLng> lngList = new ArrayList<>();
                for (HeatmapDataBean bean : list){
                    lngList.add(gpsToAMap(new LatLng(bean.getLatitude(),bean.getLongitude())));
                }
                e.onSuccess(lngList);
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<LatLng>>() {
            @Override
            public void accept(List<LatLng> lngList) throws Exception {
                mView.getHeatmapDataRet(lngList);
            }
        },new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any failure during conversion delivers null to the view instead of a partial
                // list, so the view can tell failure from an empty result.
                mView.getHeatmapDataRet(null);
            }
        }));
    }

    /**
     * Synchronized because the distribution map step and the heatmap Single can run on different
     * io threads at the same time while sharing one converter. The lock keeps each coord/convert
     * pair together.
     */
    private synchronized LatLng gpsToAMap(LatLng latLng){
        if(coordinateConverter == null){
            coordinateConverter = new CoordinateConverter(mContext);
            // The source type is set once, when the converter is created. Later calls only replace
            // the input point.
            coordinateConverter.from(CoordinateConverter.CoordType.GPS);
        }
        coordinateConverter.coord(latLng);
        return coordinateConverter.convert();
    }
}
