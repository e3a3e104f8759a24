// Stands in for ExoPlayer (not served): a listener parameter type only; the stand-in sends no timelines.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
