/*
 * Edits one project kept by the presenter. initData reads the project from the local database by
 * its id, finishing with a message when it is missing, and then fills the fields and switches from
 * it. The presenter reports back through the View methods, which rewrite a field, a switch or the
 * tag row. The switches' listeners are detached while the code sets them, so only a user toggle
 * calls the presenter. The loading dialog is shared by every presenter request, and cancelling it
 * stops the running one.
 */
package com.lorrabex.scan.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.lorrabex.scan.R;
import com.lorrabex.scan.di.component.DaggerFactoryProjectSettingComponent;
import com.lorrabex.scan.di.module.FactoryProjectSettingModule;
import com.lorrabex.scan.greendao.FactoryProjectDb;
import com.lorrabex.scan.greendao.entity.FactoryProject;
import com.lorrabex.scan.mvp.contract.FactoryProjectSettingContract;
import com.lorrabex.scan.mvp.presenter.FactoryProjectSettingPresenter;
import com.lorrabex.scan.retrofit.response.ProjectTagBean;

import java.util.List;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * A local project's settings, started with its id ("projectId"): contact phone, description, the open
 * and online switches, its tags and its background music (searched in a panel over the settings; back
 * closes the panel). Every change goes to the server first. Going online sets result -1.
 */
public class FactoryProjectSettingActivity extends BaseActivity<FactoryProjectSettingPresenter>
        implements FactoryProjectSettingContract.View {

    @BindView(R.id.et_phone)
    EditText etPhone;
    @BindView(R.id.et_description)
    EditText etDescription;
    @BindView(R.id.switch_opened)
    Switch switchOpened;
    @BindView(R.id.switch_online)
    Switch switchOnline;
    @BindView(R.id.ll_tags)
    LinearLayout llTags;
    @BindView(R.id.tv_bgm_name)
    TextView tvBgmName;
    /**
     * Its visibility is the state onBackPressed checks to decide between closing the panel and
     * leaving the screen.
     */
    @BindView(R.id.ll_bgm_panel)
    View llBgmPanel;
    @BindView(R.id.et_bgm_search)
    EditText etBgmSearch;
    @BindView(R.id.rv_bgm)
    RecyclerView rvBgm;

    /**
     * Built on first use and then reused for every later request.
     */
    private MaterialDialog mLoadingDialog;

    /**
     * Kept as fields so the ...ViewStatusOnly methods can detach and reattach the very same
     * listener instance.
     */
    private final CompoundButton.OnCheckedChangeListener mOpenedListener =
            (buttonView, isChecked) -> mPresenter.setProjectOpened(isChecked);
    private final CompoundButton.OnCheckedChangeListener mOnlineListener =
            (buttonView, isChecked) -> mPresenter.setProjectOnline(isChecked);

    @Override
    public void setupActivityComponent(AppComponent appComponent) {
        // Injection fills mPresenter, which every later method here uses.
        DaggerFactoryProjectSettingComponent
                .builder()
                .appComponent(appComponent)
                .factoryProjectSettingModule(new FactoryProjectSettingModule(this))
                .build()
                .inject(this);
    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_factory_project_setting;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // A missing extra gives 0, which is looked up like any other id.
        long projectId = getIntent().getLongExtra("projectId", 0);
        FactoryProject project = new FactoryProjectDb().findProjectById(projectId);
        if (project == null) {
            showMessage(getString(R.string.project_not_found));
            finish();
            // The return is needed because everything below dereferences the project through the
            // presenter.
            return;
        }
        mPresenter.setWorkingProject(project);
        setProjectPhoneNum();
        etDescription.setText(project.getProjectDescription());
        // Replaces any filters the layout set with the presenter's single filter.
        etDescription.setFilters(new InputFilter[]{mPresenter.getTextFilter()});
        // Boolean.TRUE.equals treats a null flag as off, and the ...ViewStatusOnly setter keeps
        // this first state from reaching the presenter.
        setProjectOpenedViewStatusOnly(Boolean.TRUE.equals(project.getIsOpened()));
        setProjectOnlineViewStatusOnly(Boolean.TRUE.equals(project.getIsOnline()));
        showBgmName();
        rvBgm.setLayoutManager(new LinearLayoutManager(this));
        rvBgm.setAdapter(mPresenter.getAdapter());
        // The tags arrive later through getProjectTagsRet.
        mPresenter.initProjectTags();
    }

    @OnClick({R.id.tv_back, R.id.tv_phone_save, R.id.tv_description_save, R.id.ll_bgm, R.id.tv_bgm_search,
            R.id.tv_bgm_clear})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_phone_save:
                // Only trimmed here; empty text is still passed on.
                mPresenter.setPhoneNum(etPhone.getText().toString().trim());
                break;
            case R.id.tv_description_save:
                mPresenter.setProjectDescription(etDescription.getText().toString().trim());
                break;
            case R.id.ll_bgm:
                llBgmPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_bgm_search:
                String songName = etBgmSearch.getText().toString().trim();
                // Blank search text is sent as null instead of an empty string.
                mPresenter.getBgmListFirstPage(TextUtils.isEmpty(songName) ? null : songName);
                break;
            case R.id.tv_bgm_clear:
                // Empties the search box and the result list together.
                etBgmSearch.setText("");
                mPresenter.clearBgmList();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (llBgmPanel.getVisibility() == View.VISIBLE) {
            // Closing the music panel stops the preview and shows the project's music
            mPresenter.clearBgmList();
            llBgmPanel.setVisibility(View.GONE);
            showBgmName();
            return;
        }
        // With the panel closed, back leaves the screen as usual.
        super.onBackPressed();
    }

    private void showBgmName() {
        // A project with no song shows an empty name.
        tvBgmName.setText(mPresenter.getWorkingProject().getBgmSongName());
    }

    @Override
    public void setProjectPhoneNum() {
        etPhone.setText(mPresenter.getWorkingProject().getPhoneNum());
    }

    @Override
    public void setProjectDescription(String projectDescription) {
        etDescription.setText(projectDescription);
    }

    @Override
    public void getProjectTagsRet(List<ProjectTagBean> tags) {
        // Rebuilds the row from scratch, so repeated results replace the tags instead of adding to
        // them.
        llTags.removeAllViews();
        // 6 dp in pixels, used as both padding and right margin; at density 2.0 this is 12 px.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        for (ProjectTagBean tag : tags) {
            TextView tagView = new TextView(this);
            tagView.setText(tag.getTagName());
            tagView.setBackgroundResource(R.drawable.project_tag);
            // Selected tags are shown as selected; the tag views get no click listener here, so
            // they only display.
            tagView.setSelected(tag.isSelected());
            tagView.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = padding;
            llTags.addView(tagView, params);
        }
    }

    @Override
    public void setProjectOpenedViewStatusOnly(boolean isOpened) {
        // Detaching first stops setChecked from firing the listener and calling the presenter
        // again when the code, not the user, sets the switch.
        switchOpened.setOnCheckedChangeListener(null);
        switchOpened.setChecked(isOpened);
        switchOpened.setOnCheckedChangeListener(mOpenedListener);
    }

    @Override
    public void setProjectOnlineViewStatusOnly(boolean isOnline) {
        switchOnline.setOnCheckedChangeListener(null);
        switchOnline.setChecked(isOnline);
        switchOnline.setOnCheckedChangeListener(mOnlineListener);
    }

    @Override
    public void showLoading() {
        if (mLoadingDialog == null) {
            // Cancelling the loading dialog with back stops the presenter's running task
            mLoadingDialog = new MaterialDialog.Builder(this)
                    .content(R.string.project_setting_loading)
                    .progress(true, 0)
                    .cancelable(true)
                    .canceledOnTouchOutside(false)
                    .cancelListener(dialog -> mPresenter.terminateRunningTask())
                    .build();
        }
        mLoadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // Safe to call before showLoading or twice, since it checks for a built, showing dialog.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void killMyself() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog while the window still exists.
        hideLoading();
        super.onDestroy();
    }
}
