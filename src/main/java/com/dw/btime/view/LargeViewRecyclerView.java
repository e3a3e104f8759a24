package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The horizontal pager of the large view. A drag is left to the page while the page itself can
 * still scroll that way (a zoomed photo); the remote's left and right keys turn the page.
 */
public class LargeViewRecyclerView extends RecyclerView {

    public interface OnHorizontalScrollListener {
        /** Whether the current page can scroll itself in the direction (negative: left). */
        boolean canScrollHorizontally(int direction);
    }

    private OnHorizontalScrollListener mOnHorizontalScrollListener;
    private float mDownX;

    public LargeViewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHorizontalScrollListener(OnHorizontalScrollListener listener) {
        mOnHorizontalScrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = e.getX();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mOnHorizontalScrollListener != null) {
            float dx = e.getX() - mDownX;
            // A finger moving left scrolls the content to the right.
            if (dx != 0 && mOnHorizontalScrollListener.canScrollHorizontally(dx < 0 ? 1 : -1)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int position = getCenterPosition();
                if (position != NO_POSITION && getAdapter() != null) {
                    int target = position + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    if (target >= 0 && target < getAdapter().getItemCount()) {
                        smoothScrollToPosition(target);
                    }
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The adapter position of the page nearest the middle. */
    private int getCenterPosition() {
        int center = getWidth() / 2;
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getChildAdapterPosition(child);
            }
        }
        return best;
    }
}
