/*
 * A broadcast receiver subclass whose onReceive returns without reading the given context or
 * intent.
 */
package com.dw.btime.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GetuiPushMessageReceiver extends BroadcastReceiver {
    public static final String TAG = "GetuiPushMessageReceiver";

    /**
     * BroadcastReceiver负责接收Intent广播
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
    }

}
