/*
 * Downloads a URL on a separate thread with HttpURLConnection, writing the body to a ".tmp"
 * sibling of the target path and renaming it to that path only when the read ends without a
 * cancel. In every other case the temp file is deleted. The listener gets onProgress once per
 * chunk on this thread, then onDownload, with a decoded bitmap when one was asked for. cancel()
 * from another thread stops the loop before the next read.
 */
package com.dw.btime.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on its own thread. The bytes go to a ".tmp" file that is renamed
 * when complete; the listener hears the progress and the end (status 0 done, 1 failed or
 * cancelled).
 */
public class DownloadFileThread extends Thread {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;

    public interface OnDownloadListener {
        void onDownload(int status, Bitmap bitmap, String url, String filePath);

        void onProgress(String url, String filePath, int downloadedsize, int totalsize);
    }

    private final String mUrl;
    private final String mFilePath;
    private final boolean mDecodeBitmap;
    private final OnDownloadListener mListener;
    /**
     * Volatile, so a cancel() made on another thread is seen by the read loop.
     */
    private volatile boolean mCancelled;
    /**
     * Running byte total reported with each chunk; run never clears it, only resetDownLoadedSize
     * does.
     */
    private int mDownloadedSize;

    /** decodeBitmap: the finished file is also decoded and handed to the listener. */
    public DownloadFileThread(String url, String filePath, boolean decodeBitmap, OnDownloadListener listener) {
        super("DownloadFileThread");
        mUrl = url;
        mFilePath = filePath;
        mDecodeBitmap = decodeBitmap;
        mListener = listener;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void resetDownLoadedSize() {
        mDownloadedSize = 0;
    }

    @Override
    public void run() {
        File tmp = new File(mFilePath + ".tmp");
        // Starts as failed, so a non-200 answer, an exception, a cancel or a failed rename all
        // leave it failed and the temp file is deleted.
        int status = STATUS_FAILED;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // -1 when the server gives no length, and passed on to onProgress as it is.
                int total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // With a 20000-byte body, progress is reported at 8192, 16384 and 20000.
                    while (!mCancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        mDownloadedSize += n;
                        mListener.onProgress(mUrl, mFilePath, mDownloadedSize, total);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!mCancelled && tmp.renameTo(new File(mFilePath))) {
                    status = STATUS_OK;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (status != STATUS_OK) {
                tmp.delete();
            }
        }
        Bitmap bitmap = null;
        if (status == STATUS_OK && mDecodeBitmap) {
            // decodeFile returns null if the file can't be decoded, so the listener can get status
            // 0 with no bitmap.
            bitmap = BitmapFactory.decodeFile(mFilePath);
        }
        mListener.onDownload(status, bitmap, mUrl, mFilePath);
    }
}
