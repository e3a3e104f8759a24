package com.dw.btime.mediapicker.unnamed;

import com.dw.btime.mediapicker.RotateBitmap;

/**
 * What the large view's loader asks of its view, for the image at pos + offset.
 */
public interface ImageLoadCallback {
    /** A new load starts. */
    void reset();

    boolean isLoadNeeded(int pos, int offset);

    boolean isReady(int pos, int offset);

    /** The longest side to decode to. */
    int maxSize(int pos, int offset);

    /** The offsets from pos to load, in order. */
    int[] offsets();

    /** On the main thread; viewWidth and viewHeight are the decoded upright size. */
    void onLoaded(int pos, int offset, RotateBitmap bitmap, boolean loaded, int viewWidth, int viewHeight);
}
