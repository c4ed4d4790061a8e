/*
 * Binds the grid of local pictures to the caller's list instance, so the caller changes the list
 * and then notifies the adapter. In normal mode taps are passed to the listener, and a long press
 * asks the listener to enter multiselect; the owner then calls enterMultiselect. In multiselect a
 * tap checks or unchecks the picture in the checked set. The delete icon is hidden in multiselect
 * and a checkbox is shown. The "progress" payload rebinds only the upload text, from the picture's
 * uploaded flag and progress value.
 */
package com.lorrabex.scan.mvp2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.utils.GlideUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The grid of local pictures, over the very list instance it is given. A long press enters multiselect,
 * where a tap checks or unchecks a picture instead. The "progress" payload refreshes only the upload state.
 */
public class MetaScenePicsLocalAdapter extends RecyclerView.Adapter<MetaScenePicsLocalAdapter.Holder> {

    /**
     * The very list given by the caller; positions read at click time index into it.
     */
    private final List<PanoramaEarthPicture> list;
    private final OnItemClickListener listener;
    /**
     * The checked pictures in the order they were checked; membership goes by
     * PanoramaEarthPicture's equals and hashCode.
     */
    private final Set<PanoramaEarthPicture> checked = new LinkedHashSet<>();
    private boolean multiselect;

    public MetaScenePicsLocalAdapter(List<PanoramaEarthPicture> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    /**
     * Entering or leaving multiselect always clears the selection and rebinds every item.
     */
    public void enterMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
        checked.clear();
        notifyDataSetChanged();
    }

    public Set<PanoramaEarthPicture> getCheckedPictures() {
        // Returns a copy, so the caller can keep it while the selection changes.
        return new LinkedHashSet<>(checked);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_metascenepicslocal, parent, false));
        // Listeners are set once per holder, and the position is read at click time; NO_POSITION
        // during a pending layout drops the click.
        holder.item.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (multiselect) {
                PanoramaEarthPicture picture = list.get(position);
                // remove returns false when the picture was not checked, so the picture is added;
                // this toggles it.
                if (!checked.remove(picture)) {
                    checked.add(picture);
                }
                // The checkbox is updated directly, without rebinding the item.
                holder.cbCheck.setChecked(checked.contains(picture));
            } else {
                listener.onItemClick(v, position);
            }
        });
        // The long press is always consumed, and in multiselect it does nothing else.
        holder.item.setOnLongClickListener(v -> {
            if (!multiselect) {
                listener.onEnterMultiselectMode();
            }
            return true;
        });
        // Preview and delete taps go to onItemClick with their own view, so the listener tells
        // them apart by the view.
        View.OnClickListener forward = v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        };
        holder.tvPreview.setOnClickListener(forward);
        holder.ivDelete.setOnClickListener(forward);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PanoramaEarthPicture picture = list.get(position);
        GlideUtils.loadImageView(holder.itemView.getContext(), picture.getPath(), holder.ivImage);
        // The label is the picture's index and its scene kind: "Skyscape" gets one label, and
        // every other type gets the other.
        holder.tvInfo.setText(String.format(Locale.CHINA, "%d %s", picture.index, "Skyscape".equals(picture.getSceneType()) ? "空中" : "地面"));
        holder.ivDelete.setVisibility(multiselect ? View.GONE : View.VISIBLE);
        holder.cbCheck.setVisibility(multiselect ? View.VISIBLE : View.GONE);
        holder.cbCheck.setChecked(checked.contains(picture));
        bindProgress(holder, picture);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position, @NonNull List<Object> payloads) {
        // A "progress" payload refreshes only the upload text; any other payload causes a full
        // bind.
        if (payloads.contains("progress")) {
            bindProgress(holder, list.get(position));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    private void bindProgress(Holder holder, PanoramaEarthPicture picture) {
        // Checked in order: uploaded wins, then negative progress means failed, then positive
        // progress is shown as a percentage (42 gives "上传中 42%", since %% prints a literal %), and
        // zero means not uploaded.
        if (picture.getUploaded()) {
            holder.tvProgress.setText("已上传");
        } else if (picture.progress < 0) {
            holder.tvProgress.setText("上传失败");
        } else if (picture.progress > 0) {
            holder.tvProgress.setText(String.format(Locale.CHINA, "上传中 %d%%", picture.progress));
        } else {
            holder.tvProgress.setText("未上传");
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View item;
        final ImageView ivImage;
        final TextView tvInfo;
        final TextView tvProgress;
        final TextView tvPreview;
        final View ivDelete;
        final CheckBox cbCheck;

        Holder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            ivImage = view.findViewById(R.id.iv_image);
            tvInfo = view.findViewById(R.id.tv_info);
            tvProgress = view.findViewById(R.id.tv_progress);
            tvPreview = view.findViewById(R.id.tv_preview);
            ivDelete = view.findViewById(R.id.iv_delete);
            cbCheck = view.findViewById(R.id.cb_check);
        }
    }

    public interface OnItemClickListener {

        /** view: the item itself, tv_preview or iv_delete. */
        void onItemClick(View view, int position);

        void onEnterMultiselectMode();
    }
}
