// Stands in for the maker's native muxer (ffmpeg through JNI): with no native library it never opens, so nothing is written.
package com.dw.mediacodec;

import com.dw.ffwrapper.TBufferInfo;

/**
 * The native muxer: open a file, add the tracks, write samples, close. Every call fails (-1).
 */
public class TFFMuxer {

    public interface onMuxerCallback {
        void onFFCallback(int callbackType, int progress, int state);
    }

    public void setCallback(onMuxerCallback callback) {
    }

    public boolean isOpen() {
        return false;
    }

    public int open(String path, String creationTime, String encoder, int bufferSize) {
        return -1;
    }

    public int close() {
        return -1;
    }

    public int addTrack(TBufferInfo info) {
        return -1;
    }

    public int writeStream(TBufferInfo info) {
        return -1;
    }
}
