/*
 * Screen for placing labels on pictures of a project's plan, acting as the View side of an MVP
 * pair whose presenter Dagger injects. initData reads projectId and loads that project through
 * FactoryProjectDb. It then gives the presenter this screen and the PictureOperationView before
 * asking it to build the adapter, fill the label options and fetch the picture list. The user
 * picks a label type from a drop-down popup, adds it to the picture, then confirms or cancels; the
 * OK and cancel buttons show only while an operation is open. Two progress dialogs serve the
 * presenter: one for general loading that can be canceled into terminateRunningTask, and one with
 * a timeout in seconds.
 */
package com.lorrabex.scan.mvp.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrabex.scan.R;
import com.lorrabex.scan.custom.MyAlertDialog;
import com.lorrabex.scan.di.component.DaggerPlanLabelOperationComponent;
import com.lorrabex.scan.di.module.PlanLabelOperationModule;
import com.lorrabex.scan.greendao.FactoryProjectDb;
import com.lorrabex.scan.mvp.contract.PlanLabelOperationContract;
import com.lorrabex.scan.mvp.model.entity.PopupWindowAdapterData;
import com.lorrabex.scan.mvp.presenter.PlanLabelOperationPresenter;
import com.lorrabex.scan.mvp.ui.adapter.PlanLabelOperationListAdapter;
import com.lorrabex.scan.mvp.ui.adapter.PopupWinImgAdapter;
import com.lorrabex.scan.widget.PictureOperationView;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.Preconditions;
import com.jess.arms.utils.UiUtils;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.LifecycleTransformer;

import java.util.List;

/**
 * 平面图标注
 */

public class PlanLabelOperationActivity extends BaseActivity<PlanLabelOperationPresenter> implements PlanLabelOperationContract.View {

