package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo gallery's pager. A page that can still scroll (a zoomed ZoomImageView) takes the
 * drag first, through canScrollHorizontally, before the pager turns the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
