package com.dw.btime.mediapicker;

/**
 * Helpers of the media picker.
 */
public class Util {

    /** A picked file as the picker returns it. */
    public static class PickerData {
        public String dataPath;
        /** When it was taken, in ms. */
        public long dateToken;
        /** Its size upright. */
        public int width;
        public int height;
    }

    /** A broken invariant of the picker's own bookkeeping. */
    public static void Assert(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }
}
