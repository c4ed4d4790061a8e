/*
 * Shows background-music lists grouped by tag and plays single tracks through the shared
 * AudioPlayer. The rows come from setDatas, called from outside; the two presenter callbacks here
 * are empty. mNowPlayingPos and mNowPlayingSubpos record the one track playing, as a tag row and a
 * track within that row. Each play, pause or stop is then sent to that row as a
 * TopBgmTagsAdapter.Payload so its buttons can change. Opening a tag, pausing the fragment or
 * hiding it pauses the current track.
 */
package com.lorrabex.scan.mvp2.ui.fragment;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp2.base.BaseFragment;
import com.lorrabex.scan.mvp2.contract.MusicLibraryContract;
import com.lorrabex.scan.mvp2.presenter.MusicLibraryPresenter;
import com.lorrabex.scan.mvp2.ui.activity.MusicLibraryActivity;
import com.lorrabex.scan.mvp2.ui.activity.MusicTagDetailActivity;
import com.lorrabex.scan.mvp2.ui.adapter.TopBgmTagsAdapter;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;
import com.lorrabex.scan.utils.MediaPlayUtils.AudioPlayer;
import com.lorrabex.scan.utils.MediaPlayUtils.ManagedMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicLibraryTopFragment extends BaseFragment<MusicLibraryContract.Presenter> implements MusicLibraryContract.View, TopBgmTagsAdapter.OnItemClickListener {

    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;

    private TopBgmTagsAdapter mTopAdapter;

    /**
     * Parallel lists: mTopTagList.get(i) is a tag and mTopList.get(i) holds its tracks, so one pos
     * indexes both.
     */
    private List<List<TopBgmBean>> mTopList = new ArrayList<>();
    private List<BgmTagBean> mTopTagList = new ArrayList<>();

    /**
     * -1 means no track has been started; pos is the tag row and subpos the track within it.
     */
    private int mNowPlayingPos = -1;
    private int mNowPlayingSubpos = -1;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_musiclibrarytop;
    }

    @Override
    public void initDate() {
        initAdapter();
    }

    private void initAdapter() {
        // The adapter is created once and kept, while the layout manager and adapter are set again
        // on each call.
        if (mTopAdapter == null) {
            mTopAdapter = new TopBgmTagsAdapter(mTopTagList, mTopList);
            mTopAdapter.setOnItemClickListener(this);
        }
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mTopAdapter);
    }

    @Override
    public MusicLibraryContract.Presenter setPresenter() {
        return new MusicLibraryPresenter(this);
    }

    /**
     * Empty on purpose for this page; its data arrives through setDatas.
     */
    @Override
    public void getBgmTagsRet(List<BgmTagBean> list) {

    }

    @Override
    public void getTopBgmsRet(Map<String, List<TopBgmBean>> map) {

    }

    /**
     * Swaps in the new lists. If the adapter does not exist yet, initAdapter builds it later from
     * these fields; otherwise it is given the data and fully refreshed.
     */
    public void setDatas(List<BgmTagBean> tagList, List<List<TopBgmBean>> bgmList){
        mTopTagList = tagList;
        mTopList = bgmList;
        if (mTopAdapter != null){
            mTopAdapter.setData(tagList, bgmList);
            mTopAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int pos) {
        // The activity starts the tag detail screen, so the result goes back to the activity under
        // its request code; playback is paused when a track is playing.
        getActivity().startActivityForResult(new Intent(getActivity(), MusicTagDetailActivity.class).putExtra("tag", mTopTagList.get(pos).getBgmTagName()), MusicLibraryActivity.TAG_DETAIL_REQUEST_CODE);
        if (AudioPlayer.getInstance().getStatus() == ManagedMediaPlayer.Status.STARTED) {
            if (mNowPlayingPos >= 0 && mNowPlayingSubpos >= 0) {
                AudioPlayer.getInstance().pause();
                mTopAdapter.notifyItemChanged(mNowPlayingPos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PAUSE, mNowPlayingSubpos));
            }
        }
    }

    @Override
    public void onSubitemClick(View view, int pos, int subpos) {
        switch (view.getId()){
            case R.id.rl_body:
                // Tapping the playing track toggles pause and resume; while the player is still
                // INITIALIZED, the user is asked to wait instead.
                if (pos == mNowPlayingPos && subpos == mNowPlayingSubpos) {
                    ManagedMediaPlayer.Status status = AudioPlayer.getInstance().getStatus();
                    if (status == ManagedMediaPlayer.Status.STARTED){
                        AudioPlayer.getInstance().pause();
                        mTopAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PAUSE, subpos));
                    } else if (status == ManagedMediaPlayer.Status.PAUSED){
                        AudioPlayer.getInstance().resume();
                        mTopAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PLAY, subpos));
                    } else if (status == ManagedMediaPlayer.Status.INITIALIZED) {
                        showMsg("正在准备上一个资源，请稍候");
                    }

                } else if ((pos == mNowPlayingPos) && mNowPlayingSubpos >= 0){

                    AudioPlayer.getInstance().play(mTopList.get(pos).get(subpos).getBgmResourceUrl());
                    mTopAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PLAY, subpos, mNowPlayingSubpos));

                    mNowPlayingPos = pos;
                    mNowPlayingSubpos = subpos;

                } else {

                    // A different row, or nothing tracked yet: the old row, if any, gets STOP
                    // before the new track plays in its own row.
                    if (mNowPlayingPos >= 0 && mNowPlayingSubpos >= 0)
                        mTopAdapter.notifyItemChanged(mNowPlayingPos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_STOP, mNowPlayingSubpos));

                    AudioPlayer.getInstance().play(mTopList.get(pos).get(subpos).getBgmResourceUrl());
                    mTopAdapter.notifyItemChanged(pos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PLAY, subpos));

                    mNowPlayingPos = pos;
                    mNowPlayingSubpos = subpos;
                }
                break;
            case R.id.tv_use:

                ((MusicLibraryActivity)getActivity()).useTopBgm(mTopList.get(pos).get(subpos));

                break;
        }
    }

    /**
     * Pauses only when the adapter exists, the player is STARTED and a track is tracked; the
     * position is kept, so tapping the same track later resumes it through the PAUSED branch.
     */
    public void pausePlaying(){
        if (mTopAdapter != null && AudioPlayer.getInstance().getStatus() == ManagedMediaPlayer.Status.STARTED) {
            if (mNowPlayingPos >= 0 && mNowPlayingSubpos >= 0) {
                AudioPlayer.getInstance().pause();
                mTopAdapter.notifyItemChanged(mNowPlayingPos, new TopBgmTagsAdapter.Payload(TopBgmTagsAdapter.ACTION_PAUSE, mNowPlayingSubpos));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlaying();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pauses playback when the fragment is no longer visible to the user, as well as in
        // onPause.
        if (!isVisibleToUser)
            pausePlaying();
    }
}
