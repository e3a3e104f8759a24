/*
 * Holds a BTVideoPlayer's settings; the setters return this so they can be chained. Some fields
 * have only getters and keep their defaults: exoCacheSize, min and max buffer, buffer after
 * rebuffer, allow4GBuffer, both timeouts and surfaceView. Nothing here checks ranges, so any value
 * passed to a setter is stored as given.
 */
package com.dw.player;

import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Settings of a BTVideoPlayer. Cache mode 0 reads straight from the network, 1 through the shared
 * exo cache, 2 into one cache file per video (BTCacheUtil).
 */
public class PlayerParams {

    /**
     * Defaults to 0, the plain network mode.
     */
    private int cacheMode;
    /**
     * Computed as a long, 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private long exoCacheSize = 200L * 1024 * 1024;
    /**
     * The minimum and maximum buffered media, in milliseconds.
     */
    private int minBufferMs = 15000;
    private int maxBufferMs = 50000;
    /**
     * Buffered milliseconds needed before playback starts, and needed again after a rebuffer.
     */
    private int bufferToPlayback = 2500;
    private int bufferToPlaybackAfterRebuffer = 5000;
    private SoftDecodeType softDecodeType = SoftDecodeType.DEFAULT;
    private boolean autoAdjustSurface = true;
    private boolean loop;
    private int loopCount;
    private boolean allow4GBuffer;
    /**
     * Both timeouts start from DefaultHttpDataSource's own defaults.
     */
    private int connectTimeoutMillis = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private int readTimeoutMillis = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS;
    private boolean allowCrossProtocolRedirects;
    /**
     * No setter exists for surfaceView, so it stays null; only textureView can be set.
     */
    private SurfaceView surfaceView;
    private TextureView textureView;

    public int getCacheMode() {
        return cacheMode;
    }

    /**
     * Stores 0, 1 or 2 as the class describes, but any int is accepted.
     */
    public PlayerParams setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public long getExoCacheSize() {
        return exoCacheSize;
    }

    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getBufferToPlayback() {
        return bufferToPlayback;
    }

    public PlayerParams setBufferToPlayback(int bufferToPlayback) {
        this.bufferToPlayback = bufferToPlayback;
        return this;
    }

    public int getBufferToPlaybackAfterRebuffer() {
        return bufferToPlaybackAfterRebuffer;
    }

    public SoftDecodeType getSoftDecodeType() {
        return softDecodeType;
    }

    public PlayerParams setSoftDecodeType(SoftDecodeType softDecodeType) {
        this.softDecodeType = softDecodeType;
        return this;
    }

    public boolean isAutoAdjustSurface() {
        return autoAdjustSurface;
    }

    public PlayerParams setAutoAdjustSurface(boolean autoAdjustSurface) {
        this.autoAdjustSurface = autoAdjustSurface;
        return this;
    }

    public boolean isLoop() {
        return loop;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * @param loopCount passes to play; 0 or less loops without end
     */
    public PlayerParams setLoop(boolean loop, int loopCount) {
        // loopCount is stored even when loop is false.
        this.loop = loop;
        this.loopCount = loopCount;
        return this;
    }

    public boolean isAllow4GBuffer() {
        return allow4GBuffer;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public boolean isAllowCrossProtocolRedirects() {
        return allowCrossProtocolRedirects;
    }

    public PlayerParams setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        return this;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public PlayerParams setTextureView(TextureView textureView) {
        this.textureView = textureView;
        return this;
    }
}
