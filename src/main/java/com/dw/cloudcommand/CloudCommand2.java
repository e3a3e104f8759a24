package com.dw.cloudcommand;

import android.content.Context;

/**
 * Holds the application context the HTTP clients are built with.
 */
public class CloudCommand2 {
    public static Context mContext;
}
