/*
 * Lists music results from a list owned by the caller, plus one footer row. Binding the footer in
 * the normal state asks the listener for the next page once, and the caller reports the outcome
 * through updateLoadMoreState. Each result row sends clicks on both its check and its body to one
 * item listener with its current position. The adapter tracks a single playing row and level,
 * which change only through the "play", "pause" and "stop" payloads and appear as the play icon's
 * level.
 */
package com.lorrabex.scan.mvp.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp.model.entity.BackgroundMusicEntity;

import java.util.List;

/**
 * The background-music search results, with a footer that asks for the next page when it comes into
 * view. A row shows the song's name, whether it is the project's selected song (iv_check, which picks it)
 * and whether it is playing (rl_body, which previews it); notifyItemChanged(position, "play" / "pause" /
 * "stop") changes the row's play state.
 */
public class BackgroundMusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum LoadingState {
        /** More pages: the footer loads the next when it shows. */
        LOADING_STATE_NORMAL,
        /**
         * The starting state: the footer shows "no more" and asks for nothing.
         */
        LOADING_STATE_NO_MORE,
        /** The last page request failed: tapping the footer tries again. */
        LOADING_STATE_ERROR
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    // Levels of the play-state icon (bgm_play_state)
    private static final int LEVEL_STOPPED = 0;
    private static final int LEVEL_PLAYING = 1;
    private static final int LEVEL_PAUSED = 2;

    /**
     * Owned by the caller, which must notify the adapter after changing it.
     */
    private final List<BackgroundMusicEntity> mList;
    private final OnLoadMoreListener mOnLoadMoreListener;
    private OnItemClickListener mOnItemClickListener;
    private Long mSelectedSongUid;
    private LoadingState mLoadingState = LoadingState.LOADING_STATE_NO_MORE;
    /** The next page has been asked for since the state was last set. */
    private boolean mLoadMoreRequested;
    /**
     * -1 means no row is playing; only one row at a time holds the playing or paused level.
     */
    private int mPlayingPos = -1;
    private int mPlayingLevel = LEVEL_STOPPED;

    public BackgroundMusicListAdapter(List<BackgroundMusicEntity> list, OnLoadMoreListener onLoadMoreListener) {
        this.mList = list;
        this.mOnLoadMoreListener = onLoadMoreListener;
        // Only a full notifyDataSetChanged reaches onChanged. When that leaves the list empty, the
        // playing index is reset so a stale index cannot light up a row of the next results.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mList.isEmpty()) {
                    mPlayingPos = -1;
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /** Marks the song with this uid (none when null) as the selected one. */
    public void setSelectedSongUid(Long selectedSongUid) {
        this.mSelectedSongUid = selectedSongUid;
        notifyDataSetChanged();
    }

    public void updateLoadMoreState(LoadingState loadingState) {
        this.mLoadingState = loadingState;
        // Clearing the flag lets the footer's next bind ask for a page again.
        this.mLoadMoreRequested = false;
    }

    @Override
    public int getItemCount() {
        // The footer is added only when there are songs, so an empty list shows nothing and asks
        // for no page; for example, 10 songs give 11 items with the footer at position 10.
        return mList.isEmpty() ? 0 : mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mList.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(inflater.inflate(R.layout.item_bgm_load_more, parent, false));
        }
        ItemHolder holder = new ItemHolder(inflater.inflate(R.layout.item_background_music, parent, false));
        // The position is read at click time so it is current after changes, and -1 (NO_POSITION)
        // is ignored; the receiver tells the check from the body by the view.
        View.OnClickListener click = v -> {
            int position = holder.getAdapterPosition();
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(v, position);
            }
        };
        holder.ivCheck.setOnClickListener(click);
        holder.rlBody.setOnClickListener(click);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            bindFooter((FooterHolder) holder);
            return;
        }
        ItemHolder item = (ItemHolder) holder;
        BackgroundMusicEntity bgm = mList.get(position);
        item.tvSongName.setText(bgm.bgmSongName);
        item.ivCheck.setSelected(mSelectedSongUid != null && mSelectedSongUid == bgm.uid);
        // A full bind recomputes the icon, so a recycled row shows stopped unless it is the
        // playing row.
        item.ivPlay.setImageLevel(position == mPlayingPos ? mPlayingLevel : LEVEL_STOPPED);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The footer and payload-free changes take the full bind.
        if (payloads.isEmpty() || !(holder instanceof ItemHolder)) {
            onBindViewHolder(holder, position);
            return;
        }
        // The payload itself moves the playing state. For example, "play" on row 5 while row 3
        // plays moves the index to 5, and row 3 keeps its icon until it is rebound. A "stop" for a
        // row that is no longer the playing one changes nothing.
        for (Object payload : payloads) {
            if ("play".equals(payload)) {
                mPlayingPos = position;
                mPlayingLevel = LEVEL_PLAYING;
            } else if ("pause".equals(payload)) {
                mPlayingPos = position;
                mPlayingLevel = LEVEL_PAUSED;
            } else if ("stop".equals(payload) && position == mPlayingPos) {
                mPlayingPos = -1;
            }
        }
        ((ItemHolder) holder).ivPlay.setImageLevel(position == mPlayingPos ? mPlayingLevel : LEVEL_STOPPED);
    }

    private void bindFooter(FooterHolder footer) {
        // The holder is reused across states, so any earlier retry listener is cleared first.
        footer.itemView.setOnClickListener(null);
        switch (mLoadingState) {
            case LOADING_STATE_NORMAL:
                footer.tvLoadMore.setText(R.string.bgm_loading_more);
                // The flag keeps repeated binds of the footer, as during scrolling, from sending
                // duplicate requests until updateLoadMoreState.
                if (!mLoadMoreRequested) {
                    mLoadMoreRequested = true;
                    mOnLoadMoreListener.onLoadMore();
                }
                break;
            case LOADING_STATE_NO_MORE:
                footer.tvLoadMore.setText(R.string.bgm_no_more);
                break;
            case LOADING_STATE_ERROR:
                footer.tvLoadMore.setText(R.string.bgm_load_failed);
                // A retry switches to the normal state and marks the page as asked for, so a
                // rebind does not send a second request. The listener removes itself so a double
                // tap sends only one.
                footer.itemView.setOnClickListener(v -> {
                    footer.itemView.setOnClickListener(null);
                    footer.tvLoadMore.setText(R.string.bgm_loading_more);
                    mLoadingState = LoadingState.LOADING_STATE_NORMAL;
                    mLoadMoreRequested = true;
                    mOnLoadMoreListener.onLoadMore();
                });
                break;
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final View rlBody;
        final TextView tvSongName;
        final ImageView ivPlay;
        final ImageView ivCheck;

        ItemHolder(View itemView) {
            super(itemView);
            rlBody = itemView.findViewById(R.id.rl_body);
            tvSongName = itemView.findViewById(R.id.tv_song_name);
            ivPlay = itemView.findViewById(R.id.iv_play);
            ivCheck = itemView.findViewById(R.id.iv_check);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        final TextView tvLoadMore;

        FooterHolder(View itemView) {
            super(itemView);
            tvLoadMore = itemView.findViewById(R.id.tv_load_more);
        }
    }
}
