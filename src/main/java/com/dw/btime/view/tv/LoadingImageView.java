/*
 * Spinner image: start runs an endless one-second turn about the view's centre, and stop clears
 * it.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A spinner: its image turns while it is started.
 */
public class LoadingImageView extends ImageView {

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // Pivots at half the view's own width and height, so the image turns about its centre.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // Repeats until stop clears the animation.
        rotate.setRepeatCount(Animation.INFINITE);
        // Linear timing keeps the speed even, with no slowing at the end of each turn.
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stop() {
        clearAnimation();
    }
}
