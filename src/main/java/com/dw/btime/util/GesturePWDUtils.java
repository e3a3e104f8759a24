package com.dw.btime.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.view.LockPatternView;

import java.util.List;

/**
 * The gesture password and its state, kept in the app's preferences. A pattern is stored as the
 * indexes (row * 3 + column) of its cells in drawing order.
 */
public class GesturePWDUtils {
    private static final String PREFS = "gesture_pwd";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_OPEN = "open";
    private static final String KEY_UNLOCK_SHOW = "unlock_show";
    private static final String KEY_UNLOCK_STATE = "unlock_state";
    private static final String KEY_TRY_COUNT = "try_count";

    private static SharedPreferences prefs() {
        return BTEngine.singleton().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "" for an empty pattern. */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (LockPatternView.Cell cell : pattern) {
                sb.append(cell.getRow() * 3 + cell.getColumn());
            }
        }
        return sb.toString();
    }

    public static String getGesturePWD() {
        return prefs().getString(KEY_PWD, null);
    }

    public static void setGesturePWD(String pwd) {
        prefs().edit().putString(KEY_PWD, pwd).apply();
    }

    public static boolean isGesturePWDOpen() {
        return prefs().getBoolean(KEY_OPEN, false);
    }

    public static void setGesturePWDOpen(boolean open) {
        prefs().edit().putBoolean(KEY_OPEN, open).apply();
    }

    /** Whether the unlock screen is up (or about to be). */
    public static void setGesturePWDUnlockShow(boolean show) {
        prefs().edit().putBoolean(KEY_UNLOCK_SHOW, show).apply();
    }

    /** 1: the user forgot the pattern, 2: too many wrong tries. */
    public static int getGesturePWDUnlockState() {
        return prefs().getInt(KEY_UNLOCK_STATE, 0);
    }

    public static void setGesturePWDUnlockState(int state) {
        prefs().edit().putInt(KEY_UNLOCK_STATE, state).apply();
    }

    public static int getGestureUnlockTryCount() {
        return prefs().getInt(KEY_TRY_COUNT, 0);
    }

    public static void setGestureUnlockTryCount(int count) {
        prefs().edit().putInt(KEY_TRY_COUNT, count).apply();
    }

    /** Forgets the pattern and turns the lock off. */
    public static void clearGestureData() {
        prefs().edit().clear().apply();
    }
}
