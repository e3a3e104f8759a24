package com.dw.btime.base_library.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Small helpers the screens share.
 */
public class DWCommonUtils {

    /** Shows the message in a long toast; an empty one shows nothing. */
    public static void showError(Context context, String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows a string resource in a short toast. */
    public static void showTipInfo(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
