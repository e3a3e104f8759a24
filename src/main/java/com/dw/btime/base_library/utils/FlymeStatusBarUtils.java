package com.dw.btime.base_library.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status-bar icons on Meizu's Flyme, through the flag Flyme adds to
 * WindowManager.LayoutParams. Elsewhere those fields are missing and the calls throw, which is how
 * callers tell a Flyme device.
 */
public class FlymeStatusBarUtils {

    public static void setStatusBarDarkIcon(Activity activity, boolean dark) throws Exception {
        setStatusBarDarkIcon(activity.getWindow(), dark);
    }

    public static void setStatusBarDarkIcon(Window window, boolean dark) throws Exception {
        WindowManager.LayoutParams lp = window.getAttributes();
        Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
        Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
        darkFlag.setAccessible(true);
        meizuFlags.setAccessible(true);
        int bit = darkFlag.getInt(null);
        int flags = meizuFlags.getInt(lp);
        meizuFlags.setInt(lp, dark ? (flags | bit) : (flags & ~bit));
        window.setAttributes(lp);
    }
}
