// Stands in for the maker's native animated-WebP drawable (FrameSequenceDrawable): draws the first frame, no animation.
package com.dw.aniwebp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;

/**
 * Draws a FrameSequence's frame scaled to the bounds.
 */
public class FrameSequenceDrawable extends android.graphics.drawable.Drawable {
    private final FrameSequence sequence;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private boolean destroyed;

    public FrameSequenceDrawable(FrameSequence sequence) {
        this.sequence = sequence;
        prepare();
    }

    public Paint getPaint() {
        return paint;
    }

    /** Decodes the frame again after destroy(). */
    public void prepare() {
        frame = Bitmap.createBitmap(sequence.getWidth(), sequence.getHeight(), Bitmap.Config.ARGB_8888);
        sequence.createFrameDecoder().decodeFrame(0, frame, -1);
        destroyed = false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        frame = null;
    }

    public void start() {
        invalidateSelf();
    }

    public void stop() {
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return sequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return sequence.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return sequence.isOpaque() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
