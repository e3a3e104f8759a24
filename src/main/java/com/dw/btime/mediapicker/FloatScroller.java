/*
 * Moves a point from a start by a given delta over a duration in float pixels, easing out so it
 * slows near the end. startScroll sets the start, then each computeScrollOffset call advances to
 * the animation clock's time and getCurrX reads the result.
 */
package com.dw.btime.mediapicker;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A scroll in float pixels over a duration, slowing down towards its end.
 */
public class FloatScroller {
    private final Interpolator interpolator = new DecelerateInterpolator();
    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;
    private float currX;
    private float currY;
    private long startTime;
    private int duration;
    private boolean finished = true;

    public FloatScroller(Context context) {
    }

    public void startScroll(float startX, float startY, float dx, float dy, int duration) {
        this.startX = startX;
        this.startY = startY;
        this.deltaX = dx;
        this.deltaY = dy;
        this.currX = startX;
        this.currY = startY;
        // A duration of zero or less becomes 1 ms, which also keeps the division in
        // computeScrollOffset away from zero.
        this.duration = Math.max(duration, 1);
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.finished = false;
    }

    /** Moves to the current time; false once the scroll had already ended. */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }
        long passed = AnimationUtils.currentAnimationTimeMillis() - startTime;
        // Past the end the position snaps to exactly start plus delta, and this call still returns
        // true so the final position is drawn once.
        if (passed >= duration) {
            currX = startX + deltaX;
            currY = startY + deltaY;
            finished = true;
        } else {
            // Halfway through, the decelerate curve gives 0.75 of the delta.
            float t = interpolator.getInterpolation((float) passed / duration);
            currX = startX + deltaX * t;
            currY = startY + deltaY * t;
        }
        return true;
    }

    public float getCurrX() {
        return currX;
    }
}
