/*
 * Builds its whole layout in code: a vertical, centered column holding a horizontal bar, a sync
 * icon and a slogan, each shown or hidden on its own by the owning view. The bar shows how far the
 * pull has gone and the icon spins while a refresh runs. Starting or stopping the spin is kept
 * apart from the icon's visibility, so a caller shows or hides the icon and starts or stops it as
 * separate calls.
 */
package com.dw.btime.base_library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dw.btime.base_library.R;
import com.dw.core.utils.ScreenUtils;

/**
 * Progress header a RefreshableView drives: a bar that follows the pull (level 21 is the header
 * fully shown), a spinner while refreshing, and a slogan line.
 */
public class RefreshProgressView extends FrameLayout {
    /**
     * Used as the bar's maximum, so setLevel(21) fills it and setLevel(10) shows it a little under
     * half full.
     */
    private static final int FULL_LEVEL = 21;

    private final ProgressBar mDownProgress;
    private final ImageView mProgress;
    private final TextView mSlogan;
    private final RotateAnimation mSpin;

    public RefreshProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bar and the icon share one 32dp square, converted to pixels for this screen's
        // density.
        int size = ScreenUtils.dp2px(context, 32);

        mDownProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mDownProgress.setMax(FULL_LEVEL);
        box.addView(mDownProgress, new LinearLayout.LayoutParams(size, size));

        mProgress = new ImageView(context);
        mProgress.setImageResource(android.R.drawable.ic_popup_sync);
        mProgress.setVisibility(View.GONE);
        box.addView(mProgress, new LinearLayout.LayoutParams(size, size));

        mSlogan = new TextView(context);
        mSlogan.setText(R.string.str_refresh_slogan);
        mSlogan.setVisibility(View.GONE);
        box.addView(mSlogan, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Turns around the icon's own center; with a linear interpolator each 800 ms turn runs at
        // an even speed, and it repeats until stopProgress clears it.
        mSpin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mSpin.setInterpolator(new LinearInterpolator());
        mSpin.setDuration(800);
        mSpin.setRepeatCount(Animation.INFINITE);
    }

    /**
     * ProgressBar clamps values above FULL_LEVEL to its maximum.
     */
    public void setLevel(int level) {
        mDownProgress.setProgress(level);
    }

    public void setDownProgressVisible(boolean visible) {
        mDownProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressVisible(boolean visible) {
        mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSloganVisible(boolean visible) {
        mSlogan.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void startProgress() {
        mProgress.startAnimation(mSpin);
    }

    public void stopProgress() {
        mProgress.clearAnimation();
    }
}
