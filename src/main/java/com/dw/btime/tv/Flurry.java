/*
 * Writes analytics events to the Android log under a single tag; session start and end lines name
 * the context's class, and an event can carry a map of parameters.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The app's analytics events, written to the log.
 */
public class Flurry {
    private static final String TAG = "Flurry";

    public static void onStartSession(Context context) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        // The map is added through string concatenation, so a null map prints as "null".
        Log.i(TAG, event + " " + params);
    }
}