    @BindView(R.id.tv_head_img)
    TextView tvHeadImg;
    @BindView(R.id.tv_working_img)
    TextView tvWorkingImg;
    @BindView(R.id.btn_label_select)
    ImageView btnLabelSelect;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.btn_cancel)
    ImageView btnCancel;
    @BindView(R.id.btn_ok)
    ImageView btnOk;
    @BindView(R.id.picture_operation_view)
    PictureOperationView pictureOperationView;

    /**
     * Id from the launching Intent, or 0 when the extra is missing; the presenter reads it through
     * getProjectId.
     */
    private long projectId;
    /**
     * Created on the first showLoading and reused afterwards.
     */
    private ProgressDialog mProgressDialog;  //加载中提醒

    //PopupWindow的相关对象
    private PopupWindow popupWindow;
    private LinearLayout popupLayout;
    private RecyclerView popupRecyclerView;
    private PopupWinImgAdapter labelOptionAdapter;
    /**
     * The same list object the presenter returns from getLabelOptionDatas, captured the first time
     * the popup opens.
     */
    private List<PopupWindowAdapterData> labelOptionDatas;

    /**
     * Label data of the option picked last, or null while no option exists; adding a label is
     * refused while it is null.
     */
    private String mLabelOptionSelected = null;


    //For show message while bluetooth connection
    private ProgressDialog progressDialog;
    /**
     * Runs the timeout of the progress dialog; it is null when no timeout is pending.
     */
    private Handler progressHandler;

    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        // Builds the component and injects mPresenter, which initData uses right away.
        DaggerPlanLabelOperationComponent //如找不到该类,请编译一下项目
                .builder()
                .appComponent(appComponent)
                .planLabelOperationModule(new PlanLabelOperationModule(this))
                .build()
                .inject(this);
    }

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_plan_label_operation;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        projectId = getIntent().getLongExtra("projectId", 0);
        // The project must be set before initView, which reads its head picture name from
        // getWorkingProject().
        mPresenter.setWorkingProject(new FactoryProjectDb().findProjectById(getProjectId()));
        mPresenter.setActivity(this);
        mPresenter.setPictureOperationView(pictureOperationView);
        mPresenter.initAdapter();
        initView();
        // Fetched last, after the adapter, the label options and the listeners exist.
        mPresenter.getOperationImgList();
    }

    private void initView() {
        setHeadImgName(mPresenter.getWorkingProject().getHeadImgName());
        mPresenter.initLabelOptionsData();
        if (mPresenter.getLabelOptionDatas().size() > 0) {
            mLabelOptionSelected = mPresenter.getLabelOptionDatas().get(0).data;
            // imgDrawableId holds a drawable resource id as text; parseInt throws
            // NumberFormatException if it is not a number.
            btnLabelSelect.setImageResource(Integer.parseInt(mPresenter.getLabelOptionDatas().get(0).imgDrawableId));
        }

        // The view receives the presenter's label pictures and reports label changes and clicks
        // back to the presenter.
        pictureOperationView.initLabelImagesMap(mPresenter.getLabelImagesMap());
        pictureOperationView.setLabelChangedListener(mPresenter);
        pictureOperationView.setLabelClickedListener(mPresenter);

    }

    @Override
    public void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = MyAlertDialog.progressDialog(this, 0, null);
            // Canceling with Back stops the presenter's running task; touching outside does not
            // cancel.
            mProgressDialog.setOnCancelListener(dialog -> mPresenter.terminateRunningTask());
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    @Override
    public void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showMessage(String message) {
        // A null message throws here instead of reaching the snackbar.
        Preconditions.checkNotNull(message);
        UiUtils.snackbarText(message);
    }

    @Override
    public void launchActivity(Intent intent) {
        Preconditions.checkNotNull(intent);
        UiUtils.startActivity(intent);
    }

    @Override
    public void killMyself() {
        finish();
    }

    @Override
    public void setAdapter(PlanLabelOperationListAdapter adapter) {
        // The horizontal layout manager is set again on each call, before the adapter is attached.
        initRecyclerView();
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public long getProjectId() {
        return projectId;
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @OnClick({R.id.btn_back, R.id.btn_cancel, R.id.btn_ok,
            R.id.ll_label_add, R.id.ll_label_select})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: //返回
                onBackPressed();
                break;
            case R.id.btn_cancel:
                // Hides the buttons first, then drops the operation in progress.
                showConfirmMenu(false);
                pictureOperationView.operationCancel();
                break;
            case R.id.btn_ok:
                if (pictureOperationView.getIsJustForGetPosition()) {
                    // The position is read before operationConfirm, which ends the operation. The
                    // values are percentages of the picture, given as text, x first and then y.
                    String[] pos = pictureOperationView.getSelectedLabelPosInPicAsPct();
                    if (pictureOperationView.operationConfirm()) {
                        showConfirmMenu(false);
                        KLog.e("zachary test get pos in pic as pct:" + pos[0] + "," + pos[1]);
                        // Only a y of at least 50 and an x strictly between 0 and 100 are
                        // accepted. For example, x 30 with y 60 is saved, while y 40, x 0 or x 100
                        // each bring up the failure dialog. Float.valueOf throws if either string
                        // is not a number.
                        if (Float.valueOf(pos[1]) < 50 || Float.valueOf(pos[0]) <= 0 || Float.valueOf(pos[0]) >= 100) {
                            new MaterialDialog.Builder(this)
                                    .content(getString(R.string.acquire_fail))
                                    .show();
                        } else {
                            // Stores the mark and reloads the picture list so the new position
                            // shows.
                            mPresenter.saveMarkMessage(pos[0], pos[1]);
                            showMessage(getString(R.string.acquire_success));
                            mPresenter.getOperationImgList();
                        }
                    }
                } else {
                    // In normal mode the buttons hide only when operationConfirm reports success.
                    if (pictureOperationView.operationConfirm()) {
                        showConfirmMenu(false);
                    }
                }
                break;
            case R.id.ll_label_add: //添加标签 mLabelOptionSelected可能为空
                if (mLabelOptionSelected == null) {
                    showMessage(getString(R.string.please_choose_label));
                    return;
                }
                // The buttons appear only if the presenter accepted the new label.
                if (mPresenter.addLabel(mLabelOptionSelected)) {
                    showConfirmMenu(true);
                }
                break;
            case R.id.ll_label_select:
                //显示选中的菜单选项
                if (popupLayout == null) {
                    // The popup layout and its list are inflated once and reused on later opens.
                    popupLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_window_custom_layout, null);
                    popupRecyclerView = popupLayout.findViewById(R.id.recyclerView);
                    UiUtils.configRecycleView(popupRecyclerView, new LinearLayoutManager(this));
                }
                if (labelOptionAdapter == null) {
                    labelOptionDatas = mPresenter.getLabelOptionDatas();
                    // The adapter is built once. Its click handler closes whichever popup is
                    // current, stores the chosen label data and shows its icon on the select
                    // button.
                    labelOptionAdapter = new PopupWinImgAdapter(this, labelOptionDatas, position -> {
                        KLog.e("点击：" + position);
                        popupWindow.dismiss();
                        mLabelOptionSelected = labelOptionDatas.get(position).data;
                        btnLabelSelect.setImageResource(Integer.valueOf(labelOptionDatas.get(position).imgDrawableId));
                    });
                }
                popupRecyclerView.setAdapter(labelOptionAdapter);
                // A new focusable popup is made on each open, as wide as the select button, and
                // touches outside it dismiss it.
                popupWindow = new PopupWindow(popupLayout,
                        btnLabelSelect.getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getDrawable(R.drawable.shape_label_popup_bg));
                popupWindow.showAsDropDown(btnLabelSelect);
                break;

        }
    }

    @Override
    public void showConfirmMenu(boolean isVisible) {
        if (isVisible) {
            btnOk.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift.
            btnOk.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public <T> LifecycleTransformer<T> life() {
        // Lets the presenter bind its streams to this screen's lifecycle.
        return bindToLifecycle();
    }

    @Override
    public void mark(String markType) {
        // Starts placing a label of the given type and shows the buttons to confirm or cancel it.
        pictureOperationView.addLabelStart(markType, true);
        showConfirmMenu(true);
    }

    @Override
    public void setHeadImgName(String headImgName) {
        // Shows the original-point text and the name separated by a colon, and passes the name on
        // to the list adapter.
        tvHeadImg.setText(String.format("%s:%s", getString(R.string.original_point), headImgName));
        mPresenter.setHeadImgToAdapter(headImgName);
    }

    @Override
    public void setWorkingImgName(String workingImgName) {
        tvWorkingImg.setText(workingImgName);
    }

    @Override
    public void showProgressDialog(String message, int timeout, DialogInterface.OnCancelListener listener) {
        // The dialog is built once, so only the first call's message and cancel listener are used;
        // later calls show it again unchanged.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.setOnCancelListener(dialog -> {
                // Canceling calls the caller's listener, then clears any pending timeout.
                listener.onCancel(dialog);
                if (progressHandler != null) {
                    progressHandler.removeCallbacksAndMessages(null);
                    progressHandler = null;
                }
            });
        }
        progressDialog.show();

        // The timeout is in seconds, so 10 gives 10000 ms. An earlier call's timeout is dropped.
        if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancel() is used rather than dismiss() so that the cancel listener runs; a
                // device-not-found message is then shown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    showMessage(getString(R.string.bt_device_not_found));
                }
            }
        }, timeout * 1000);
    }

    @Override
    public void hideProgressDialog() {
        // The timeout is cleared before dismissing. dismiss does not run the cancel listener, so
        // the caller's listener is not called here.
        if (progressDialog != null) {
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler = null;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (pictureOperationView != null) {
            // Lets the picture view free its pictures before the screen goes.
            pictureOperationView.recycle();
        }
        // The dialogs and a pending timeout go with the screen.
        hideProgressDialog();
        hideLoading();
        super.onDestroy();
    }

}
