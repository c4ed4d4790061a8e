/*
 * Binds each picture of a caller-owned list to a row showing its file name and a state text. The
 * state text is built from whether the name matches the head image name and whether the picture
 * has a mark. The row whose id equals the working picture id is drawn selected. Both setters
 * redraw every row, and a tap reports the row's current position.
 */
package com.lorrabex.scan.mvp.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.entity.ProjectPicture;

import java.util.List;

/**
 * The project's pictures in a row: the head image (the original point), the working picture and the
 * pictures already marked are told apart.
 */
public class PlanLabelOperationListAdapter extends RecyclerView.Adapter<PlanLabelOperationListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<ProjectPicture> mPictures;
    private final OnItemClickListener mListener;
    private String mHeadImgName;
    /**
     * Null means no row is selected.
     */
    private Long mWorkingPictureId;

    public PlanLabelOperationListAdapter(List<ProjectPicture> pictures, OnItemClickListener listener) {
        mPictures = pictures;
        mListener = listener;
    }

    public void setHeadImgName(String headImgName) {
        mHeadImgName = headImgName;
        notifyDataSetChanged();
    }

    public void setWorkingPictureId(Long workingPictureId) {
        mWorkingPictureId = workingPictureId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan_label_operation, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProjectPicture picture = mPictures.get(position);
        holder.tvName.setText(picture.getFileName());
        StringBuilder state = new StringBuilder();
        // A null file name never counts as the head image.
        if (picture.getFileName() != null && picture.getFileName().equals(mHeadImgName)) {
            state.append(holder.itemView.getContext().getString(R.string.original_point));
        }
        if (picture.getMarkX() != null) {
            // A space separates the two words when both apply; only markX is checked for the
            // marked state.
            state.append(state.length() > 0 ? " " : "").append(holder.itemView.getContext().getString(R.string.marked));
        }
        holder.tvState.setText(state);
        // Compared by id, so a picture reloaded as a new object still matches, and a null id is
        // never selected.
        holder.itemView.setSelected(picture.getId() != null && picture.getId().equals(mWorkingPictureId));
        // The position is read at click time and can be -1 (NO_POSITION), which the receiver must
        // ignore.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mPictures.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvState;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvState = itemView.findViewById(R.id.tv_state);
        }
    }
}
