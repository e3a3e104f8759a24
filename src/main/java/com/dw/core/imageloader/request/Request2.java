package com.dw.core.imageloader.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dw.btime.engine.ImageCacheMgr;
import com.dw.core.imageloader.R;
import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.imageloader.decoder.MediaDecoders;
import com.dw.core.imageloader.engine.LoadEngine;
import com.dw.core.imageloader.interceptor.DefaultCacheInterceptor;
import com.dw.core.imageloader.interceptor.IMemoryInterceptor;
import com.dw.core.imageloader.listener.OnPreDrawListener;
import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.target.BaseTarget;
import com.dw.core.imageloader.request.target.ITarget;
import com.dw.core.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One image to load: its source, how to size it, where to cache it and what to show meanwhile.
 * Fit types: 0 size only (sampled down, not cropped), 1 fit in, 2 fit out (cropped to the box),
 * 4 fit top (like 2, cropped from the top).
 */
public class Request2 {
    private RequestManager requestManager;
    private Uri uri;
    private int width;
    private int height;
    private int fitType;
    private int size;
    private String savePath;
    private int requestTag;
    private OnPreDrawListener onPreDrawListener;
    private Drawable placeholderDrawable;
    private Drawable errorDrawable;
    private IMemoryInterceptor memoryInterceptor;
    private final List<DefaultCacheInterceptor> cacheInterceptors = new ArrayList<>();
    private RectF rect;
    private boolean independence;
    private boolean onlyMemory;
    private boolean onlyCache;
    private boolean thumbnail;
    private boolean allowRetry;
    private boolean skipMemory;
    private long timeMs;
    private MediaDecoders mediaDecoders;

    public Request2(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public Request2 setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public Request2 setWidth(int width) {
        this.width = width;
        return this;
    }

    public Request2 setHeight(int height) {
        this.height = height;
        return this;
    }

    public Request2 setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Request2 fitType(int fitType) {
        this.fitType = fitType;
        return this;
    }

    public Request2 fitIn(int width, int height) {
        return fitType(1).setWidthAndHeight(width, height);
    }

    public Request2 fitOut(int width, int height) {
        return fitType(2).setWidthAndHeight(width, height);
    }

    public Request2 fitTop(int width, int height) {
        return fitType(4).setWidthAndHeight(width, height);
    }

    /** The expected size of the cached file; kept with the request only. */
    public Request2 setSize(int size) {
        this.size = size;
        return this;
    }

    /** Where a downloaded original is kept; null lets the cache interceptors choose. */
    public Request2 setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public Request2 setRequestTag(int requestTag) {
        this.requestTag = requestTag;
        return this;
    }

    public Request2 setOnPreDrawListener(OnPreDrawListener onPreDrawListener) {
        this.onPreDrawListener = onPreDrawListener;
        return this;
    }

    public Request2 setPlaceholderDrawable(Drawable placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
        return this;
    }

    public Request2 setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    public Request2 setMemoryInterceptor(IMemoryInterceptor memoryInterceptor) {
        this.memoryInterceptor = memoryInterceptor;
        return this;
    }

    /** Interceptors are asked in the order added; null is ignored. */
    public Request2 addCacheInterceptor(DefaultCacheInterceptor interceptor) {
        if (interceptor != null) {
            cacheInterceptors.add(interceptor);
        }
        return this;
    }

    /** The part of the picture to keep when cropping (fractions 0..1), e.g. the faces. */
    public Request2 setRect(RectF rect) {
        this.rect = rect;
        return this;
    }

    public Request2 setIndependence(boolean independence) {
        this.independence = independence;
        return this;
    }

    public Request2 setOnlyMemory(boolean onlyMemory) {
        this.onlyMemory = onlyMemory;
        return this;
    }

    /** Memory and disk only, no download. */
    public Request2 setOnlyCache(boolean onlyCache) {
        this.onlyCache = onlyCache;
        return this;
    }

    public Request2 setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    /** A failed download is tried once more. */
    public Request2 setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
        return this;
    }

    public Request2 skipMemoryCache() {
        this.skipMemory = true;
        return this;
    }

    /** Position of a video frame, in milliseconds. */
    public Request2 setTimeMs(long timeMs) {
        this.timeMs = timeMs;
        return this;
    }

    public Request2 setMediaDecoders(MediaDecoders mediaDecoders) {
        this.mediaDecoders = mediaDecoders;
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFitType() {
        return fitType;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getRequestTag() {
        return requestTag;
    }

    public OnPreDrawListener getOnPreDrawListener() {
        return onPreDrawListener;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public List<DefaultCacheInterceptor> getCacheInterceptors() {
        return cacheInterceptors;
    }

    public RectF getRect() {
        return rect;
    }

    public boolean isIndependence() {
        return independence;
    }

    public boolean isOnlyCache() {
        return onlyCache;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean isSkipMemory() {
        return skipMemory;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public MediaDecoders getMediaDecoders() {
        return mediaDecoders;
    }

    /** The source part of the keys: the memory interceptor's key when there is one. */
    public String getUriKey() {
        if (uri == null) {
            return "";
        }
        if (memoryInterceptor != null) {
            return memoryInterceptor.getMemoryKey(uri);
        }
        return uri.toString();
    }

    /**
     * The memory cache key: the source plus every setting that changes the decoded picture. A
     * request with only a source gives the source alone.
     */
    public String generateKey() {
        StringBuilder key = new StringBuilder(getUriKey());
        if (width > 0 || height > 0) {
            key.append("_w").append(width).append("_h").append(height).append("_f").append(fitType);
        }
        if (thumbnail) {
            key.append("_thumb");
        }
        if (timeMs != 0) {
            key.append("_t").append(timeMs);
        }
        if (rect != null) {
            key.append('_').append(BitmapUtils.getRectFStr(rect));
        }
        return key.toString();
    }

    /**
     * Tags the view with the request, so a late result of an older request on a reused view is
     * not shown.
     */
    public void into(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (requestTag == 0) {
            requestTag = RequestManager.generateRequestTag();
        }
        imageView.setTag(R.id.image_loader_request_tag, requestTag);
        start(new BaseTarget<Object>(imageView));
    }

    public void into(ITarget<?> target) {
        if (target == null) {
            return;
        }
        start(new BaseTarget<Object>(target));
    }

    /**
     * A memory hit is shown at once; otherwise the placeholder is shown and the load goes to the
     * engine's cache pool.
     */
    private void start(BaseTarget<Object> target) {
        if (requestManager == null) {
            requestManager = SimpleImageLoader.with((Activity) null);
        }
        LoadEngine engine = requestManager.getEngine();
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            engine.sendToMainHandler(false, new Response(onPreDrawListener, target, errorDrawable, requestTag));
            return;
        }
        if (!skipMemory) {
            Bitmap bitmap = ImageCacheMgr.getInstance().getBitmap(generateKey());
            if (bitmap != null && !bitmap.isRecycled()) {
                engine.sendToMainHandler(true, new Response(onPreDrawListener, target, LoadProcessor.toDrawable(bitmap), requestTag));
                return;
            }
        }
        if (onlyMemory) {
            engine.sendToMainHandler(false, new Response(onPreDrawListener, target, errorDrawable, requestTag));
            return;
        }
        if (placeholderDrawable != null) {
            engine.setPlaceholder(new Response(onPreDrawListener, target, placeholderDrawable, requestTag));
        }
        engine.runRequest(requestManager, new LoadProcessor(this, target));
    }
}
