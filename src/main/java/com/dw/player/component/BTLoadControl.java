/*
 * Decides for ExoPlayer when to keep loading and when to start playback, from buffered durations
 * held in microseconds. Loading follows a hysteresis, remembered in the loading field between
 * calls. setAllowBufferLoading can switch it to a minimal mode at any time.
 */
package com.dw.player.component;

import com.google.android.exoplayer2.LoadControl;

/**
 * Buffers between the min and max durations, and starts once bufferForPlayback (after a stall
 * bufferForPlaybackAfterRebuffer) is loaded. Without buffer loading (mobile data) it loads only
 * what playback needs to start or go on.
 */
public class BTLoadControl implements LoadControl {

    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    /**
     * Volatile, so a change made on another thread is seen by the next shouldContinueLoading call.
     */
    private volatile boolean allowBufferLoading = true;
    /**
     * Last decision; while the buffer lies between the min and max bounds it is returned
     * unchanged.
     */
    private boolean loading;

    private BTLoadControl(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        // The long literal makes the product long, so millisecond values above Integer.MAX_VALUE /
        // 1000 do not overflow.
        minBufferUs = minBufferMs * 1000L;
        maxBufferUs = maxBufferMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    public void setAllowBufferLoading(boolean allowBufferLoading) {
        this.allowBufferLoading = allowBufferLoading;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        // Without buffer loading the min and max bounds are ignored: with the Builder's defaults,
        // loading runs only while less than 5 s is buffered.
        if (!allowBufferLoading) {
            loading = bufferedDurationUs < bufferForPlaybackAfterRebufferUs;
        } else if (bufferedDurationUs < minBufferUs) {
            loading = true;
        } else if (bufferedDurationUs >= maxBufferUs) {
            loading = false;
        }
        // Example with defaults: below 15 s loading turns on, stays on through 20 s and until 50 s
        // is reached, then stays off until the buffer drops under 15 s again.
        return loading;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        // Rebuffering raises the bar from bufferForPlayback to the after-rebuffer amount, 2.5 s
        // against 5 s with the Builder's defaults.
        return bufferedDurationUs >= (rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs);
    }

    public static class Builder {
        private int minBufferMs = 15000;
        private int maxBufferMs = 50000;
        private int bufferForPlaybackMs = 2500;
        private int bufferForPlaybackAfterRebufferMs = 5000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public BTLoadControl createDefaultLoadControl() {
            return new BTLoadControl(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }
}
