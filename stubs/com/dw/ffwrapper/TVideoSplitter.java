// Stands in for the maker's native media library (ffwrapper): the video splitter's callback, as transcoders report to it.
package com.dw.ffwrapper;

/**
 * The native video splitter; only its callback is used here.
 */
public class TVideoSplitter {

    /** Reports of a transcode that writes its output in blocks. */
    public interface TVideoSplitterCallback {
        /** state: 3 running (position in ms of total), 4 done, 6 stopped. */
        void onProgress(int index, int state, int position, int total);

        /** A block file of the output is complete; last marks the final one. */
        void onOneBlockReady(String blockFile, int index, boolean last);

        /** The video's format and the decoders chosen for it. */
        void onDecoderMsg(String videoType, String codecName, String defaultCodecName);
    }
}
