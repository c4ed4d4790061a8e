/*
 * Drives the floor-plan labelling screen around one list, mPictures, which it shares with the row
 * adapter, so refilling that list and notifying the adapter redraws the rows. getOperationImgList
 * fills the list on an io thread. A row tap calls setWorkingPicture, which decodes the picture and
 * reads its labels in the background, then hands both to the PictureOperationView. Label edits
 * come back through onLabelChanged and are saved or deleted through the model, and saveMarkMessage
 * stores a position mark on the picture itself. setActivity, setPictureOperationView and
 * initAdapter must run before loading or tapping, and initLabelOptionsData must run before
 * getLabelImagesMap.
 */
package com.lorrabex.scan.mvp.presenter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.mvp.BasePresenter;
import com.jess.arms.utils.ImageDispose;
import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.entity.FactoryProject;
import com.lorrabex.scan.greendao.entity.PictureLabel;
import com.lorrabex.scan.greendao.entity.ProjectPicture;
import com.lorrabex.scan.mvp.contract.PlanLabelOperationContract;
import com.lorrabex.scan.mvp.model.entity.PopupWindowAdapterData;
import com.lorrabex.scan.mvp.ui.adapter.PlanLabelOperationListAdapter;
import com.lorrabex.scan.widget.PictureOperationView;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Floor-plan labelling: picks the working picture from the project's pictures, places, moves and
 * removes its labels and marks where the camera stood in it.
 */
