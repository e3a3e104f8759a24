/*
 * Image view that draws an optional overlay drawable over its normal content, centred at the
 * overlay's intrinsic size and positioned lazily on draw.
 */
package com.dw.btime.mediapicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaPickerItem extends ImageView {
    private Drawable overlay;
    /**
     * Cached view size; empty means the overlay must be positioned again on the next draw.
     */
    private Rect bounds = new Rect();

    public MediaPickerItem(Context context) {
        this(context, null);
    }

    public MediaPickerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaPickerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lets invalidations from the overlay redraw this view, since ImageView only recognises its
     * own drawables.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || (who == overlay);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = this.bounds;
        if (bounds.isEmpty()) {
            final int w = getWidth();
            final int h = getHeight();
            bounds.set(0, 0, w, h);
            if (overlay != null) {
                // A 48x48 overlay in a 200x200 view gets x = y = 76.
                final int x = (w - overlay.getIntrinsicWidth()) / 2;
                final int y = (h - overlay.getIntrinsicHeight()) / 2;
                overlay.setBounds(x, y, x + overlay.getIntrinsicWidth(), y + overlay.getIntrinsicHeight());
            }
        }
        if (overlay != null) {
            overlay.draw(canvas);
        }
    }

    /**
     * A new size empties the cache so the overlay is centred again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.setEmpty();
    }

    /**
     * A negative id clears the overlay; any other id loads a drawable and forces it to be
     * positioned again.
     */
    public void setOverlay(int resid) {
        if (resid >= 0) {
            overlay = getResources().getDrawable(resid);
            bounds.setEmpty();
        } else {
            overlay = null;
        }
    }
}
