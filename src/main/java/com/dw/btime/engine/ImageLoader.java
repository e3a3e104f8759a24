package com.dw.btime.engine;

import android.content.Context;

/**
 * Loads the app's images.
 */
public class ImageLoader {
    private final Context mContext;
    private int mMaxCacheSize;

    public ImageLoader(Context context) {
        mContext = context;
    }

    /** Bounds the in-memory cache by the screen width the images are shown at. */
    public void setMaxCacheSize(int screenWidth) {
        mMaxCacheSize = screenWidth * screenWidth * 4;
    }
}
