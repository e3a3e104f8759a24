package com.dw.core.utils;

import android.os.Environment;

/**
 * External storage state and space.
 */
public class StorageUtils {

    public static boolean isSDCardValid() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on external storage. */
    public static long getSDAvailableStore() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
