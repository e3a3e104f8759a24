package com.dw.core.utils.download;

/**
 * Global observer of every download; the token returned by onStart comes back to onError and
 * onResult of the same download.
 */
public interface OnDownloadActionListener {
    Object onStart(String host, String method);

    void onError(Object token, String host, String msg);

    void onResult(Object token, long length, String host, int statusCode, int responseCode);
}
