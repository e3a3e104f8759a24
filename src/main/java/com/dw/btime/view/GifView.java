/*
 * Plays an animated picture decoded from a file path. Each frame is picked from the time since the
 * first draw, then scaled to fit and centred, and the view keeps redrawing while a movie is
 * loaded.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF file, fitted into the view and centred.
 */
public class GifView extends View {
    private Movie mMovie;
    private long mStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImagePath(String path) {
        mMovie = path == null ? null : Movie.decodeFile(path);
        mStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero means not yet shown, so the clock starts at the first draw after a path is set, not
        // when it is set.
        if (mStart == 0) {
            mStart = now;
        }
        // A movie with no duration falls back to one second, so the modulo below never divides by
        // zero.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mStart) % duration));
        // Example: a 200x100 movie in a 400x400 view gives scale min(2, 4) = 2, so it draws
        // 400x200, moved down by (400 - 200) / 2 = 100.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next frame. When there is no usable movie the early return skips this, and
        // the animation stops.
        postInvalidateOnAnimation();
    }
}
