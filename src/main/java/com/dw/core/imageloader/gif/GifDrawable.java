package com.dw.core.imageloader.gif;

import android.graphics.drawable.BitmapDrawable;

/**
 * A GIF shown as a still picture; start only records that it was asked to play.
 */
public class GifDrawable extends BitmapDrawable {
    private boolean started;

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }
}
