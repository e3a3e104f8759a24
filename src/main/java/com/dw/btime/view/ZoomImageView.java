/*
 * Zooms and pans a picture by touch. Both gesture detectors see every event. A pinch or a double
 * tap goes through zoomBy, which on the first zoom copies the matrix the scale type produced and
 * switches to MATRIX. It then scales about the focus point and clamps the picture with fitBounds.
 * A scroll pans through the same matrix. Zoom stays between 1 and MAX_ZOOM times the scale-type
 * view. canScrollHorizontally tells a parent whether a drag should pan rather than turn a page.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap and pans while zoomed. A single tap is a
 * click. While zoomed it draws through its own matrix; resetZoom returns to the scale type set.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mZoomMatrix = new Matrix();
    /**
     * The scale type to go back to. The override never stores MATRIX here.
     */
    private ScaleType mScaleType;
    /**
     * True while the picture is drawn through mZoomMatrix instead of the stored scale type.
     */
    private boolean mZoomed;
    /** The scale of the picture as the scale type shows it, that is at zoom 1. */
    private float mBaseScale = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleType = getScaleType();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so successive events
                // multiply.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report taps, double taps and
                // scrolls for the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap window, so a double tap does not
                // also click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoomed) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mZoomed) {
                    return false;
                }
                // The distance is previous minus current position, so it is negated to move the
                // picture with the finger.
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                fitBounds();
                setImageMatrix(mZoomMatrix);
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX is skipped so switching into zoom cannot overwrite the type to restore. Any other
        // type ends the zoom.
        if (scaleType != ScaleType.MATRIX) {
            mScaleType = scaleType;
            mZoomed = false;
        }
        super.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture always starts unzoomed.
        resetZoom();
    }

    /** Shows the picture again as its scale type does. */
    public void resetZoom() {
        // The null check covers calls that come from the ImageView constructor, before this
        // class's constructor body has set mScaleType.
        if (mScaleType != null && getScaleType() != mScaleType) {
            setScaleType(mScaleType);
        }
        mZoomed = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a picture the default ImageView handling applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Consumes every event so the rest of the gesture keeps arriving.
        return true;
    }

    /** While zoomed, whether the picture reaches past the view in the direction (negative: left). */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!mZoomed) {
            return false;
        }
        RectF rect = getPictureRect();
        if (direction > 0) {
            // The half-pixel margin keeps rounding errors from reporting a scroll when the picture
            // edge sits on the view edge.
            return rect.right > getWidth() + 0.5f;
        }
        return rect.left < -0.5f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (!mZoomed) {
            // Starts from what the scale type shows.
            mZoomMatrix.set(getImageMatrix());
            float[] values = new float[9];
            mZoomMatrix.getValues(values);
            // The x scale at this point is zoom 1 and becomes the reference for the limits.
            mBaseScale = values[Matrix.MSCALE_X];
            mZoomed = true;
            // Calls super directly, so the override does not replace mScaleType with MATRIX.
            super.setScaleType(ScaleType.MATRIX);
        }
        float[] values = new float[9];
        mZoomMatrix.getValues(values);
        // Example: base 0.5, current 1.0 and factor 2 give zoom 4. That is over 3, so the factor
        // becomes 2 * 3 / 4 = 1.5, and the scale lands at 1.5, exactly 3 times base.
        float zoom = values[Matrix.MSCALE_X] / mBaseScale * factor;
        // Pinching below zoom 1 ends the zoom instead of shrinking the picture, and also undoes a
        // first zoom that only shrank.
        if (zoom <= 1f) {
            resetZoom();
            return;
        }
        if (zoom > MAX_ZOOM) {
            factor = factor * MAX_ZOOM / zoom;
        }
        mZoomMatrix.postScale(factor, factor, focusX, focusY);
        fitBounds();
        setImageMatrix(mZoomMatrix);
    }

    /** Keeps the picture over the view, or centred on an axis where it is smaller. */
    private void fitBounds() {
        RectF rect = getPictureRect();
        float dx = 0;
        float dy = 0;
        // Example with a 1000 px wide view: a 600 px wide picture at left 50 moves 150 to be
        // centred at 200..800. A 1500 px wide one at left 100 moves -100 so its left edge meets
        // the view's.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        mZoomMatrix.postTranslate(dx, dy);
    }

    private RectF getPictureRect() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The picture's intrinsic size mapped through the zoom matrix gives its place in view
            // coordinates.
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mZoomMatrix.mapRect(rect);
        }
        return rect;
    }
}
