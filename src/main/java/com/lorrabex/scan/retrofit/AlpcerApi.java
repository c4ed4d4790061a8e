package com.lorrabex.scan.retrofit;

import com.lorrabex.scan.base.BaseAlpcerResponse;
import com.lorrabex.scan.mvp.model.entity.BackgroundMusicEntity;
import com.lorrabex.scan.mvp.model.entity.MetaSceneBean;
import com.lorrabex.scan.mvp.model.entity.Pagelist;
import com.lorrabex.scan.retrofit.response.DistributeDataBean;
import com.lorrabex.scan.retrofit.response.HeatmapDataBean;
import com.lorrabex.scan.retrofit.response.MapOverlayBean;
import com.lorrabex.scan.retrofit.response.MapSearchBean;
import com.lorrabex.scan.retrofit.response.ProjectTagBean;
import com.lorrabex.scan.retrofit.response.UploadFileBean;

import java.util.List;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.retrofit.response.UploadFileBean;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The app's server. Get it with {@link AlpcerRetrofit#getApi()}; requests carry the signed-in user's token.
 */
public interface AlpcerApi {

    /** Uploads one file, sent as the multipart part "file"; data.url is where the server serves it. */
    @Multipart
    @POST("app/file/upload")
    Observable<BaseAlpcerResponse<UploadFileBean>> uploadFile(@Part MultipartBody.Part file);

    /** Applies for certification certificationId (47, 48 or 50); content is the form as a JSON object. */
    @FormUrlEncoded
    @POST("app/identity/apply")
    Observable<BaseAlpcerResponse<Object>> applyIdentity(@Field("certificationId") int certificationId,
                                                         @Field("content") String content);

    /** Sets project uid's contact phone number; a null phoneNum clears it. */
    @FormUrlEncoded
    @POST("app/project/modifyOssAttr")
    Observable<BaseAlpcerResponse<Object>> modifyProjectOssAttr(@Field("uid") Long uid,
                                                                @Field("phoneNum") String phoneNum);

    /** Changes project uid's attributes; each one left null stays as it is. */
    @FormUrlEncoded
    @POST("app/project/modifyAttr")
    Observable<BaseAlpcerResponse<Object>> modifyProjectAttr(@Field("uid") String uid,
                                                             @Field("projectName") String projectName,
                                                             @Field("projectDescription") String projectDescription,
                                                             @Field("isOpened") Boolean isOpened,
                                                             @Field("headImgName") String headImgName);

    /** One page (from 1) of the background-music library, only songs whose name holds songName when given. */
    @GET("app/bgm/list")
    Observable<BaseAlpcerResponse<Pagelist<BackgroundMusicEntity>>> getBgms(@Query("songName") String songName,
                                                                           @Query("pageNum") int pageNum,
                                                                           @Query("pageSize") int pageSize);

    /** Makes track bgmUid project uid's background music. */
    @FormUrlEncoded
    @POST("app/project/correlateBgm")
    Observable<BaseAlpcerResponse<Object>> correlateModelBgm(@Field("uid") Long uid, @Field("bgmUid") Long bgmUid);

    /** Every project tag, those project uid has marked selected. */
    @GET("app/project/tags")
    Observable<BaseAlpcerResponse<List<ProjectTagBean>>> getAllProjectTags(@Query("uid") String uid);

    /** Puts project uid online or takes it offline. */
    @FormUrlEncoded
    @POST("app/project/online")
    Observable<BaseAlpcerResponse<Object>> setProjectOnlineStatus(@Field("uid") String uid,
                                                                  @Field("online") boolean online);
    /** Commits meta scenes (pictures already in object storage, with where and when they were taken), sent as a JSON array. */
    @POST("app/metaScene/commit")
    Observable<BaseAlpcerResponse<Object>> commitMetaScenes(@Body List<MetaSceneBean> beans);

    /** Where panoramas were taken, GPS coordinates. */
    @GET("app/map/distribute")
    Observable<BaseAlpcerResponse<List<DistributeDataBean>>> getDistributeData();

    /** The heat map's points, GPS coordinates. */
    @GET("app/map/heatmap")
    Observable<BaseAlpcerResponse<List<HeatmapDataBean>>> getHeatmapData();

    /** The areas laid over the map, map coordinates. */
    @GET("app/map/overlays")
    Observable<BaseAlpcerResponse<List<MapOverlayBean>>> getMapOverlays();

    /** Places inside the corners (map coordinates) that match every filter given; null ones are not sent. */
    @GET("app/map/search")
    Observable<BaseAlpcerResponse<Pagelist<MapSearchBean>>> mapSearch(@Query("keyword") String keyword,
                                                                     @Query("province") String province,
                                                                     @Query("city") String city,
                                                                     @Query("district") String district,
                                                                     @Query("category") String category,
                                                                     @Query("pageNum") Integer pageNum,
                                                                     @Query("pageSize") Integer pageSize,
                                                                     @Query("swLatitude") Double swLatitude,
                                                                     @Query("swLongitude") Double swLongitude,
                                                                     @Query("neLatitude") Double neLatitude,
                                                                     @Query("neLongitude") Double neLongitude);
    /** The background-music tags, in the order the library shows them. */
    @GET("app/bgm/tags")
    Observable<BaseAlpcerResponse<List<BgmTagBean>>> getBgmTags();

    /** The most played tracks of every tag, keyed by the tag's name. */
    @GET("app/bgm/top")
    Observable<BaseAlpcerResponse<Map<String, List<TopBgmBean>>>> getTopBgms();

    /** All tracks of one tag, the most played first. */
    @GET("app/bgm/tag")
    Observable<BaseAlpcerResponse<List<TopBgmBean>>> getTagBgms(@Query("tag") String tag);
}
