/*
 * Lists the locally stored panorama pictures in a three-column grid and uploads them one at a time
 * on a background thread. The presenter loads the pictures into mList, and this fragment shares
 * that same list with the adapter. A picture can be added from the image selector, from a
 * NewLandscapeSceneEvent, or by shooting one from the bottom sheet. doUpload handles one pending
 * picture per call: it puts the file to OSS, then commits its metadata through the presenter. Each
 * upload or commit callback calls doUpload again, so the chain goes on until nothing is left or a
 * stop is asked for. The volatile uploadState is shared between the UI thread and that chain, and
 * editing or deleting is refused unless it is stopped.
 */
package com.lorrabex.scan.mvp2.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.custom.EmptyRecyclerView;
import com.lorrabex.scan.dialog.AlpcerDialogs;
import com.lorrabex.scan.event.NewLandscapeSceneEvent;
import com.lorrabex.scan.greendao.PanoramaEarthPictureDb;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.listen.OSSUploadCallback;
import com.lorrabex.scan.mvp.model.entity.MetaSceneBean;
import com.lorrabex.scan.mvp2.base.BaseFragment;
import com.lorrabex.scan.mvp2.contract.MetaScenePicsLocalContract;
import com.lorrabex.scan.mvp2.presenter.MetaScenePicsLocalPresenter;
import com.lorrabex.scan.mvp2.ui.activity.ReleaseMetaSceneActivity;
import com.lorrabex.scan.mvp2.ui.adapter.MetaScenePicsLocalAdapter;
import com.lorrabex.scan.oss.OssService;
import com.lorrabex.scan.utils.ToolUtils;
import com.jalnevo.mvp.ui.activity.GLPhotoActivity;
import com.zachary.imageselector.utils.ImageSelector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MetaScenePicsLocalFragment extends BaseFragment<MetaScenePicsLocalContract.Presenter> implements MetaScenePicsLocalContract.View, MetaScenePicsLocalAdapter.OnItemClickListener{

    /**
     * Used as the log tag when an OSS upload fails.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request codes matched again in onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_IMPORT_PIC = 17;
    private static final int PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION = 1;

    /**
     * Upload state machine: STOPPED to UPLOADING on tap, UPLOADING to STOPPING on the next tap,
     * and STOPPING becomes STOPPED only when doUpload next runs.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_UPLOADING = 1;
    private static final int STATE_STOPPING = 2;
    /**
     * Sentinel stored in a picture's progress field to mark a failed upload or commit; doUpload
     * skips such pictures until the user starts uploading again.
     */
    private static final int PROGRESS_UPLOAD_FAIL = -1;

    /**
     * Source-retained IntDef, so lint checks that only the three state constants are passed;
     * nothing is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_STOPPED, STATE_UPLOADING, STATE_STOPPING})
    private @interface UploadState {}

    // 图片列表的适配器
    private MetaScenePicsLocalAdapter mAdapter;
    /**
     * The worker thread reads this list in doUpload while the UI thread clears and refills it, so
     * a copy-on-write list lets each iteration work on a snapshot without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PanoramaEarthPicture> mList = new CopyOnWriteArrayList<>();

    // 当前界面底部面板
    @BindView(R.id.ll_panel_normal) LinearLayout llPanelNormal;
    @BindView(R.id.ll_panel_multi_delete) LinearLayout llPanelMultiDelete;
    @BindView(R.id.tv_upload) TextView tvUpload;

    @BindView(R.id.recyclerview) EmptyRecyclerView recyclerView;

    /**
     * Single worker thread whose queue runs the first doUpload call of each upload run.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Volatile so a state written on the UI thread is seen by the upload chain on other threads,
     * and the other way round.
     */
    private volatile @UploadState int uploadState; // 0：停止，1：启动，2：提示停止

    private PanoramaEarthPictureDb panoramaEarthPictureDb;

    /**
     * Remembers the chosen scene type across the permission request and the image selector round
     * trip, and is then passed to addLocalPics.
     */
    private String importSceneType;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_metascenepicslocal;
    }

    @Override
    public void initDate() {
        // The thread must be started before getLooper is called, or the Handler would have no
        // looper to bind to.
        handlerThread = new HandlerThread("UploadMetaScene");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        panoramaEarthPictureDb = new PanoramaEarthPictureDb();

        initRecyclerView();

        getLocalPics();

        // 注册事件
        EventBus.getDefault().register(this);
    }


    public static MetaScenePicsLocalFragment newInstance(){
        return new MetaScenePicsLocalFragment();
    }

    @Override
    public MetaScenePicsLocalContract.Presenter setPresenter() {
        return new MetaScenePicsLocalPresenter(this);
    }

    /**
     * The adapter is given mList itself, so later changes to mList show up after a notify call.
     */
    private void initRecyclerView(){
        mAdapter = new MetaScenePicsLocalAdapter(mList, this);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setSupportsChangeAnimations(false);
    }

    /**
     * 从本地加载
     */
    public void getLocalPics(){
        ToolUtils.showLoadingCanCancel(getContext());
        presenter.getLocalPics();
    }

    @OnClick({R.id.tv_upload, R.id.tv_import, R.id.tv_cancel_delete, R.id.tv_delete})
    public void onClick(View v){
        if (ToolUtils.isInvalidClick()) return;

        switch (v.getId()) {
            case R.id.tv_upload:

                // Tap handling by state: STOPPED starts a new run, UPLOADING asks to stop, and
                // STOPPING goes back to UPLOADING without posting again, because the chain already
                // running will go on.
                switch (uploadState) {
                    case STATE_STOPPED:

                        // Clears the fail marks so pictures that failed last time are tried again
                        // in this run.
                        for (PanoramaEarthPicture pic : mList) {
                            if (pic.progress == PROGRESS_UPLOAD_FAIL)
                                pic.progress = 0;
                        }

                        setUploadState(STATE_UPLOADING);
                        // doUpload runs on the worker thread and not the UI thread.
                        handler.post(() -> doUpload());

                        break;
                    case STATE_UPLOADING:
                        setUploadState(STATE_STOPPING);
                        break;
                    case STATE_STOPPING:
                        setUploadState(STATE_UPLOADING);
                        break;
                }

                break;
            case R.id.tv_import:

                AlpcerDialogs.showItemBottomSheet(getContext(), "选择元场景", null, new AlpcerDialogs.ItemClickCallback() {
                    @Override
                    public void onItemClick(int pos) {

                        // pos follows the order of the three item labels passed at the end of this
                        // call: shoot a ground scene, import ground scenes, import aerial scenes.
                        switch (pos) {
                            case 0:
                                MetaSceneTakePicsFragment.newInstance().show(getChildFragmentManager(), "rtk");
                                break;
                            case 1:
                                importSceneType = "Landscape";
                                // ACCESS_MEDIA_LOCATION only exists from Android 10, so older
                                // versions go straight to the selector, while newer ones continue
                                // in onRequestPermissionsResult.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION);
                                else
                                    importPictures();
                                break;
                            case 2:
                                importSceneType = "Skyscape";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION);
                                else
                                    importPictures();
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, "拍摄地面元场景", "导入地面元场景", "导入空中元场景");

                break;
            // Leaves multi-select mode and shows the normal bottom panel again.
            case R.id.tv_cancel_delete:

                llPanelMultiDelete.setVisibility(View.GONE);
                llPanelNormal.setVisibility(View.VISIBLE);

                mAdapter.enterMultiselect(false);
                break;
            case R.id.tv_delete:
                Set<PanoramaEarthPicture> checkedPictures = mAdapter.getCheckedPictures();
                if (checkedPictures.size() > 0){
                    // The dialog shows how many pictures are checked; on confirm they are deleted
                    // from the database and the list is reloaded from it.
                    AlpcerDialogs.showConfirmDialogSingleton(getContext(), String.format(Locale.CHINA, "是否确认删除选中场景？（%d）", checkedPictures.size()), null, null, () -> {
                        ToolUtils.showLoadingCanCancel(getContext());
                        panoramaEarthPictureDb.deleteTempImages(checkedPictures);

                        llPanelMultiDelete.setVisibility(View.GONE);
                        llPanelNormal.setVisibility(View.VISIBLE);
                        mAdapter.enterMultiselect(false);

                        presenter.getLocalPics();
                    });
                } else {
                    showMsg("请选择要删除的场景");
                }
                break;
        }
    }

    /**
     * Opens the multi-select image picker without a camera, allowing up to 1024 original-size
     * images; the chosen paths come back in onActivityResult.
     */
    private void importPictures(){
        ImageSelector.builder()
                .useCamera(false)
                .setSingle(false)
                .canPreview(true)
                .setMaxSelectCount(1024)
                .canChangeOriginalDrawing(false)
                .setOriginalDrawing(true)
                .start(this, REQUEST_CODE_IMPORT_PIC);
    }

    /**
     * Handles at most one picture per call and then returns; the chain goes on through the upload
     * or commit callbacks. Example: with A uploaded, B marked failed and C pending, A and B are
     * skipped and C is started; when no picture is pending, the state becomes STOPPED.
     */
    private void doUpload() {

        // Ends the chain when onDestroy has set the state to STOPPED.
        if (uploadState == STATE_STOPPED)
            return;

        // Carries out a stop asked for earlier, once the current picture is finished.
        if (uploadState == STATE_STOPPING) {
            setUploadState(STATE_STOPPED);
            return;
        }

        for (int i = 0; i < mList.size(); i++) {
            PanoramaEarthPicture needUploadPic = mList.get(i);
            if (!needUploadPic.getUploaded() && needUploadPic.progress != PROGRESS_UPLOAD_FAIL) { // 未上传且上传过程中没失败的

                // A picture keeps its OSS path from an earlier pass, for example one whose commit
                // failed, so only the commit has to be redone.
                if (needUploadPic.getOssPath() != null) { // 文件已上传到云上，直接提交元场景数据

                    commitMetaScene(needUploadPic, i);

                } else {

                    // A random UUID name gives each upload attempt its own object key.
                    String ossPath = String.format(Locale.CHINA, "https://media-bucket.example/panoramaEarth/%s.jpg", UUID.randomUUID().toString());

                    // Effectively final copy of the loop index, captured by the callbacks to
                    // refresh and report the right row.
                    int index = i;
                    OssService.getInstance().syncPutObject(ossPath, needUploadPic.getPath(), new OSSUploadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(long currentSize, long totalSize, int progress) {

                            needUploadPic.progress = progress;

                            refreshProgress(index);
                        }

                        @Override
                        public void onSuccess() {

                            // The OSS path is saved to the database before the commit, so a stop
                            // or a failed commit does not force the file to be uploaded again.
                            needUploadPic.setOssPath(ossPath);

                            panoramaEarthPictureDb.savePanoramaEarthPicture(needUploadPic);

                            // While stopping, the commit is skipped and doUpload turns stopping into
                            // stopped; the saved OSS path lets the next pass commit without uploading again.
                            if (uploadState == STATE_UPLOADING) // 当前状态为上传中
                                commitMetaScene(needUploadPic, index);
                            else
                                doUpload();

                        }

                        @Override
                        public void onFailure(String error) {
                            Log.e(TAG, error);

                            // The fail mark makes the loop in doUpload skip this picture, so the
                            // next call moves on to the next one.
                            needUploadPic.progress = PROGRESS_UPLOAD_FAIL; // 标记上传失败
                            refreshProgress(index);

                            doUpload(); // 继续上传下一张
                        }
                    });

                }

                // Only one picture is started per call; the callback calls doUpload again.
                return;
            }
        }

        // The loop found no pending picture, so the run ends.
        setUploadState(STATE_STOPPED);
    }

    /**
     * 提交元场景
     */
    private void commitMetaScene(PanoramaEarthPicture needUploadPic, int index){

        MetaSceneBean metaSceneBean = new MetaSceneBean();
        metaSceneBean.height = needUploadPic.getAltitude();
        metaSceneBean.latitude = needUploadPic.getLatitude();
        metaSceneBean.longitude = needUploadPic.getLongitude();
        metaSceneBean.originalUrl = needUploadPic.getOssPath();
        metaSceneBean.shootingTime = needUploadPic.getShootingTime();
        metaSceneBean.sceneType = needUploadPic.getSceneType();

        List<MetaSceneBean> beanList = new ArrayList<>();
        beanList.add(metaSceneBean);
        presenter.commitMetaScenes(needUploadPic, index, beanList);

    }

    /**
     * Writes the state at once on the calling thread, which may be the worker; the button label is
     * then updated on the UI thread. Setting the same state again does nothing, and the label is
     * skipped when the fragment is detached.
     */
    private void setUploadState(@UploadState int state) {
        if (uploadState == state)
            return;

        this.uploadState = state;

        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> {
                switch (state) {
                    case STATE_STOPPED:
                        tvUpload.setText("开始上传");
                        break;
                    case STATE_UPLOADING:
                        tvUpload.setText("停止上传");
                        break;
                    case STATE_STOPPING:
                        tvUpload.setText("停止中");
                        break;
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        // Opening the editor and deleting are allowed only while no upload is running, because the
        // upload chain reads these pictures by index.
        switch (view.getId()) {
            case R.id.item:
                if (uploadState == STATE_STOPPED) {
                    ((ReleaseMetaSceneActivity) getActivity()).editMarker(mList.get(position));
                } else {
                    showMsg("上传中，编辑请先取消上传");
                }
                break;

            case R.id.tv_preview:
                // The preview gets the picture's index field as a string, together with its file
                // path.
                GLPhotoActivity.startActivity(getActivity(), String.valueOf(mList.get(position).index), mList.get(position).getPath());
                break;

            case R.id.iv_delete:

                if (uploadState == STATE_STOPPED) {

                    AlpcerDialogs.showConfirmDialogSingleton(getContext(), "是否确认删除？", null, null, () -> {
                        ToolUtils.showLoadingCanCancel(getContext());
                        // After the picture is deleted, the list is reloaded from the database, so
                        // positions are not shifted by hand.
                        panoramaEarthPictureDb.deleteTempImage(mList.get(position));
                        presenter.getLocalPics();
                    });

                } else {
                    showMsg("上传中，编辑请先取消上传");
                }
                break;
        }
    }

    @Override
    public void onEnterMultiselectMode() {
        // Swaps the bottom panels so the delete actions show while multi-select is on.
        if (uploadState == STATE_STOPPED) {
            mAdapter.enterMultiselect(true);

            llPanelNormal.setVisibility(View.GONE);
            llPanelMultiDelete.setVisibility(View.VISIBLE);
        } else {
            showMsg("上传中，编辑请先取消上传");
        }
    }

    @Override
    public void getLocalPicsRet(List<PanoramaEarthPicture> list) {

        // The list is filled in place and not replaced, because the adapter holds this same
        // instance.
        mList.clear();
        mList.addAll(list);
        mAdapter.notifyDataSetChanged(); // TODO 局部刷新

        ((ReleaseMetaSceneActivity) getActivity()).markPicsToMap(list);
    }

    @Override
    public void commitMetaScenesRet(int index, boolean success) {

        // A failed commit gets the fail mark so the chain skips it; in both cases the row is
        // refreshed and doUpload goes on to the next pending picture.
        if (!success) {
            // 标记上传失败
            mList.get(index).progress = PROGRESS_UPLOAD_FAIL;
        }

        refreshProgress(index);
        doUpload();
    }

    /**
     * Upload callbacks may arrive off the main thread, so the row is refreshed on the UI thread,
     * while the fragment still has its activity.
     */
    private void refreshProgress(int index) {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // The "progress" payload lets an adapter that handles payloads rebind only part of the
            // row instead of the whole item.
            mAdapter.notifyItemChanged(index, "progress");
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_MEDIA_LOCATION) {
            // Only the first result is checked, since one permission was requested; the selector
            // opens only when it is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importPictures();
            } else {
                showMsg("获取图片定位信息权限被拒绝");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IMPORT_PIC && resultCode == Activity.RESULT_OK && data != null) {

            // The selector returns the chosen file paths under "select_result"; a cancel, no data
            // or an empty selection adds nothing.
            List<String> list = data.getStringArrayListExtra("select_result");
            if (list != null && list.size() > 0) {
                presenter.addLocalPics(list, importSceneType);
            }
        }
    }

    /**
     * Delivered on the main thread; adds one newly shot file, always with the Landscape type.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void onReceived(NewLandscapeSceneEvent event){
        List<String> arrayList = new ArrayList<>();
        arrayList.add(event.filepath);
        presenter.addLocalPics(arrayList, "Landscape");
    }

    @Override
    public void onDestroy() {
        // 解除注册
        EventBus.getDefault().unregister(this);
        super.onDestroy();

        // Setting STOPPED makes the next doUpload call in a running chain return at once.
        uploadState = STATE_STOPPED;

        // Pending posts are removed first, then the looper is asked to quit once current work is
        // done.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
    }
}
