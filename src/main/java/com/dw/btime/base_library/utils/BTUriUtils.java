package com.dw.btime.base_library.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dw.core.utils.UriUtils;

/**
 * Uri helpers of the app.
 */
public class BTUriUtils {

    /** True for a content, file or resource uri, and for a bare path. */
    public static boolean isLocal(Uri uri) {
        if (uri == null) {
            return false;
        }
        return UriUtils.isLocalUri(uri) || TextUtils.isEmpty(uri.getScheme());
    }

    /**
     * {width, height} from an address's "width" and "height" query parameters; null when it has
     * no such pair.
     */
    public static int[] parseWidthAndHeight(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String width = uri.getQueryParameter("width");
            String height = uri.getQueryParameter("height");
            if (width == null || height == null) {
                return null;
            }
            return new int[]{Integer.parseInt(width), Integer.parseInt(height)};
        } catch (Exception e) {
            return null;
        }
    }
}
