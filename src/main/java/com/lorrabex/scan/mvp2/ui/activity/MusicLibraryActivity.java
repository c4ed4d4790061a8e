package com.lorrabex.scan.mvp2.ui.activity;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.contract.MusicLibraryContract;
import com.lorrabex.scan.mvp2.presenter.MusicLibraryPresenter;
import com.lorrabex.scan.mvp2.ui.fragment.MusicLibraryTopFragment;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.utils.MediaPlayUtils.AudioPlayer;
import com.lorrabex.scan.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The background-music library: loads the tags and their top tracks and hands them to
 * MusicLibraryTopFragment. The track the user uses, here or on a tag's detail screen, is returned to
 * the caller as the extra {@link #EXTRA_BGM} (a TopBgmBean) with RESULT_OK.
 */
public class MusicLibraryActivity extends BaseActivity<MusicLibraryContract.Presenter> implements MusicLibraryContract.View {

    public static final String EXTRA_BGM = "bgm";

    /** The request code MusicLibraryTopFragment opens MusicTagDetailActivity with. */
    public static final int TAG_DETAIL_REQUEST_CODE = 4759;

    private MusicLibraryTopFragment mTopFragment;

    private List<BgmTagBean> mTagList = new ArrayList<>();

    @Override
    public int gerResId() {
        return R.layout.activity_musiclibrary;
    }

    @Override
    public void initFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_container);
        if (fragment instanceof MusicLibraryTopFragment) {
            mTopFragment = (MusicLibraryTopFragment) fragment;
        } else {
            mTopFragment = new MusicLibraryTopFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, mTopFragment).commitNow();
        }
        ToolUtils.showLoadingCanCancel(this);
        presenter.getBgmTags();
    }

    @Override
    public MusicLibraryContract.Presenter setPresenter() {
        return new MusicLibraryPresenter(this);
    }

    @Override
    public void getBgmTagsRet(List<BgmTagBean> list) {
        mTagList = list;
        presenter.getTopBgms();
    }

    /** Lines the top tracks up with the tags, one list per tag (empty when a tag has none). */
    @Override
    public void getTopBgmsRet(Map<String, List<TopBgmBean>> map) {
        ToolUtils.hideLoadingCanCancel();
        List<List<TopBgmBean>> bgmList = new ArrayList<>();
        for (BgmTagBean tag : mTagList) {
            List<TopBgmBean> bgms = map.get(tag.getBgmTagName());
            bgmList.add(bgms != null ? bgms : new ArrayList<>());
        }
        mTopFragment.setDatas(mTagList, bgmList);
    }

    public void useTopBgm(TopBgmBean bgm) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BGM, bgm));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAG_DETAIL_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            useTopBgm((TopBgmBean) data.getSerializableExtra(EXTRA_BGM));
        }
    }

    @OnClick(R.id.btn_back)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is shared by the whole app; previews end with the library.
        AudioPlayer.getInstance().release();
    }
}
