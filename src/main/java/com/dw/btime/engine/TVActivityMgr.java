package com.dw.btime.engine;

import android.content.Context;

import com.bravero.webser.activity.api.Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The engine's ActivityMgr with the TV timeline's state: the year and month tree of the calendar,
 * the activities the timeline shows, and the month it is at. The timeline and the large view read
 * and write these fields.
 */
public class TVActivityMgr extends ActivityMgr {
    /** Years in the order the statistics gave them, each with its months that hold media. */
    public List<YearData> mYearDatas;
    /** The activities the timeline shows, newest first, index-aligned with its items. */
    public List<Activity> mActList;
    public int mCurYear;
    public int mCurMonth;
    /** The month that the next older page is asked from; 0 and 0 mean the whole timeline. */
    public int mYearToFindMoreData;
    public int mMonthToFindMoreData;
    /** A full page of older activities came back, so the same month may hold more. */
    public boolean mHasMoreActi;
    /** A full page of newer activities came back, so the same month may hold more. */
    public boolean mHasLastMoreActi;
    /** The index of the activity last opened from the timeline. */
    public int actiPosition;

    public static class YearData {
        public int year;
        public List<MonthData> monthList;
        /** The year's total from a year entry; 0 when there was none. */
        public int count;
        public boolean expanded;
    }

    public static class MonthData {
        public int month;
        public int cnt;
        public int photoCnt;
        public int videoCnt;
        public int audioCnt;
    }

    public TVActivityMgr(Context context) {
        super(context);
    }

    /** The engine's activity manager, which the engine creates as a TVActivityMgr. */
    public static TVActivityMgr getInstance(Context context) {
        return (TVActivityMgr) BTEngine.singleton().getActivityMgr();
    }

    /** Starts a timeline afresh: no calendar, no activities, the whole timeline. */
    public void initData() {
        mYearDatas = new ArrayList<YearData>();
        mActList = new ArrayList<Activity>();
        mCurYear = 0;
        mCurMonth = 0;
        mYearToFindMoreData = 0;
        mMonthToFindMoreData = 0;
        mHasMoreActi = false;
        mHasLastMoreActi = false;
        actiPosition = 0;
    }

    /** Newest first; activities without a time go last. */
    public List<Activity> sortActivityList(List<Activity> activities) {
        List<Activity> sorted = new ArrayList<Activity>(activities);
        Collections.sort(sorted, new Comparator<Activity>() {
            @Override
            public int compare(Activity a, Activity b) {
                Date ta = a == null ? null : a.getActiTime();
                Date tb = b == null ? null : b.getActiTime();
                if (ta == null || tb == null) {
                    return ta == null ? (tb == null ? 0 : 1) : -1;
                }
                return tb.compareTo(ta);
            }
        });
        return sorted;
    }

    /** Makes the activity's index in mActList the last opened one, when it is there. */
    public void findCurActiPosition(Activity activity) {
        if (activity == null || mActList == null) {
            return;
        }
        int index = mActList.indexOf(activity);
        if (index >= 0) {
            actiPosition = index;
        }
    }

    /** Makes the month of the chosen item's date the current one. */
    public void getChoosedItemDate(Date date) {
        if (date == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mCurYear = calendar.get(Calendar.YEAR);
        mCurMonth = calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * The nearest month after the given one that holds media, as {year, month}; {0, 0} when there
     * is none.
     */
    public int[] findLastMonth(int year, int month) {
        int key = year * 100 + month;
        int best = 0;
        for (int[] ym : months()) {
            int k = ym[0] * 100 + ym[1];
            if (k > key && (best == 0 || k < best)) {
                best = k;
            }
        }
        return new int[]{best / 100, best % 100};
    }

    /**
     * The nearest month before the given one that holds media, as {year, month}; {0, 0} when there
     * is none.
     */
    public int[] findNextMonth(int year, int month) {
        int key = year * 100 + month;
        int best = 0;
        for (int[] ym : months()) {
            int k = ym[0] * 100 + ym[1];
            if (k < key && k > best) {
                best = k;
            }
        }
        return new int[]{best / 100, best % 100};
    }

    private List<int[]> months() {
        List<int[]> list = new ArrayList<int[]>();
        if (mYearDatas != null) {
            for (YearData yearData : mYearDatas) {
                if (yearData != null && yearData.monthList != null) {
                    for (MonthData monthData : yearData.monthList) {
                        if (monthData != null && monthData.month > 0) {
                            list.add(new int[]{yearData.year, monthData.month});
                        }
                    }
                }
            }
        }
        return list;
    }
}
