package com.dw.btime.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dw.btime.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the app's images.
 */
public class ImageLoader {
    private int mMaxCacheSize;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /** Keys of the loads still wanted; a cancelled load reports nothing. */
    private final Set<Object> mPending = Collections.synchronizedSet(new HashSet<Object>());

    /** onLoad's state is 0 when the image was loaded, -1 when it could not be. */
    public interface OnLoadedListener {
        void onLoad(Object key, String fileName, int state, Bitmap bitmap);

        void onProgress(String url, int progress, int max);
    }

    public ImageLoader(Context context) {
    }

    /** Bounds the in-memory cache by the screen width the images are shown at. */
    public void setMaxCacheSize(int screenWidth) {
        mMaxCacheSize = screenWidth * screenWidth * 4;
    }

    /**
     * The image of filePath, fetched from url first when the file is missing, scaled to cover
     * width x height. The listener gets it on a loader thread; key identifies the load for
     * loadCancel.
     */
    public void getBitmapFitOut(final String filePath, final String url, final int width, final int height,
                                long fid, final OnLoadedListener listener, final Object key) {
        load(filePath, url, listener, key, new Decoder() {
            @Override
            public Bitmap decode(String path) throws OutOfMemoryException {
                return Utils.loadFitOutBitmap(path, width, height, true);
            }
        });
    }

    /** The same for the lists; the bitmap comes through the listener and null is returned. */
    public Bitmap getBitmapFitOut(String filePath, String url, int width, int height, long fid,
                                  OnLoadedListener listener, Object key, boolean square) {
        getBitmapFitOut(filePath, url, width, height, fid, listener, key);
        return null;
    }

    /**
     * The same at the image's own size. A file fileName2 of fileSize bytes, the larger copy of
     * the same image, is used when it is there.
     */
    public void getBitmapFitOut(final String filePath, final String url, String fileName2, int fileSize,
                                long fid, final OnLoadedListener listener, final Object key) {
        String path = filePath;
        if (fileName2 != null && new File(fileName2).length() == fileSize && fileSize > 0) {
            path = fileName2;
        }
        load(path, url, listener, key, new Decoder() {
            @Override
            public Bitmap decode(String path) {
                return BitmapFactory.decodeFile(path);
            }
        });
    }

    /**
     * As the getBitmapFitOut of the image's own size. There is no memory cache, so the bitmap
     * always comes through the listener and null is returned.
     */
    public Bitmap getBitmapFitIn(String filePath, String url, String fileName2, int fileSize,
                                 long fid, OnLoadedListener listener, Object key) {
        getBitmapFitOut(filePath, url, fileName2, fileSize, fid, listener, key);
        return null;
    }

    /** The image of filePath scaled to fit in width x height; as getBitmapFitIn, returns null. */
    public Bitmap getBitmapFitIn(String filePath, String url, final int width, final int height,
                                 long fid, OnLoadedListener listener, Object key) {
        load(filePath, url, listener, key, new Decoder() {
            @Override
            public Bitmap decode(String path) {
                return com.dw.core.utils.BitmapUtils.loadFitInBitmap(path, width, height);
            }
        });
        return null;
    }

    /** The same; a local file is only read, never fetched from url. */
    public Bitmap getBitmapFitIn(String filePath, String url, int width, int height,
                                 long fid, OnLoadedListener listener, boolean local, Object key) {
        return getBitmapFitIn(filePath, local ? null : url, width, height, fid, listener, key);
    }

    /** A picture of the local video filePath; it comes through the listener, null is returned. */
    public Bitmap getVideoThumbnail(String filePath, long fid, OnLoadedListener listener, Object key) {
        load(filePath, null, listener, key, new Decoder() {
            @Override
            public Bitmap decode(String path) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
        });
        return null;
    }

    /** As getVideoThumbnail; there is no memory cache to skip. */
    public void getVideoThumbnailNoCache(String filePath, long fid, OnLoadedListener listener, Object key) {
        getVideoThumbnail(filePath, fid, listener, key);
    }

    /** The image already on disk at filePath, read now; null when it is not there. */
    public Bitmap getCacheBitmap(String filePath) {
        return filePath != null && new File(filePath).exists() ? BitmapFactory.decodeFile(filePath) : null;
    }

    /** A thumbnail covering width x height (type is the list's); as getBitmapFitIn, returns null. */
    public Bitmap getImageThumbnail(String filePath, String url, int width, int height, int type,
                                    long fid, OnLoadedListener listener, Object key) {
        getBitmapFitOut(filePath, url, width, height, fid, listener, key);
        return null;
    }

    /** Returns true when the load of key was still pending. */
    public boolean loadCancel(Object key) {
        return key != null && mPending.remove(key);
    }

    /**
     * Fetches url into filePath on a loader thread. The listener hears the progress, then onLoad
     * with the url as key, filePath, and state 0 (or -1 when the download failed).
     */
    public void downloadFile(final String url, final String filePath, final OnLoadedListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int state = 0;
                try {
                    download(url, new File(filePath), listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    state = -1;
                }
                if (listener != null) {
                    listener.onLoad(url, filePath, state, null);
                }
            }
        });
    }

    private interface Decoder {
        Bitmap decode(String path) throws OutOfMemoryException;
    }

    private void load(final String filePath, final String url, final OnLoadedListener listener, final Object key,
                      final Decoder decoder) {
        mPending.add(key);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                File file = new File(filePath);
                try {
                    if (!file.exists() && url != null) {
                        download(url, file, listener);
                    }
                    if (file.exists()) {
                        bitmap = decoder.decode(filePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                }
                if (mPending.remove(key) && listener != null) {
                    listener.onLoad(key, bitmap != null ? filePath : null, bitmap != null ? 0 : -1, bitmap);
                }
            }
        });
    }

    private static void download(String url, File file, OnLoadedListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        File tmp = new File(file.getPath() + ".tmp");
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            int total = conn.getContentLength();
            int done = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(url, done, total);
                }
            }
        } finally {
            conn.disconnect();
        }
        tmp.renameTo(file);
    }
}
