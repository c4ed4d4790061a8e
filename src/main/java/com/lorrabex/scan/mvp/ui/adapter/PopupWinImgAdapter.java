/*
 * Shows each popup option as its image in a list owned by the caller. The image comes from the
 * option's stored resource id, and a tap reports the row's current position to the listener.
 */
package com.lorrabex.scan.mvp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp.model.entity.PopupWindowAdapterData;

import java.util.List;

/**
 * The images of a popup's options; a click reports the option's position.
 */
public class PopupWinImgAdapter extends RecyclerView.Adapter<PopupWinImgAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Used to inflate the rows instead of the parent's context.
     */
    private final Context mContext;
    private final List<PopupWindowAdapterData> mDatas;
    private final OnItemClickListener mListener;

    public PopupWinImgAdapter(Context context, List<PopupWindowAdapterData> datas, OnItemClickListener listener) {
        mContext = context;
        mDatas = datas;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_popup_win_img, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The id is stored as a decimal string; a non-numeric value makes parseInt throw.
        holder.ivImage.setImageResource(Integer.parseInt(mDatas.get(position).imgDrawableId));
        // The position is read at click time and can be -1 (NO_POSITION).
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;

        ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
        }
    }
}
