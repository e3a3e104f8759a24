package com.dw.core.utils.download;

import android.graphics.Bitmap;

/**
 * Progress and result of one DownloadItem, called on the download thread.
 */
public interface OnDownloadListener {
    void onProgress(String filename, int downloaded, int total);

    /** errorCode is IDownload.STATUS_OK (0) on success. */
    void onDownload(int errorCode, boolean decodeBitmap, Bitmap bitmap, String filename);

    void onError(String url, String msg);
}
