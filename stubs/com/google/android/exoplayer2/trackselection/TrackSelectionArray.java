// Stands in for ExoPlayer (not served): a listener parameter type only; the stand-in selects every track it found.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
