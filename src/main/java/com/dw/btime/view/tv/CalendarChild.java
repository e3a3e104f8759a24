/*
 * Shows one month of the calendar in a row inflated from tv_calendar_child. setChildInfo writes a
 * month name into monthText and the photo, video and audio counts into countText. Both text views
 * are injected by AndroidAnnotations, so setChildInfo can be called only once they are bound.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A month row of the timeline's calendar: the month and how many photos, videos and audio posts
 * it holds.
 */
@EViewGroup(R.layout.tv_calendar_child)
public class CalendarChild extends LinearLayout {

    /**
     * Plain holder of a month number and its three post counts, passed to setChildInfo.
     */
    public static class ChildInfo {
        public int month;
        public int photoCnt;
        public int videoCnt;
        public int audioCnt;

        public ChildInfo(int month, int photoCnt, int videoCnt, int audioCnt) {
            this.month = month;
            this.photoCnt = photoCnt;
            this.videoCnt = videoCnt;
            this.audioCnt = audioCnt;
        }
    }

    @ViewById
    public TextView monthText;
    @ViewById
    public TextView countText;

    public CalendarChild(Context context) {
        super(context);
    }

    public CalendarChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Months run from 1 to 12. */
    public void setChildInfo(ChildInfo info) {
        String[] months = getResources().getStringArray(R.array.tv_month_names);
        // Month 3 reads names[2], since the names start at month 1; a month outside 1 to the
        // number of names shows as the plain number.
        monthText.setText(info.month >= 1 && info.month <= months.length ? months[info.month - 1]
                : String.valueOf(info.month));
        // The three counts fill the format string in the order photo, video, audio.
        countText.setText(getResources().getString(R.string.tv_calendar_month_counts,
                info.photoCnt, info.videoCnt, info.audioCnt));
    }
}
