/*
 * Tracks whether the app is showing dark mode and applies AppCompat night-mode changes.
 * switchDarkMode sets the AppCompat default and refreshes the static currentDarkMode flag;
 * checkDarkConfiguration compares a new Configuration against that flag, and recreateAllActivity
 * rebuilds the open activities so they pick up the new theme. getDarkModeStatus lets an explicit
 * app setting override the system UI mode.
 */
package com.dw.btime.base_library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.dw.btime.base_library.base.life.LifeApplication;
import com.dw.btime.base_library.mgr.ActivityStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DarkCompat {
    public static final String DARK_MODE_SWITCH = "DARK_MODE_SWITCH";
    public static final String DARK_MODE_OPEN_STATUS = "DARK_MODE_OPEN_STATUS";

    /**
     * Cached result, changed only by setCurrentDarkMode; callers compare against it to detect a
     * change.
     */
    public static boolean currentDarkMode;

    public static void setCurrentDarkMode(boolean darkModeNow) {
        DarkCompat.currentDarkMode = darkModeNow;
    }

    public static boolean isCurrentDarkMode() {
        return currentDarkMode;
    }

    /**
     * 切换模式
     */
    public static void switchDarkMode(int mode) {
        // Any other mode value is ignored: neither AppCompat nor the cached flag changes.
        if (mode == AppCompatDelegate.MODE_NIGHT_NO || mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            AppCompatDelegate.setDefaultNightMode(mode);
            if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                // With follow-system, the flag comes from the application's current configuration.
                setCurrentDarkMode(getDarkModeStatus(LifeApplication.instance));
            } else if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
                setCurrentDarkMode(true);
            } else {
                setCurrentDarkMode(false);
            }
        }
    }

    public static boolean getDarkModeStatus(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return getDarkModeStatus(configuration);
    }

    public static boolean getDarkModeStatus(Configuration configuration) {
        if (configuration == null) {
            return false;
        }
        // An explicit YES or NO app setting wins over the configuration; only other modes read the
        // system night bit from uiMode.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean checkDarkConfiguration(@NonNull Configuration newConfig) {
        boolean isDark = getDarkModeStatus(newConfig);
        // Returns true only when the dark state actually flips, and updates the cache at the same
        // time, so the same configuration checked twice returns true once.
        if (isCurrentDarkMode() != isDark) {
            setCurrentDarkMode(isDark);
            return true;
        }
        return false;
    }

    /**
     * Returns light as given in light mode and inverted in dark mode. Example: light=true in dark
     * gives false.
     */
    public static boolean checkDarkMode(Activity activity, boolean light) {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES || (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && DarkCompat.getDarkModeStatus(activity))) {
            return !light;
        } else {
            return light;
        }
    }

    public static void recreateAllActivity() {
        ArrayList<WeakReference<Activity>> allActivity = ActivityStack.getAllActivity();
        if (allActivity != null && !allActivity.isEmpty()) {
            // Walks the stack from its last entry back to the first, skipping cleared references
            // and activities that are finishing or destroyed.
            for (int i = allActivity.size() - 1; i >= 0; i--) {
                WeakReference<Activity> activityWeakReference = allActivity.get(i);
                if (activityWeakReference != null && activityWeakReference.get() != null
                        && !activityWeakReference.get().isFinishing()
                        && !activityWeakReference.get().isDestroyed()) {
                    activityWeakReference.get().recreate();
                }
            }
        }
    }
}
