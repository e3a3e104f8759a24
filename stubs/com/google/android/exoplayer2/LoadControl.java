// Stands in for ExoPlayer (not served): decides how far ahead the renderer loads and when it starts.
package com.google.android.exoplayer2;

public interface LoadControl {

    boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed);

    boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering);
}
