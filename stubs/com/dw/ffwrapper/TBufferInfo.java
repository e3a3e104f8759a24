// Stands in for the maker's native media library (ffwrapper): a sample or track handed to its muxer.
package com.dw.ffwrapper;

import java.nio.ByteBuffer;

/**
 * A sample (or, with flag 2, a track's codec config) for the native muxer: its bytes and time, and
 * the track's format.
 */
public class TBufferInfo {
    public boolean hasVideo;
    public boolean hasAudio;
    public ByteBuffer mBuffer;
    public int bufferSize;
    /** Presentation time, in microseconds. */
    public long stamp;
    /** 1 key frame, 2 codec config, 8 end of stream. */
    public int flag;
    public int mVideoCodec;
    public int mVideoWidth;
    public int mVideoHeight;
    public int mAudioCodec;
    public int mAudioBitrate;
    public int mAudioChannel;
    public int mAudioSampleRate;
}
