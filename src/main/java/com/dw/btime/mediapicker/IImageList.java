package com.dw.btime.mediapicker;

import android.net.Uri;

import java.util.HashMap;

/**
 * The photos or videos of one folder of the media store, in the list's order.
 */
public interface IImageList {
    /** Reads the list; before that it is empty. */
    void openCursor();

    void close();

    int getCount();

    /** Null outside 0..getCount()-1. */
    IImage getImageAt(int index);

    IImage getImageForUri(Uri uri);

    /** -1 when the image is not in the list. */
    int getImageIndex(IImage image);

    /** The folders (bucket id to folder name) the list's media are in. */
    HashMap<String, String> getBucketIds();
}
