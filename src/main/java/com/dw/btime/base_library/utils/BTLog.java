/*
 * Thin wrappers that pass tag and message straight to android.util.Log at info, warning and error
 * levels.
 */
package com.dw.btime.base_library.utils;

import android.util.Log;

/**
 * The app's log, written to logcat.
 */
public class BTLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
