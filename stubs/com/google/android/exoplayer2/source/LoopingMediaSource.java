// Stands in for ExoPlayer (not served): plays its child a number of times, or without end.
package com.google.android.exoplayer2.source;

public final class LoopingMediaSource extends BaseMediaSource {

    private final int loopCount;

    public LoopingMediaSource(MediaSource childSource) {
        this(childSource, Integer.MAX_VALUE);
    }

    public LoopingMediaSource(MediaSource childSource, int loopCount) {
        super(childSource.getUri(), childSource.getDataSourceFactory());
        this.loopCount = loopCount;
    }

    /** How many passes the stand-in renderer plays. */
    public int getLoopCount() {
        return loopCount;
    }
}
