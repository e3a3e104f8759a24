/*
 * Binds one video page of the TV large view. It holds the surface view, texture view and
 * aspect-ratio container that playback can draw into, plus a thumbnail image over them and a play
 * mark. setInfo covers the page with the thumbnail and loads a screen-sized picture made from the
 * file's data. Other code reaches the surfaces through the getters and drives the thumbnail and
 * play mark through setThumbStatus, showPlayBtn and hidePlayBtn.
 */
package com.dw.btime.holder;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.base_library.view.recyclerview.BaseRecyclerHolder;
import com.dw.btime.dto.TvLargeViewItem;
import com.dw.btime.module.qbb_fun.imageloader.DWImageUrlUtil;
import com.dw.btime.module.qbb_fun.imageloader.ImageLoaderUtil;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

/**
 * A video page of the large view: the surfaces the screen's player draws on, the video's
 * picture until the first frame shows, and a play mark.
 */
public class LargeViewVideoHolder extends BaseRecyclerHolder {
    private final AspectRatioFrameLayout mContainer;
    private final SurfaceView mSurfaceView;
    private final TextureView mTextureView;
    private final ImageView mThumbView;
    private final ImageView mPlayView;

    public LargeViewVideoHolder(View itemView) {
        super(itemView);
        mContainer = itemView.findViewById(R.id.video_container);
        mSurfaceView = itemView.findViewById(R.id.surface_view);
        mTextureView = itemView.findViewById(R.id.texture_view);
        mThumbView = itemView.findViewById(R.id.iv_thumb);
        mPlayView = itemView.findViewById(R.id.iv_play);
    }

    /** Shows the video's picture, at the screen's size, in the thumbnail form of the file. */
    public void setInfo(TvLargeViewItem item) {
        // Shows the thumbnail at once, with no fade, so a reused holder starts covered rather than
        // showing whatever was last on its surfaces.
        setThumbStatus(true, false);
        FileItem fileItem = item.avatarItem;
        // File data may arrive only as JSON; it is parsed once and kept on the item, so later
        // binds skip the parse.
        if (fileItem.fileData == null && !TextUtils.isEmpty(fileItem.gsonData)) {
            fileItem.fileData = GsonUtil.createGson().fromJson(fileItem.gsonData, FileData.class);
        }
        // Also stops when parsing gave null or the data is of another type; the thumbnail view
        // then keeps the image it already had.
        if (!(fileItem.fileData instanceof FileData)) {
            return;
        }
        DisplayMetrics dm = itemView.getResources().getDisplayMetrics();
        // Asks for a URL fitted to the full screen size in pixels; only the first entry of the
        // returned array is used.
        String[] urls = DWImageUrlUtil.getFitinImageUrl((FileData) fileItem.fileData,
                dm.widthPixels, dm.heightPixels, true);
        if (urls == null) {
            return;
        }
        // A fresh FileItem with the same type and index but only the fitted URL, so the loader
        // works from that URL.
        FileItem thumb = new FileItem(fileItem.itemType, fileItem.index);
        thumb.url = urls[0];
        ImageLoaderUtil.loadImage((Activity) itemView.getContext(), thumb, mThumbView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    public AspectRatioFrameLayout getContainer() {
        return mContainer;
    }

    public void showPlayBtn() {
        mPlayView.setVisibility(View.VISIBLE);
    }

    public void hidePlayBtn() {
        mPlayView.setVisibility(View.GONE);
    }

    /** Shows or hides the picture over the surfaces; hiding may fade it out. */
    public void setThumbStatus(boolean show, boolean anim) {
        // Cancels a fade that is still running, so a new show or hide takes effect at once.
        mThumbView.clearAnimation();
        if (show) {
            mThumbView.setVisibility(View.VISIBLE);
        } else if (mThumbView.getVisibility() == View.VISIBLE) {
            if (anim) {
                // A 200 ms fade from full to no opacity, started just before the view is set GONE.
                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                fade.setDuration(200);
                mThumbView.startAnimation(fade);
            }
            mThumbView.setVisibility(View.GONE);
        }
    }
}
