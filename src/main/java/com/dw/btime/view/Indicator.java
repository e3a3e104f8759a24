/*
 * Row of page dots: setPageCount fills a child container with one ImageView per page, and
 * setCurrentPage swaps the focused and unfocused images so that only the current dot is focused.
 * The container is looked up in onFinishInflate, so the view must come from XML holding a
 * page_indicator child. setPageCount must run before any setCurrentPage, which reads that many
 * children.
 */
package com.dw.btime.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dw.btime.tv.R;
import com.dw.btime.base_library.utils.BTLog;

public class Indicator extends LinearLayout {
    private ViewGroup container;
    private int pageCount = 0;
    private int focusedResId = R.drawable.indicator_dot_focused;
    private int unfocusedResId = R.drawable.indicator_dot_unfocused;
    private int currentPage = 0;

    public Indicator(Context context) {
        super(context);

    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount, int focusedResId, int unfocusedResId,
                             int indicatorIconMargin) {

        this.pageCount = pageCount;
        this.currentPage = 0;
        this.focusedResId = focusedResId;
        this.unfocusedResId = unfocusedResId;
        // The first dot uses these params with no margin, and each later dot gets its own params
        // with a left margin. Gaps therefore fall only between dots: three dots with a margin of 8
        // have two gaps, 16 in all.
        LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Old dots are cleared so that repeated calls don't stack them.
        if (container != null) {
            container.removeAllViews();
        }

        for (int i = 0; i < this.pageCount; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (i == 0) {
                imageView.setImageResource(focusedResId);
                container.addView(imageView, lps);
            } else {
                imageView.setImageResource(unfocusedResId);
                lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lps.leftMargin = indicatorIconMargin;
                container.addView(imageView, lps);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If the lookup fails, the error is logged and container stays null.
        try {
            container = (ViewGroup) findViewById(R.id.page_indicator);
        } catch (Resources.NotFoundException e) {
            BTLog.e("btime", "Can't find necessary layout elements for Indicator");
        }
    }

    /**
     * Repaints with the given images only. Neither they nor the current page are stored, so a
     * later setFocusResId brings back the stored images.
     */
    public void setCurrentPage(int currentPage, int focusedResId, int unfocusedResId) {
        for (int i = 0; i < pageCount; i++) {
            ImageView imageView = (ImageView) container.getChildAt(i);
            if (i == currentPage) {
                imageView.setImageResource(focusedResId);
            } else {
                imageView.setImageResource(unfocusedResId);
            }
        }
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        for (int i = 0; i < pageCount; i++) {
            ImageView imageView = (ImageView) container.getChildAt(i);
            if (i == currentPage) {
                imageView.setImageResource(focusedResId);
            } else {
                imageView.setImageResource(unfocusedResId);
            }
        }
    }

    /**
     * Stores the new images and repaints the stored current page with them.
     */
    public void setFocusResId(int focusedResId, int unfocusedResId) {
        this.focusedResId = focusedResId;
        this.unfocusedResId = unfocusedResId;
        setCurrentPage(currentPage);
    }

}
