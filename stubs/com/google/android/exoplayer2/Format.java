// Stands in for ExoPlayer (not served): a track format, as the renderer reads it from a media header.
package com.google.android.exoplayer2;

public final class Format {

    public final String id;
    public final String label;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;

    public Format(String id, int width, int height, float frameRate, int bitrate) {
        this.id = id;
        this.label = null;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + bitrate + ", " + width + "x" + height + ", " + frameRate + ")";
    }
}
