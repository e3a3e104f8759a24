/*
 * Carries one request and its target through disk, network and delivery, called from the engine's
 * runnables: the cache step calls loadFromCache, and when that gives null and needDownload is true
 * the download step calls loadFromNetwork; both end in deliver. Local sources are decoded straight
 * from their path or Uri. Remote sources try each interceptor's sized result file, then each
 * interceptor's original file, before any download. A decoded original also leaves a smaller sized
 * result on disk for the next request with the same key.
 */
package com.dw.core.imageloader.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.dw.btime.engine.ImageCacheMgr;
import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.imageloader.decoder.BitmapFileDecoder;
import com.dw.core.imageloader.decoder.IMediaDecoder;
import com.dw.core.imageloader.decoder.MediaDecoders;
import com.dw.core.imageloader.engine.LoadEngine;
import com.dw.core.imageloader.interceptor.DefaultCacheInterceptor;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.imageloader.request.Response;
import com.dw.core.imageloader.request.target.BaseTarget;
import com.dw.core.utils.FileUtils;
import com.dw.core.utils.download.DownloadItem;
import com.dw.core.utils.download.DownloadUtils;
import com.dw.core.utils.download.IDownload;
import com.dw.core.utils.download.OnDownloadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The work of one request, run on the engine's threads: a local source is decoded directly; a
 * remote one is read from the disk cache (sized result first, then the cached originals, as the
 * cache interceptors name them), or else downloaded to its cache file and decoded. The picture
 * goes into the memory cache and to the main thread.
 */
public class LoadProcessor {
    private final Request2 request2;
    private final BaseTarget<?> target;

    public LoadProcessor(Request2 request2, BaseTarget<?> target) {
        this.request2 = request2;
        this.target = target;
    }

    public Request2 getRequest2() {
        return request2;
    }

