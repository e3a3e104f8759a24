// Stands in for ExoPlayer (not served): the decoder error type the player code checks; the stand-in opens no decoder.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {
    }
}
