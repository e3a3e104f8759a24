// Stands in for ExoPlayer (not served): a listener parameter type only; the stand-in plays at speed 1.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
