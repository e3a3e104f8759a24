// Stands in for the maker's native animated-WebP decoder binding (FrameSequence): a still image, first frame only, through BitmapFactory.
package com.dw.aniwebp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A decoded image as a sequence of one frame.
 */
public class FrameSequence {
    private final Bitmap frame;

    private FrameSequence(Bitmap frame) {
        this.frame = frame;
    }

    /** Null when the bytes are no image BitmapFactory can read. */
    public static FrameSequence decodeByteArray(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new FrameSequence(bitmap);
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    public boolean isOpaque() {
        return !frame.hasAlpha();
    }

    public int getFrameCount() {
        return 1;
    }

    /** Shown once. */
    public int getDefaultLoopCount() {
        return 1;
    }

    public FrameDecoder createFrameDecoder() {
        return new FrameDecoder();
    }

    public class FrameDecoder {
        /** Draws the frame into output; returns the frame's delay in ms. */
        public long decodeFrame(int frameNr, Bitmap output, int previousFrameNr) {
            output.eraseColor(0);
            new Canvas(output).drawBitmap(frame, 0, 0, null);
            return 0;
        }

        public void release() {
        }
    }
}