    public static boolean isRemote(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Disk work; null when nothing could be decoded. */
    public Bitmap loadFromCache() {
        Uri uri = request2.getUri();
        if (!isRemote(uri)) {
            String path = null;
            // uri is not null here, since Request2.start answers a null source with the error
            // drawable before queueing; a uri with no scheme or "file" is read by path, any other
            // scheme, e.g. content, goes to the decoders as a Uri.
            if (TextUtils.isEmpty(uri.getScheme()) || "file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
            return decode(path, path == null ? uri : null);
        }
        List<DefaultCacheInterceptor> interceptors = getInterceptors();
        for (DefaultCacheInterceptor interceptor : interceptors) {
            // Sized results come first; saveResult writes one only when it is smaller than its
            // original, so it is cheaper to decode.
            String result = interceptor.getResultCacheFilePath(request2);
            if (FileUtils.isFileExist(result)) {
                Bitmap bitmap = decode(result, null);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        for (DefaultCacheInterceptor interceptor : interceptors) {
            String original = interceptor.getOriginalCacheFilePath(request2);
            if (FileUtils.isFileExist(original)) {
                Bitmap bitmap = decode(original, null);
                if (bitmap != null) {
                    // A decoded original also writes the sized result, so a later request with the
                    // same key finds it in the first loop.
                    saveResult(original, bitmap);
                    return bitmap;
                }
            }
        }
        return null;
    }

    /** True when the disk had nothing and the source may be downloaded. */
    public boolean needDownload() {
        return isRemote(request2.getUri()) && !request2.isOnlyCache();
    }

    /** Network work: downloads the original to the save path (or the first interceptor's original file) and decodes it. */
    public Bitmap loadFromNetwork() {
        String path = request2.getSavePath();
        // With no save path, the first interceptor that gives a path is used; for the default
        // interceptor that is the original file under its cache folder. If none gives one,
        // download returns false.
        if (TextUtils.isEmpty(path)) {
            for (DefaultCacheInterceptor interceptor : getInterceptors()) {
                path = interceptor.getOriginalCacheFilePath(request2);
                if (!TextUtils.isEmpty(path)) {
                    break;
                }
            }
        }
        // With retry allowed the download runs at most twice, the second time only after the first
        // failed.
        boolean downloaded = download(path) || (request2.isAllowRetry() && download(path));
        if (!downloaded) {
            return null;
        }
        Bitmap bitmap = decode(path, null);
        if (bitmap != null) {
            saveResult(path, bitmap);
        }
        return bitmap;
    }

    /** Hands the picture, or the error drawable when there is none, to the main thread. */
    public void deliver(LoadEngine engine, Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap sends the error drawable, which may itself be null.
            engine.sendToMainHandler(false, new Response(request2.getOnPreDrawListener(), target,
                    request2.getErrorDrawable(), request2.getRequestTag()));
            return;
        }
        // skipMemory keeps the picture out of the memory cache, as well as skipping the lookup in
        // start.
        if (!request2.isSkipMemory()) {
            ImageCacheMgr.getInstance().setBitmap(request2.generateKey(), bitmap);
        }
        engine.sendToMainHandler(true, new Response(request2.getOnPreDrawListener(), target,
                toDrawable(bitmap), request2.getRequestTag()));
    }

    public static BitmapDrawable toDrawable(Bitmap bitmap) {
        Context context = SimpleImageLoader.getApplicationContext();
        // Without a context the drawable is built with null resources.
        return new BitmapDrawable(context == null ? null : context.getResources(), bitmap);
    }

    private List<DefaultCacheInterceptor> getInterceptors() {
        List<DefaultCacheInterceptor> interceptors = request2.getCacheInterceptors();
        // An empty list gets a fresh default interceptor on each call; the request's own list is
        // left as it is.
        if (interceptors.isEmpty()) {
            interceptors = new ArrayList<>(1);
            interceptors.add(new DefaultCacheInterceptor());
        }
        return interceptors;
    }

    private Bitmap decode(String filePath, Uri uri) {
        MediaDecoders decoders = request2.getMediaDecoders();
        if (decoders == null) {
            decoders = MediaDecoders.normalMediaDecoders();
        }
        for (IMediaDecoder decoder : decoders.getDecoders()) {
            Bitmap bitmap = decoder.decode(request2, filePath, uri);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    private boolean download(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // A one-element array lets the anonymous listener store the status; it is read right after
        // downloadSync returns, so only an onDownload call made by then counts.
        final int[] status = {IDownload.STATUS_DEFAULT};
        DownloadItem item = new DownloadItem(request2.getUri().toString(), path, false, true, new OnDownloadListener() {
            @Override
            public void onProgress(String filename, int downloaded, int total) {
            }

            @Override
            public void onDownload(int errorCode, boolean decodeBitmap, Bitmap bitmap, String filename) {
                status[0] = errorCode;
            }

            @Override
            public void onError(String url, String msg) {
            }
        });
        DownloadUtils.downloadSync(item);
        // Success needs both an OK status and the file on disk.
        return status[0] == IDownload.STATUS_OK && FileUtils.isFileExist(path);
    }

    /** Keeps the sized picture when it is smaller than the file it came from. */
    private void saveResult(String sourcePath, Bitmap bitmap) {
        String result = null;
        for (DefaultCacheInterceptor interceptor : getInterceptors()) {
            result = interceptor.getResultCacheFilePath(request2);
            if (result != null) {
                break;
            }
        }
        // Nothing is written when there is no result path (local source or no size), when the
        // result would overwrite the source, or when a result file already exists.
        if (result == null || result.equals(sourcePath) || FileUtils.isFileExist(result)) {
            return;
        }
        int[] size = BitmapFileDecoder.readSize(sourcePath);
        // Pixel counts are compared as long to avoid int overflow; a 4000x3000 original fitted to
        // 400x300 is saved, an unreadable source (size 0) never is.
        if ((long) bitmap.getWidth() * bitmap.getHeight() < (long) size[0] * size[1]) {
            FileUtils.saveBitmapToFile(bitmap, result);
        }
    }
}
