/*
 * Shows one year of the calendar in a row inflated from tv_calendar_group. setGroupInfo writes the
 * year and the post count. setGroupIndicator swaps the indicator image, which the caller chooses
 * to show whether the year is open. The views are injected by AndroidAnnotations and must be bound
 * before either method is called.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A year row of the timeline's calendar: the year, its number of posts and whether it is open.
 */
@EViewGroup(R.layout.tv_calendar_group)
public class CalendarGroup extends LinearLayout {

    /**
     * Plain holder of a year and its post count, passed to setGroupInfo.
     */
    public static class GroupInfo {
        public int year;
        public int count;

        public GroupInfo(int year, int count) {
            this.year = year;
            this.count = count;
        }
    }

    @ViewById
    public ImageView indicator;
    @ViewById
    public TextView yearText;
    @ViewById
    public TextView countText;

    public CalendarGroup(Context context) {
        super(context);
    }

    public CalendarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The caller passes the drawable resource for the year's current state.
     */
    public void setGroupIndicator(int resId) {
        indicator.setImageResource(resId);
    }

    public void setGroupInfo(GroupInfo info) {
        yearText.setText(String.valueOf(info.year));
        // The year is shown as a plain number, while the count goes through a format string.
        countText.setText(getResources().getString(R.string.tv_calendar_year_count, info.count));
    }
}
