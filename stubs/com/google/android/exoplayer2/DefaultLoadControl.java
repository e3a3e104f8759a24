// Stands in for ExoPlayer (not served): loads up to 50 s ahead, starts after 2.5 s (5 s after a stall).
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {

    private static final long MAX_BUFFER_US = 50_000_000L;
    private static final long BUFFER_FOR_PLAYBACK_US = 2_500_000L;
    private static final long BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US = 5_000_000L;

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        return bufferedDurationUs < MAX_BUFFER_US;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US : BUFFER_FOR_PLAYBACK_US);
    }
}
