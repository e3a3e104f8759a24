package com.dw.btime.holder;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.dw.btime.base_library.view.recyclerview.BaseRecyclerHolder;
import com.dw.btime.dto.TvLargeViewItem;
import com.dw.btime.module.qbb_fun.imageloader.ImageLoaderUtil;
import com.dw.btime.tv.R;
import com.dw.btime.view.ZoomImageView;

/**
 * A photo page of the large view, fitted into the screen.
 */
public class LargeViewPhotoHolder extends BaseRecyclerHolder {
    private final ZoomImageView mPhotoView;

    public LargeViewPhotoHolder(View itemView) {
        super(itemView);
        mPhotoView = itemView.findViewById(R.id.iv_photo);
    }

    public void setInfo(TvLargeViewItem item) {
        DisplayMetrics dm = itemView.getResources().getDisplayMetrics();
        item.avatarItem.displayWidth = dm.widthPixels;
        item.avatarItem.displayHeight = dm.heightPixels;
        item.avatarItem.fitType = 1;
        ImageLoaderUtil.loadImage((Activity) itemView.getContext(), item.avatarItem, mPhotoView);
    }

    /** Whether a zoomed photo can still pan in the direction, before the pager turns the page. */
    public boolean canScrollHorizontally(int direction) {
        return mPhotoView.canScrollHorizontally(direction);
    }
}
