package com.dw.player;

import android.util.Log;

/**
 * Log of the player library. Debug, info and warnings are written only while enableLog is set
 * (a player made with debug sets it); errors always.
 */
public class Logger {

    private static final String TAG = "BTPlayer";

    public static boolean enableLog;

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enableLog) {
            Log.i(tag, msg);
        }
    }

    public static void w(String msg) {
        if (enableLog) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
