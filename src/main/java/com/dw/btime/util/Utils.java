package com.dw.btime.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.dw.btime.tv.CommonUI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared helpers of the app.
 */
public class Utils {
    private static final String TAG = "Utils";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Logs the identifiers this device can be told apart by. */
    public static void printPlausibleUUIDs(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "android_id=" + androidId + " serial=" + android.os.Build.SERIAL);
    }

    /** The given day at the given hour, minute, second and millisecond. */
    public static long getCustomTimeInMillis(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    public static boolean networkIsAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The address a url finally answers from, or null when it can't be reached. */
    public static String getRedirectUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(true);
            conn.getResponseCode();
            String result = conn.getURL().toString();
            conn.disconnect();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** Queues a download into the public download folder; -1 when it can't be queued. */
    public static long downloadFile(Context context, String url, String title) {
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(title);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).getLastPathSegment());
            return dm.enqueue(request);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Tells the app whether the gesture password is to be asked when it comes back. */
    public static void sendGestureBroadcast(Context context, boolean needShow) {
        context.sendBroadcast(new Intent(needShow ? CommonUI.ACTION_NEED_SHOW_GESTUREPWD
                : CommonUI.ACTION_NOT_NEED_SHOW_GESTUREPWD));
    }

    /** Tells the app whether the ad screen may show when it comes back. */
    public static void sendAdScreenBroadcast(Context context, boolean canLaunch) {
        Intent intent = new Intent(CommonUI.ACTION_AD_SCREEN_LAUNCH_INTENT);
        intent.putExtra("can_launch", canLaunch);
        context.sendBroadcast(intent);
    }

    /**
     * First millisecond of the month (month 1-12) or, for month 0, of the year; null for year 0,
     * which stands for the whole timeline.
     */
    public static Long getMonthStartTime(int year, int month) {
        if (year <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month > 0 ? month - 1 : Calendar.JANUARY, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the month (month 1-12) or, for month 0, of the year; null for year 0.
     */
    public static Long getMonthEndTime(int year, int month) {
        if (year <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month > 0 ? month - 1 : Calendar.JANUARY, 1);
        calendar.add(month > 0 ? Calendar.MONTH : Calendar.YEAR, 1);
        return calendar.getTimeInMillis() - 1;
    }
}
