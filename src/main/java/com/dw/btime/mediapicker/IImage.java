package com.dw.btime.mediapicker;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A photo or video of the device's media store.
 */
public interface IImage {
    Uri fullSizeImageUri();

    String getDataPath();

    String getMimeType();

    /** When it was taken, in ms. */
    long getDateTaken();

    /** 0, 90, 180 or 270. */
    int getDegreesRotated();

    int getWidth();

    int getHeight();

    /** The size miniThumbBitmap aims at. */
    void setExpectWidth(int width);

    void setExpectHeight(int height);

    /** A small upright bitmap of it, or null. */
    Bitmap miniThumbBitmap();
}
