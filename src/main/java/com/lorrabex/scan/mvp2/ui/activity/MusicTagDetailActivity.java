/*
 * Lists the tracks of one tag as the single row of TopBgmTagsAdapter, previews them through the
 * app-wide AudioPlayer and returns a chosen track to the caller. initFragment hands the adapter
 * two empty lists and asks the presenter for the tag's tracks. getTagBgmsRet then adds one entry
 * to each list, so the row is position 0. onSubitemClick keeps the last previewed sub-item in
 * mNowPlayingSubpos and sends Payloads so that only the changed sub-items are redrawn. onPause
 * pauses a preview started here, and onDestroy releases the player.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.contract.MusicTagDetailContract;
import com.lorrabex.scan.mvp2.presenter.MusicTagDetailPresenter;
import com.lorrabex.scan.mvp2.ui.adapter.TopBgmTagsAdapter;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.utils.MediaPlayUtils.AudioPlayer;
import com.lorrabex.scan.utils.MediaPlayUtils.ManagedMediaPlayer;
import com.lorrabex.scan.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All tracks of the tag given as the extra "tag", shown as one row of TopBgmTagsAdapter. A track
 * can be previewed (tap again to pause or resume) and used: it is returned with RESULT_OK as the
 * extra {@link MusicLibraryActivity#EXTRA_BGM}.
 */
public class MusicTagDetailActivity extends BaseActivity<MusicTagDetailContract.Presenter>
        implements MusicTagDetailContract.View, TopBgmTagsAdapter.OnItemClickListener {

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;

    private TopBgmTagsAdapter mAdapter;

    /**
     * The adapter keeps these very list instances, so filling them and calling
     * notifyDataSetChanged is enough; being final, they are never swapped for others.
     */
    private final List<BgmTagBean> mTagList = new ArrayList<>();
    private final List<List<TopBgmBean>> mBgmList = new ArrayList<>();

    /** The track last played in the one row; -1 when none has been. */
    private int mNowPlayingSubpos = -1;

    @Override
    public int gerResId() {
        return R.layout.activity_musictagdetail;
    }

    @Override
    public void initFragment() {
        // The tag name comes from the "tag" extra; getTagBgmsRet reads the extra again to build
        // the row's BgmTagBean.
        String tag = getIntent().getStringExtra("tag");
        tvTitle.setText(tag);
        mAdapter = new TopBgmTagsAdapter(mTagList, mBgmList);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        ToolUtils.showLoadingCanCancel(this);
        presenter.getTagBgms(tag);
    }

    @Override
    public MusicTagDetailContract.Presenter setPresenter() {
        return new MusicTagDetailPresenter(this);
    }

    @Override
    public void getTagBgmsRet(List<TopBgmBean> list) {
        // Adds the screen's one row at position 0, which onPause addresses directly.
        mTagList.add(new BgmTagBean(getIntent().getStringExtra("tag")));
        mBgmList.add(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int pos) {
    }

    @Override
    public void onSubitemClick(View view, int pos, int subpos) {
        // The use button returns the track at once and leaves the preview state untouched.
        if (view.getId() == R.id.tv_use) {
            setResult(RESULT_OK, new Intent().putExtra(MusicLibraryActivity.EXTRA_BGM, mBgmList.get(pos).get(subpos)));
            finish();
            return;
        }
        AudioPlayer player = AudioPlayer.getInstance();
        // A second tap on the same sub-item toggles by the player's status: playing pauses, paused
        // resumes, and INITIALIZED (the last play not yet started) only shows a message; any other
        // status does nothing.
        if (subpos == mNowPlayingSubpos) {
            ManagedMediaPlayer.Status status = player.getStatus();
            if (status == ManagedMediaPlayer.Status.STARTED) {
                player.pause();
                mAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PAUSE, subpos));
            } else if (status == ManagedMediaPlayer.Status.PAUSED) {
                player.resume();
                mAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PLAY, subpos));
            } else if (status == ManagedMediaPlayer.Status.INITIALIZED) {
                showMsg("正在准备上一个资源，请稍候");
            }
        } else {
            // A different sub-item starts playing its URL.
            player.play(mBgmList.get(pos).get(subpos).getBgmResourceUrl());
            // One Payload marks subpos as playing and stops the previous one; it is built before
            // mNowPlayingSubpos changes, so it still carries the old value. For example, playing 2
            // and then tapping 5 sends PLAY 5 with previous 2; on the first play the previous
            // value is -1, which the adapter skips.
            mAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PLAY, subpos, mNowPlayingSubpos));
            mNowPlayingSubpos = subpos;
        }
    }

    @OnClick(R.id.btn_back)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only a preview started on this screen, and only while it is actually playing.
        if (mNowPlayingSubpos >= 0 && AudioPlayer.getInstance().getStatus() == ManagedMediaPlayer.Status.STARTED) {
            AudioPlayer.getInstance().pause();
            mAdapter.notifyItemChanged(0, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PAUSE, mNowPlayingSubpos));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A track previewed here is not the one the library below was showing.
        if (mNowPlayingSubpos >= 0) {
            AudioPlayer.getInstance().release();
        }
    }
}
