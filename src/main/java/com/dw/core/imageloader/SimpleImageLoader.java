package com.dw.core.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dw.btime.engine.ImageCacheMgr;
import com.dw.core.imageloader.engine.LoadEngine;
import com.dw.core.imageloader.request.RequestManager;

/**
 * Entry point of the image loader: a RequestManager for a component. The first component seen
 * gives the application context and sizes the memory cache by its screen width.
 */
public class SimpleImageLoader {
    private static volatile Context applicationContext;

    public static RequestManager with(Activity activity) {
        if (activity != null) {
            attach(activity);
        }
        return LoadEngine.getInstance().with(activity);
    }

    public static RequestManager with(Fragment fragment) {
        if (fragment != null && fragment.getContext() != null) {
            attach(fragment.getContext());
        }
        return LoadEngine.getInstance().with(fragment);
    }

    public static RequestManager with(View view) {
        if (view != null) {
            attach(view.getContext());
        }
        return LoadEngine.getInstance().with(view);
    }

    /** Null until a component with a context has been seen. */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    private static void attach(Context context) {
        if (applicationContext == null) {
            synchronized (SimpleImageLoader.class) {
                if (applicationContext == null) {
                    applicationContext = context.getApplicationContext();
                    ImageCacheMgr.getInstance().setMaxCacheSize(context.getResources().getDisplayMetrics().widthPixels);
                }
            }
        }
    }
}
