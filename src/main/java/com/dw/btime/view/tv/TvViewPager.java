package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the TV screens, declared by class in their layouts.
 */
public class TvViewPager extends ViewPager {

    public TvViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