@ActivityScope
public class PlanLabelOperationPresenter extends BasePresenter<PlanLabelOperationContract.Model, PlanLabelOperationContract.View>
        implements PictureOperationView.OnLabelChangedListener, PictureOperationView.OnLabelClickedListener {

    /**
     * The label type that is not kept as a label: placing it marks where the camera stood.
     */
    public static final String LABEL_TYPE_POSITION = "position";

    /**
     * Only stored and returned here; nothing in this presenter reads it.
     */
    private FactoryProject mWorkingProject;
    private Activity mActivity;
    private PictureOperationView mPictureOperationView;
    private PlanLabelOperationListAdapter mAdapter;
    /**
     * The same list instance is given to the adapter in initAdapter, so it must be changed in
     * place (clear and addAll), never replaced.
     */
    private final List<ProjectPicture> mPictures = new ArrayList<>();
    /**
     * Null until a row is tapped, or after a reload that no longer contains it; addLabel,
     * saveMarkMessage and onLabelChanged all check it first.
     */
    private ProjectPicture mWorkingPicture;
    private final List<PopupWindowAdapterData> mLabelOptionDatas = new ArrayList<>();
    /**
     * Tracks only the picture-list load; the per-picture loads in setWorkingPicture are not held
     * here, so terminateRunningTask does not stop them.
     */
    private Disposable mRunningTask;

    @Inject
    public PlanLabelOperationPresenter(PlanLabelOperationContract.Model model, PlanLabelOperationContract.View rootView) {
        super(model, rootView);
    }

    public void setWorkingProject(FactoryProject workingProject) {
        mWorkingProject = workingProject;
    }

    public FactoryProject getWorkingProject() {
        return mWorkingProject;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPictureOperationView(PictureOperationView pictureOperationView) {
        mPictureOperationView = pictureOperationView;
    }

    public void initAdapter() {
        // The adapter reports the holder's position at click time, which can be -1 (NO_POSITION);
        // setWorkingPicture's range check drops that case.
        mAdapter = new PlanLabelOperationListAdapter(mPictures, this::setWorkingPicture);
        mRootView.setAdapter(mAdapter);
    }

    public void setHeadImgToAdapter(String headImgName) {
        mAdapter.setHeadImgName(headImgName);
    }

    public void initLabelOptionsData() {
        // Clearing first lets this run again without duplicating options; the add order fixes each
        // option's position in the popup.
        mLabelOptionDatas.clear();
        // Resource ids are kept as decimal strings and turned back with Integer.parseInt here and
        // in PopupWinImgAdapter.
        mLabelOptionDatas.add(new PopupWindowAdapterData("door", String.valueOf(R.drawable.label_door)));
        mLabelOptionDatas.add(new PopupWindowAdapterData("window", String.valueOf(R.drawable.label_window)));
        mLabelOptionDatas.add(new PopupWindowAdapterData("stairs", String.valueOf(R.drawable.label_stairs)));
        mLabelOptionDatas.add(new PopupWindowAdapterData(LABEL_TYPE_POSITION, String.valueOf(R.drawable.label_position)));
    }

    public List<PopupWindowAdapterData> getLabelOptionDatas() {
        return mLabelOptionDatas;
    }

    /**
     * The image drawn for each label type: its option's drawable at its own size.
     */
    public Map<String, Bitmap> getLabelImagesMap() {
        // Keys are the option keys, so an empty option list gives an empty map and a repeated key
        // keeps the last image.
        Map<String, Bitmap> images = new HashMap<>();
        for (PopupWindowAdapterData option : mLabelOptionDatas) {
            Drawable drawable = ContextCompat.getDrawable(mActivity, Integer.parseInt(option.imgDrawableId));
            // Bitmap.createBitmap rejects a width or height of zero or less, so each option's
            // drawable must report a positive intrinsic size.
            Bitmap image = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
            drawable.draw(new Canvas(image));
            images.put(option.data, image);
        }
        return images;
    }

    /**
     * Loads the project's pictures into the list. The working picture stays the working one.
     */
    public void getOperationImgList() {
        // Disposing the earlier load first keeps an older result from landing after, and
        // overwriting, a newer one.
        terminateRunningTask();
        mRootView.showLoading();
        long projectId = mRootView.getProjectId();
        // Captured into a local so the background callable uses this model instead of reading the
        // presenter field later.
        PlanLabelOperationContract.Model model = mModel;
        mRunningTask = Observable.fromCallable(() -> model.getProjectPictures(projectId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mRootView.<List<ProjectPicture>>life())
                .subscribe(pictures -> {
                    mRootView.hideLoading();
                    mPictures.clear();
                    mPictures.addAll(pictures);
                    // The reloaded objects are new instances, so the working picture is found
                    // again by id. If it is gone, it ends as null and no row is highlighted; the
                    // loop does not break, so with a repeated id the last match wins.
                    if (mWorkingPicture != null) {
                        Long workingId = mWorkingPicture.getId();
                        mWorkingPicture = null;
                        for (ProjectPicture picture : pictures) {
                            if (picture.getId().equals(workingId)) {
                                mWorkingPicture = picture;
                            }
                        }
                    }
                    // setWorkingPictureId calls notifyDataSetChanged, so this line also redraws
                    // the rows from the refilled list.
                    mAdapter.setWorkingPictureId(mWorkingPicture == null ? null : mWorkingPicture.getId());
                }, throwable -> {
                    KLog.e(throwable);
                    // On failure the list keeps its previous contents.
                    mRootView.hideLoading();
                    throwableStr(mActivity, throwable);
                });
        addDispose(mRunningTask);
    }

    /**
     * Makes the picture at the position the working one: the view shows it with its labels.
     */
    private void setWorkingPicture(int position) {
        // Ignores -1 and any index past the end, for example a stale tap after the list shrank.
        if (position < 0 || position >= mPictures.size()) {
            return;
        }
        ProjectPicture picture = mPictures.get(position);
        mWorkingPicture = picture;
        mAdapter.setWorkingPictureId(picture.getId());
        mRootView.setWorkingImgName(picture.getFileName());
        mRootView.showConfirmMenu(false);
        // Clearing the view first keeps the previous picture and its labels from showing or being
        // edited while the new one loads.
        mPictureOperationView.setWorkingPicture(null, new ArrayList<>());
        PlanLabelOperationContract.Model model = mModel;
        // Decoding the file and querying the labels both run on the io thread and come back
        // together as one Pair.
        addDispose(Observable.fromCallable(() -> Pair.create(ImageDispose.getDiskBitmap(picture.getPath(), true),
                model.getPictureLabels(picture.getId())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mRootView.<Pair<Bitmap, List<PictureLabel>>>life())
                .subscribe(loaded -> {
                    // A result is shown only if its picture is still the working one. For example,
                    // tap A and then B: when A's result arrives, the working picture is B, so A's
                    // bitmap is recycled instead of shown.
                    if (mWorkingPicture != null && picture.getId().equals(mWorkingPicture.getId())) {
                        mPictureOperationView.setWorkingPicture(loaded.first, loaded.second);
                    } else if (loaded.first != null) {
                        loaded.first.recycle();
                    }
                }, throwable -> {
                    KLog.e(throwable);
                    throwableStr(mActivity, throwable);
                }));
    }

    /**
     * Starts placing a label of the type on the working picture; the position type marks where the
     * camera stood instead.
     *
     * @return false when there is no working picture
     */
    public boolean addLabel(String labelType) {
        if (mWorkingPicture == null) {
            mRootView.showMessage(mActivity.getString(R.string.please_choose_picture));
            return false;
        }
        // The position type never reaches the picture view; it hands over to the root view's mark
        // step and reports success.
        if (LABEL_TYPE_POSITION.equals(labelType)) {
            mRootView.mark(labelType);
            return true;
        }
        // For any other type, the picture view's own answer is returned.
        return mPictureOperationView.addLabelStart(labelType, false);
    }

    /**
     * Stores where the camera stood in the working picture, as percentages of its width and height.
     */
    public void saveMarkMessage(String xPct, String yPct) {
        if (mWorkingPicture == null) {
            return;
        }
        // Float.valueOf throws on null or non-numeric text. The object is the one held in
        // mPictures, so the row's "marked" state follows on its next bind.
        mWorkingPicture.setMarkX(Float.valueOf(xPct));
        mWorkingPicture.setMarkY(Float.valueOf(yPct));
        mModel.savePicture(mWorkingPicture);
    }

    /**
     * Stops loading the picture list.
     */
    public void terminateRunningTask() {
        // Can be called before any load or again after one ends, since a null or disposed task is
        // skipped.
        if (mRunningTask != null && !mRunningTask.isDisposed()) {
            mRunningTask.dispose();
        }
    }

    @Override
    public void onLabelChanged(PictureLabel label, int change) {
        // Removals are deleted whether or not a picture is working; any other change is given the
        // working picture's id before saving and is dropped when there is none.
        if (change == PictureOperationView.LABEL_REMOVED) {
            mModel.deleteLabel(label);
        } else if (mWorkingPicture != null) {
            label.setPictureId(mWorkingPicture.getId());
            mModel.saveLabel(label);
        }
    }

    @Override
    public void onLabelClicked(PictureLabel label) {
        // The label is selected in the view before the confirm menu offers actions on it.
        mPictureOperationView.selectLabel(label);
        mRootView.showConfirmMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the activity and view; the adapter is kept.
        mActivity = null;
        mPictureOperationView = null;
    }
}
