package com.dw.core.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Uri helpers.
 */
public class UriUtils {

    /**
     * A file uri for path when that file exists, otherwise uri.
     */
    public static Uri getFileUri(String path, Uri uri) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return uri;
    }

    /**
     * True for content, file and android.resource uris.
     */
    public static boolean isLocalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }
}
