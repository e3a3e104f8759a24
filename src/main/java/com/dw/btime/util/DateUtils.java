package com.dw.btime.util;

import android.content.Context;
import android.icu.util.ChineseCalendar;

import com.dw.btime.tv.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Dates of the baby diary: the Chinese (lunar) calendar and the festivals the timeline names.
 */
public class DateUtils {
    /** Solar festivals as month * 100 + day, with their names. */
    private static final int[][] SOLAR_FESTIVALS = {
            {101, R.string.tv_festival_new_year},
            {214, R.string.tv_festival_valentine},
            {308, R.string.tv_festival_women},
            {501, R.string.tv_festival_labour},
            {601, R.string.tv_festival_children},
            {1001, R.string.tv_festival_national},
            {1225, R.string.tv_festival_christmas},
    };
    /** Lunar festivals as lunar month * 100 + lunar day, with their names. */
    private static final int[][] LUNAR_FESTIVALS = {
            {101, R.string.tv_festival_spring},
            {115, R.string.tv_festival_lantern},
            {505, R.string.tv_festival_dragon_boat},
            {707, R.string.tv_festival_qixi},
            {815, R.string.tv_festival_mid_autumn},
            {909, R.string.tv_festival_double_ninth},
            {1208, R.string.tv_festival_laba},
    };

    public static Calendar calendarInstance() {
        return Calendar.getInstance();
    }

    /**
     * The lunar date of a solar one (month 1-12) as {year, month, day, leap}, the month from 1, a
     * leap month numbered like the month it repeats and leap 1 for it, else 0; null when it can't
     * be worked out.
     */
    public static long[] calLunarDate(int year, int month, int day) {
        try {
            ChineseCalendar chinese = new ChineseCalendar();
            chinese.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
            // The Chinese era count starts in 2637 BC, so this gives the solar year the lunar year
            // mostly lies in.
            long lunarYear = chinese.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
            return new long[]{lunarYear, chinese.get(ChineseCalendar.MONTH) + 1,
                    chinese.get(ChineseCalendar.DAY_OF_MONTH), chinese.get(ChineseCalendar.IS_LEAP_MONTH)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getSolarFestival(Context context, int year, int month, int day) {
        return find(context, SOLAR_FESTIVALS, month * 100 + day);
    }

    /** The festival of a lunar date from calLunarDate, or null. */
    public static String getLunarFestival(Context context, long[] lunar) {
        if (lunar.length > 3 && lunar[3] != 0) {
            return null;
        }
        return find(context, LUNAR_FESTIVALS, (int) (lunar[1] * 100 + lunar[2]));
    }

    /** Qingming, the solar term on April 4, 5 or 6; null on other days. */
    public static String getLunarSpecialDate(Context context, int year, int month, int day) {
        if (month != 4 || year < 1901 || year > 2100) {
            return null;
        }
        // The usual approximation of the term's day: [Y * 0.2422 + C] - [Y / 4], Y the year's last
        // two digits, C 4.81 in 2001-2100 and 5.59 in 1901-2000.
        int y = year % 100;
        double c = year > 2000 ? 4.81 : 5.59;
        int qingming = (int) (y * 0.2422 + c) - y / 4;
        return day == qingming ? context.getString(R.string.tv_festival_qingming) : null;
    }

    /** The name of New Year's Eve, the last day of the lunar year. */
    public static String getChuxi(Context context) {
        return context.getString(R.string.tv_festival_chuxi);
    }

    /** Father's Day: the third Sunday of June. */
    public static boolean isFatherDay(Calendar calendar) {
        return calendar.get(Calendar.MONTH) == Calendar.JUNE
                && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                && (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7 == 2;
    }

    /** Mother's Day: the second Sunday of May. */
    public static boolean isMotherDay(Calendar calendar) {
        return calendar.get(Calendar.MONTH) == Calendar.MAY
                && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                && (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7 == 1;
    }

    /** A lunar month (1-12) as the baby profile writes it, before getLunarDay. */
    public static String getLunarMonth(Context context, int month) {
        return context.getString(R.string.str_lunar_month, month);
    }

    /** A lunar day (1-30), after getLunarMonth. */
    public static String getLunarDay(Context context, int day) {
        return context.getString(R.string.str_lunar_day, day);
    }

    private static String find(Context context, int[][] table, int key) {
        for (int[] entry : table) {
            if (entry[0] == key) {
                return context.getString(entry[1]);
            }
        }
        return null;
    }
}
