package com.dw.core.utils;

import android.os.Build;

/**
 * Device maker and system checks.
 */
public class DeviceInfoUtils {

    /** A Xiaomi device on Android 9 (API 28). */
    public static boolean isXiaomiSdk9() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }
}
