// Stands in for ExoPlayer (not served): the extractor choice; the stand-in renderer reads WAV and MP4 headers itself.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
