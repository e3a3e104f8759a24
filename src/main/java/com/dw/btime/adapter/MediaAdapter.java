/*
 * Feeds a RecyclerView one page per BaseItem and chooses a layout and holder from the item's
 * itemType. onCreateViewHolder picks the video, audio or photo holder, and onBindViewHolder passes
 * the item to the holder.
 */
package com.dw.btime.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dw.btime.base_library.base.BaseItem;
import com.dw.btime.dto.TvLargeViewItem;
import com.dw.btime.holder.LargeViewAudioHolder;
import com.dw.btime.holder.LargeViewPhotoHolder;
import com.dw.btime.holder.LargeViewVideoHolder;
import com.dw.btime.tv.R;

import java.util.List;

/**
 * The pages of the large view, one per photo, video or audio item.
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<BaseItem> mItems;
    private final LayoutInflater mInflater;

    public MediaAdapter(List<BaseItem> items, RecyclerView recyclerView) {
        // The list is kept by reference, so any change to it must be followed by the usual notify
        // calls before the view shows it.
        mItems = items;
        mInflater = LayoutInflater.from(recyclerView.getContext());
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TYPE_VIDEO and TYPE_AUDIO get their own layouts; every other itemType value falls
        // through to the photo layout.
        if (viewType == TvLargeViewItem.TYPE_VIDEO) {
            View view = mInflater.inflate(R.layout.item_large_view_video, parent, false);
            return new LargeViewVideoHolder(view);
        } else if (viewType == TvLargeViewItem.TYPE_AUDIO) {
            View view = mInflater.inflate(R.layout.item_large_view_audio, parent, false);
            return new LargeViewAudioHolder(view);
        }
        View view = mInflater.inflate(R.layout.item_large_view_photo, parent, false);
        return new LargeViewPhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseItem item = mItems.get(position);
        // The item is cast to TvLargeViewItem for photo and video holders, so items shown by those
        // holders must be of that class or a ClassCastException is thrown.
        if (holder instanceof LargeViewPhotoHolder) {
            ((LargeViewPhotoHolder) holder).setInfo((TvLargeViewItem) item);
        } else if (holder instanceof LargeViewVideoHolder) {
            ((LargeViewVideoHolder) holder).setInfo((TvLargeViewItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
