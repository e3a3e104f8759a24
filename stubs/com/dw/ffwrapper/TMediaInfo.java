// Stands in for the maker's native media library (ffwrapper): no media is probed, so every file is unsupported.
package com.dw.ffwrapper;

import android.content.Context;
import android.net.Uri;

/**
 * Facts about a media file as the native probe would give them.
 */
public class TMediaInfo {
    /** Length in milliseconds and picture size; 0 as nothing is probed. */
    public long mDuration;
    public int mVideoWidth;
    public int mVideoHeight;

    public static TMediaInfo getMediaInfo(String path) {
        return new TMediaInfo();
    }

    public static TMediaInfo getMediaInfo(Context context, Uri uri) {
        return new TMediaInfo();
    }

    public boolean isSupport() {
        return false;
    }
}
