/*
 * Shows one row per tag, with a header holding the tag's name and a sub-item view per track. Each
 * sub-item's play state is redrawn from Payloads sent through notifyItemChanged. An observer
 * registered in the constructor records every Payload in mStates when it is sent. Binding, whether
 * partial or full, reads the state back from mStates through showState, so a row rebound after
 * scrolling still shows it. Sub-item views are reused within a row, and each keeps a click
 * listener that reads the row position at click time.
 */
package com.lorrabex.scan.mvp2.ui.adapter;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorrabex.scan.R;
import com.lorrabex.scan.retrofit.response.BgmTagBean;
import com.lorrabex.scan.retrofit.response.TopBgmBean;

import java.util.List;

/**
 * One row per tag: a header with the tag's name, then its tracks as sub-items. Each sub-item shows
 * whether it is playing, paused or stopped, as the Payloads sent with notifyItemChanged say.
 */
public class TopBgmTagsAdapter extends RecyclerView.Adapter<TopBgmTagsAdapter.ViewHolder> {

    /**
     * These actions also serve as the state values stored in mStates; stop is stored as the key
     * being absent.
     */
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_PAUSE = 2;
    public static final int ACTION_STOP = 3;

    /**
     * A change of the sub-item subpos in the row it is sent to: ACTION_PLAY, ACTION_PAUSE or
     * ACTION_STOP. previousSubpos, when given, is stopped at the same time.
     */
    public static class Payload {
        final int action;
        final int subpos;
        final int previousSubpos;

        public Payload(int action, int subpos) {
            // -1 means there is no previous sub-item to stop.
            this(action, subpos, -1);
        }

        public Payload(int action, int subpos, int previousSubpos) {
            this.action = action;
            this.subpos = subpos;
            this.previousSubpos = previousSubpos;
        }
    }

    public interface OnItemClickListener {

        /** The header of row pos was tapped. */
        void onItemClick(int pos);

        /** rl_body or tv_use of sub-item subpos in row pos was tapped. */
        void onSubitemClick(View view, int pos, int subpos);
    }

    /**
     * setData may replace these lists; getItemCount allows mTags to be null.
     */
    private List<BgmTagBean> mTags;
    private List<List<TopBgmBean>> mBgms;
    private OnItemClickListener mListener;

    /**
     * Row -> (subpos -> ACTION_PLAY or ACTION_PAUSE); stopped sub-items are absent. Kept when a Payload
     * is sent, so that a row bound again later (scrolled back into view) still shows it.
     */
    private final SparseArray<SparseIntArray> mStates = new SparseArray<>();

    public TopBgmTagsAdapter(List<BgmTagBean> tags, List<List<TopBgmBean>> bgms) {
        mTags = tags;
        mBgms = bgms;
        // Observers are notified as soon as notifyItemChanged is called, before the rebind, so
        // keepState has recorded the Payload by the time showState reads it.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                if (payload instanceof Payload) {
                    // Only positionStart is recorded, which fits the single-row notifyItemChanged
                    // calls that carry a Payload.
                    keepState(positionStart, (Payload) payload);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setData(List<BgmTagBean> tags, List<List<TopBgmBean>> bgms) {
        // Replaces the lists without notifying and without clearing mStates, so the caller must
        // notify and the recorded states stay keyed by row.
        mTags = tags;
        mBgms = bgms;
    }

    /**
     * The row's map is created on first use; the previous sub-item is removed before subpos is set
     * or removed. For example, {2: PLAY} with PLAY 5 and previous 2 becomes {5: PLAY}.
     */
    private void keepState(int row, Payload payload) {
        SparseIntArray states = mStates.get(row);
        if (states == null) {
            states = new SparseIntArray();
            mStates.put(row, states);
        }
        if (payload.previousSubpos >= 0) {
            states.delete(payload.previousSubpos);
        }
        if (payload.action == ACTION_STOP) {
            states.delete(payload.subpos);
        } else {
            states.put(payload.subpos, payload.action);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_bgm_tag, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.tvTagName.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION) {
                mListener.onItemClick(pos);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payloads the bind is a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Only the sub-items named by the payloads change.
        for (Object object : payloads) {
            // Every payload sent to this adapter must be a Payload; the state drawn comes from
            // mStates, not from payload.action.
            Payload payload = (Payload) object;
            showState(holder, position, payload.subpos);
            if (payload.previousSubpos >= 0) {
                showState(holder, position, payload.previousSubpos);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvTagName.setText(mTags.get(position).getBgmTagName());
        List<TopBgmBean> bgms = mBgms.get(position);
        LinearLayout subitems = holder.llBgms;
        // Reuses the holder's sub-item views, trimming or appending until the count matches the
        // tracks; a holder with 5 children bound to 3 tracks drops the last 2. New views are
        // appended at index childCount, so each listener's fixed subpos equals its index.
        while (subitems.getChildCount() > bgms.size()) {
            subitems.removeViewAt(subitems.getChildCount() - 1);
        }
        while (subitems.getChildCount() < bgms.size()) {
            subitems.addView(createSubitem(holder, subitems.getChildCount()));
        }
        for (int i = 0; i < bgms.size(); i++) {
            TextView name = subitems.getChildAt(i).findViewById(R.id.tv_name);
            name.setText(bgms.get(i).getBgmSongName());
            showState(holder, position, i);
        }
    }

    /**
     * subpos is fixed when the view is created, while the row is read at click time, because
     * holders move between rows.
     */
    private View createSubitem(ViewHolder holder, int subpos) {
        View subitem = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.item_top_bgm, holder.llBgms, false);
        View.OnClickListener click = v -> {
            int pos = holder.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION) {
                mListener.onSubitemClick(v, pos, subpos);
            }
        };
        // Both the body and the use button report through onSubitemClick; the listener tells them
        // apart by the view's id.
        subitem.findViewById(R.id.rl_body).setOnClickListener(click);
        subitem.findViewById(R.id.tv_use).setOnClickListener(click);
        return subitem;
    }

    private void showState(ViewHolder holder, int row, int subpos) {
        // A sub-item index the row does not have is ignored.
        if (subpos >= holder.llBgms.getChildCount()) {
            return;
        }
        SparseIntArray states = mStates.get(row);
        // A row or sub-item with no recorded state counts as stopped.
        int state = states == null ? ACTION_STOP : states.get(subpos, ACTION_STOP);
        TextView tvState = holder.llBgms.getChildAt(subpos).findViewById(R.id.tv_state);
        if (state == ACTION_PLAY) {
            tvState.setText(R.string.bgm_playing);
            tvState.setTextColor(0xFF1E88E5);
        } else if (state == ACTION_PAUSE) {
            tvState.setText(R.string.bgm_paused);
            tvState.setTextColor(0xFFFB8C00);
        } else {
            tvState.setText(R.string.bgm_preview);
            tvState.setTextColor(0xFF9E9E9E);
        }
    }

    @Override
    public int getItemCount() {
        // A null tag list shows no rows.
        return mTags == null ? 0 : mTags.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_tag_name)
        TextView tvTagName;

        @BindView(R.id.ll_bgms)
        LinearLayout llBgms;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
