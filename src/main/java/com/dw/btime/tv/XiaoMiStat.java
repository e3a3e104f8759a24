/*
 * Logs page-view start and end events; recordPageStart keeps the page name so the next
 * recordPageEnd can log the same page.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.util.Log;

/**
 * Page-view statistics, written to the log.
 */
public class XiaoMiStat {
    private static final String TAG = "XiaoMiStat";
    /**
     * Holds only the latest started page, so nested starts overwrite it, and an end before any
     * start logs "null".
     */
    private static String sPage;

    public static void recordPageStart(Context context, String page) {
        sPage = page;
        Log.i(TAG, "page start " + page);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "page end " + sPage);
    }
}
