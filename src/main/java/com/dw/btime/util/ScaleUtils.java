package com.dw.btime.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes laid out for a design screen to the screen the app runs on.
 */
public class ScaleUtils {
    private static float sScale = 1.0f;

    /** Keeps the ratio of this screen to the design screen (designWidth x designHeight). */
    public static void scaleInit(Context context, int designWidth, int designHeight, int designDpi) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = Math.max(dm.widthPixels, dm.heightPixels);
        int height = Math.min(dm.widthPixels, dm.heightPixels);
        sScale = Math.min((float) width / designWidth, (float) height / designHeight);
    }

    public static int scale(int size) {
        return Math.round(size * sScale);
    }
}
