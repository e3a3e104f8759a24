/*
 * Turns a view's raw touch events into listener calls for taps, double taps, one-finger drags with
 * fling speed, and two-finger pinch and rotate. onTouchEvent is the only entry point: it feeds a
 * VelocityTracker, then runs a state machine on the masked action, in which downEvent, scrolling
 * and multiTouch decide which callback fires. A drag becomes a scroll only after moving past the
 * touch slop. A second finger ends any scroll and switches to multi-touch, and the listener reads
 * the points, span and angle back through the getters during its callbacks. Up and cancel reset
 * the state and recycle the tracker.
 */
package com.dw.btime.mediapicker;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * One-finger taps, double taps and drags, and two-finger pinches, of a view's touch events.
 */
public class ComplexGestureDetector {

    /** Every call is optional; the defaults do nothing and report not handled. */
    public static class SimpleOnGestureListener {
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        /** The first move past the touch slop; distances are from the last point to this one. */
        public boolean onScrollStart(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        /** The finger left after a drag; the values are its speed, stay when it barely moved. */
        public void onScrollEnd(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, boolean stay) {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public boolean onMultiTouchBegin(ComplexGestureDetector detector) {
            return false;
        }

        public boolean onMultiTouchMove(ComplexGestureDetector detector) {
            return false;
        }

        public void onMultiTouchEnd(ComplexGestureDetector detector) {
        }
    }

    private final SimpleOnGestureListener listener;
    private final int touchSlop;
    private final int doubleTapSlop;
    private final int minFlingVelocity;
    /**
     * The first down of the gesture. It is cleared on reset and when a two-finger gesture ends,
     * which blocks drags and taps until the next down.
     */
    private MotionEvent downEvent;
    /**
     * The previous single tap's up event, kept across gestures so the next tap can be tested as
     * the second of a pair.
     */
    private MotionEvent lastTapEvent;
    private VelocityTracker velocityTracker;
    /**
     * The last reported drag point; the scroll callbacks get distances from here, old point minus
     * new point.
     */
    private float lastX;
    private float lastY;
    private boolean scrolling;
    private boolean multiTouch;
    private final Point point0 = new Point();
    private final Point point1 = new Point();
    /**
     * Span and angle of the latest move and of the move before it; getScaleFactor and
     * getRotateAngle compare the pair.
     */
    private float currentSpan;
    private float previousSpan;
    private double currentAngle;
    private double previousAngle;

    public ComplexGestureDetector(Context context, SimpleOnGestureListener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        doubleTapSlop = config.getScaledDoubleTapSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public Point getCurrentPoint0() {
        return point0;
    }

    public Point getCurrentPoint1() {
        return point1;
    }

    public float getCurrentSpan() {
        return currentSpan;
    }

    public float getPreviousSpan() {
        return previousSpan;
    }

    /** The span's change since the last move, as a factor. */
    public double getScaleFactor() {
        // Guards the division: with both fingers on one pixel the span is zero and the factor
        // stays 1. A span of 150 after 100 gives 1.5.
        return previousSpan > 0 ? currentSpan / previousSpan : 1.0;
    }

    /** The turn of the line between the fingers since the last move, in degrees. */
    public double getRotateAngle() {
        // IEEEremainder folds the difference into -180..180, so crossing the atan2 seam does not
        // read as a near-full turn: going from 170 to -170 gives 20, not -340.
        return Math.IEEEremainder(currentAngle - previousAngle, 360.0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Created lazily on the first event and recycled by reset, so each gesture starts with a
        // fresh velocity history.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downEvent = MotionEvent.obtain(event);
                lastX = event.getX();
                lastY = event.getY();
                scrolling = false;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts multi-touch; a third finger is ignored here.
                if (event.getPointerCount() == 2) {
                    if (scrolling) {
                        listener.onScrollEnd(downEvent, event, 0, 0, true);
                        scrolling = false;
                    }
                    multiTouch = true;
                    readPoints(event);
                    // Copying current into previous right after reading makes the first scale
                    // factor 1 and the first turn 0.
                    previousSpan = currentSpan;
                    previousAngle = currentAngle;
                    handled = listener.onMultiTouchBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    if (event.getPointerCount() >= 2) {
                        // Shift before reading, so the getters compare this move against the one
                        // before it.
                        previousSpan = currentSpan;
                        previousAngle = currentAngle;
                        readPoints(event);
                        handled = listener.onMultiTouchMove(this);
                    }
                } else if (downEvent != null) {
                    float dx = lastX - event.getX();
                    float dy = lastY - event.getY();
                    if (!scrolling) {
                        float tx = event.getX() - downEvent.getX();
                        float ty = event.getY() - downEvent.getY();
                        // Squared distances avoid a square root. With a slop of 8, a move of (5,
                        // 5) gives 50 and stays a press, while (6, 6) gives 72 and starts a
                        // scroll.
                        if (tx * tx + ty * ty > touchSlop * touchSlop) {
                            scrolling = true;
                            handled = listener.onScrollStart(downEvent, event, dx, dy);
                            // Until the slop is passed the last point stays at the down point, so
                            // onScrollStart gets the whole move since the down.
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                    } else {
                        handled = listener.onScroll(downEvent, event, dx, dy);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the finger going up, so 2 means one finger
                // stays down.
                if (multiTouch && event.getPointerCount() == 2) {
                    listener.onMultiTouchEnd(this);
                    multiTouch = false;
                    downEvent = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    // Units of 1000 give pixels per second, the same unit as the minimum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    // stay is true only when both axes are under the fling minimum; onFling
                    // follows only when it is false.
                    boolean stay = Math.abs(vx) < minFlingVelocity && Math.abs(vy) < minFlingVelocity;
                    listener.onScrollEnd(downEvent, event, vx, vy, stay);
                    if (!stay) {
                        listener.onFling(downEvent, event, vx, vy);
                    }
                    handled = true;
                } else if (!multiTouch && downEvent != null) {
                    // An up that ends a drag or a pinch is not a tap. A double tap clears
                    // lastTapEvent, so a third tap starts a new pair.
                    if (isDoubleTap(event)) {
                        handled = listener.onDoubleTap(event);
                        lastTapEvent = null;
                    } else {
                        handled = listener.onSingleTapUp(event);
                        lastTapEvent = MotionEvent.obtain(event);
                    }
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    listener.onScrollEnd(downEvent, event, 0, 0, true);
                }
                if (multiTouch) {
                    listener.onMultiTouchEnd(this);
                }
                reset();
                break;
        }
        return handled;
    }

    private boolean isDoubleTap(MotionEvent up) {
        if (lastTapEvent == null) {
            return false;
        }
        // The timeout is counted from the first tap's up to the second tap's up.
        if (up.getEventTime() - lastTapEvent.getEventTime() > ViewConfiguration.getDoubleTapTimeout()) {
            return false;
        }
        float dx = up.getX() - lastTapEvent.getX();
        float dy = up.getY() - lastTapEvent.getY();
        return dx * dx + dy * dy < doubleTapSlop * doubleTapSlop;
    }

    private void readPoints(MotionEvent event) {
        // Pointer indexes 0 and 1 are the first two fingers in the event. The points are cut to
        // whole pixels, while span and angle use the floats.
        point0.set((int) event.getX(0), (int) event.getY(0));
        point1.set((int) event.getX(1), (int) event.getY(1));
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        currentSpan = (float) Math.sqrt(dx * dx + dy * dy);
        // atan2 gives -180..180 degrees, measured from pointer 0 towards pointer 1.
        currentAngle = Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Leaves lastTapEvent alone, so a double tap can span two gestures.
     */
    private void reset() {
        scrolling = false;
        multiTouch = false;
        downEvent = null;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
