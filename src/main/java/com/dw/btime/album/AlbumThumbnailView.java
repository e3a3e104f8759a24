/*
 * Album list cell that shows a checkable thumbnail plus overlays: an upload-status icon, a
 * selected flag and, for videos, a duration label. Child views are looked up by id once inflation
 * finishes, and each setter then forwards to one of those children, so the view must come from a
 * layout that contains them. Checking is delegated to CheckImageView. The selected state lives
 * only in the flag's visibility, and the two ids are values that callers set and read back.
 */
package com.dw.btime.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

/**
 * A thumbnail item used in album list.
 */
public class AlbumThumbnailView extends RelativeLayout {
    private CheckImageView thumbnailView;
    private ImageView uploadFlagView;
    private ImageView selectedFlagView;
    private TextView titleView;
    private long actId;
    private long itemId;

    public AlbumThumbnailView(Context context) {
        super(context);
    }

    public AlbumThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumThumbnailView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Runs after the XML children exist. Before this the child fields are null, and only the
        // selected-flag and image setters guard against that.
        thumbnailView = (CheckImageView) findViewById(R.id.thumbnail);
        uploadFlagView = (ImageView) findViewById(R.id.upload_flag);
        selectedFlagView = (ImageView) findViewById(R.id.selected_flag);
        titleView = (TextView) findViewById(R.id.title);
        
        // hidden until marked as a video thumbnail
        titleView.setVisibility(View.GONE);
    }
    
    public void setCheckable(boolean checkable) {
        thumbnailView.setCheckable(checkable);
    }
    
    public void setChecked(boolean checked) {
        thumbnailView.setChecked(checked);
    }
    
    public boolean isChecked() {
        return thumbnailView.isChecked();
    }
    
    public void setIsSelected(boolean isSelected) {
        if (selectedFlagView != null) {
            if (isSelected)
                selectedFlagView.setVisibility(View.VISIBLE);
            else
                selectedFlagView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The flag's visibility is the only record of the selected state, so this reflects the last
     * setIsSelected call or the visibility the layout gave the flag.
     */
    public boolean isAlreadySelected() {
        if (selectedFlagView != null) {
            return (selectedFlagView.getVisibility() == View.VISIBLE);
        }
        return false;
    }
    
    public void setOnCheckedChangeListener(CheckImageView.OnCheckedChangeListener listener) {
        thumbnailView.setOnCheckedChangeListener(listener);
    }
    
    public void setActId(long actId) {
        this.actId = actId;
    }
    
    public long getActId() {
        return actId;
    }
    
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
    
    public long getItemId() {
        return itemId;
    }
    
    public void setImageBitmap(Bitmap bitmap) {
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(bitmap);
        }
    }
    
    public void setImageDrawable(Drawable drawable) {
        if (thumbnailView != null) {
            thumbnailView.setImageDrawable(drawable);
        }
    }
    
    /**
     * Only toggles the label. Its text comes separately from setVideoDuration, so a video cell
     * needs both calls.
     */
    public void setIsVideoThumbnail(boolean flag) {
        if (flag) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }
    
    public void setVideoDuration(long duration) {
        // Zero or negative durations clear the label instead of showing 00:00.
        if (duration <= 0) {
            titleView.setText("");
        } else {
            // Converts milliseconds to whole seconds, rounding half up: 1499 ms gives 1999/1000 =
            // 1 s, and 1500 ms gives 2 s, shown as 00:02.
            long second = (duration + 500) / 1000;
            titleView.setText(formatDuration(second));
        }
    }
    
    /**
     * Status 1 or 6 shows the waiting icon, 3 the failed icon and 2 the uploading icon; any value
     * not handled below hides the flag.
     */
    public void setUploadStatus(int uploadStatus) {
        if (uploadStatus == 1
                || uploadStatus == 6) {
            uploadFlagView.setVisibility(View.VISIBLE);
            uploadFlagView.setImageResource(R.drawable.ic_timeline_upload_waiting);
        } else if (uploadStatus == 3) {
            uploadFlagView.setVisibility(View.VISIBLE);
            uploadFlagView.setImageResource(R.drawable.ic_upload_pro_failed);
        } else if (uploadStatus == 2) {
            uploadFlagView.setVisibility(View.VISIBLE);
            uploadFlagView.setImageResource(R.drawable.ic_upload_pro_uploading);
        } else if (uploadStatus == 5) {
            uploadFlagView.setVisibility(View.VISIBLE);
            // Status 5 picks its icon from network availability at the moment of this call. The
            // icon is not updated if connectivity changes later.
            if (Utils.networkIsAvailable(getContext())) {
                uploadFlagView.setImageResource(R.drawable.ic_upload_pro_uploading);
            } else {
                uploadFlagView.setImageResource(R.drawable.ic_timeline_upload_waiting);
            }
        } else {
            uploadFlagView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Formats seconds as mm:ss with two-digit zero padding, without wrapping minutes into hours: 9
     * gives 00:09, 75 gives 01:15 and 3725 gives 62:05.
     */
    private String formatDuration(long second) {
        String str_min = null;
        String str_sec = null;
        
        if (second < 10) {
            str_min = "00";
            str_sec = "0" + second;
        } else if (second >= 10 && second < 60) {
            str_min = "00";
            str_sec = "" + second;
        } else if (second >= 60) {
            long min = second / 60;
            long sec = second % 60;
            if (min < 10) {
                str_min = "0" + min;
            } else {
                str_min = "" + min;
            }
            
            if (sec < 10) {
                str_sec = "0" + sec;
            } else if (sec >= 10 && sec < 60) {
                str_sec = "" + sec;
            }
        }
        return str_min + ":" + str_sec;
    }
}
