/*
 * Builds photo slots in code inside a vertical layout and lets callers fill and tap them by
 * position. setPhotoCount must run first: it drops the previous rows and creates one placeholder
 * ImageView per slot in horizontal rows, recording each in thumbs in creation order. setImage
 * fills a slot by that same index, and a tap on a slot passes that index to the listener, so both
 * share one numbering.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dw.btime.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a post: one large, or up to nine in rows of three. Tapping one reports its index.
 */
public class ActiImageView extends LinearLayout {
    public static final int MAX_PHOTOS = 9;
    private static final int COLUMNS = 3;

    public interface OnThumbClickListener {
        void onThumbClick(int n);
    }

    private final List<ImageView> thumbs = new ArrayList<ImageView>();
    private OnThumbClickListener listener;

    public ActiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(OnThumbClickListener listener) {
        this.listener = listener;
    }

    /**
     * Lays out count photo slots in a width: one slot of the whole width and the given height, or
     * square slots three to a row with space between them.
     */
    public void setPhotoCount(int count, int width, int singleHeight, int space) {
        // Counts above nine are cut to nine; zero or a negative count hides the view after the old
        // slots are cleared.
        count = Math.min(count, MAX_PHOTOS);
        removeAllViews();
        thumbs.clear();
        if (count <= 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Three cells and two gaps fill the width, and the remainder is dropped: width 300 and
        // space 6 give (300 - 12) / 3 = 96 pixels per cell.
        int cell = count == 1 ? width : (width - space * (COLUMNS - 1)) / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A new row starts at every third slot, and rows after the first are pushed down
                // by the gap, so four photos make a row of three and a row of one.
                if (i > 0) {
                    rowParams.topMargin = space;
                }
                addView(row, rowParams);
            }
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImageResource(R.drawable.ic_picker_thumb_default);
            LayoutParams params = new LayoutParams(cell, count == 1 ? singleHeight : cell);
            if (i % COLUMNS > 0) {
                params.leftMargin = space;
            }
            // Copied to a final local so that each listener reports its own slot.
            final int index = i;
            thumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onThumbClick(index);
                    }
                }
            });
            row.addView(thumb, params);
            thumbs.add(thumb);
        }
    }

    /** A null bitmap shows the placeholder. */
    public void setImage(Bitmap bitmap, int n) {
        // Indexes outside the current slots, such as any index before setPhotoCount has run, are
        // ignored.
        if (n < 0 || n >= thumbs.size()) {
            return;
        }
        if (bitmap != null) {
            thumbs.get(n).setImageBitmap(bitmap);
        } else {
            thumbs.get(n).setImageResource(R.drawable.ic_picker_thumb_default);
        }
    }
}
