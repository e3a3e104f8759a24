/*
 * Holds a decoded bitmap with the clockwise angle that turns it upright. It reports the upright
 * width and height and builds a matrix that draws the bitmap upright at the origin. recycle frees
 * the bitmap, after which both sizes read 0.
 */
package com.dw.btime.mediapicker;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A decoded bitmap with the rotation that turns it upright.
 */
public class RotateBitmap {
    private Bitmap bitmap;
    private final int rotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The angle is reduced modulo 360, so 450 becomes 90.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Rotates about the bitmap's centre and moves it back to the origin. */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            int cx = bitmap.getWidth() / 2;
            int cy = bitmap.getHeight() / 2;
            // The matrix moves the centre to the origin, rotates, then shifts by half the upright
            // size. With 400x200 at 90 degrees the centre is (200,100), the rotated bitmap spans
            // -100..100 by -200..200, and shifting by (100,200) puts it at 0..200 by 0..400.
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    private boolean isSideways() {
        // 90 and 270 swap the sides (90/90=1 and 270/90=3 are odd); 0 and 180 do not.
        return (rotation / 90) % 2 != 0;
    }

    /** The upright width. */
    public int getWidth() {
        if (bitmap == null) {
            return 0;
        }
        return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        if (bitmap == null) {
            return 0;
        }
        return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
