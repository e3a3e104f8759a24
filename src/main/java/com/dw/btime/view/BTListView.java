/*
 * Adds a pull-down-to-refresh gesture to a ListView by watching touch events and keeping a single
 * state value. A press while the first item is showing starts tracking, and moves switch between
 * the pull and release states by the distance pulled. Lifting in the release state enters the
 * refreshing state and calls onRefresh. The gesture then ignores touches until onRefreshComplete
 * sets the state back to done, and each state change is reported through onChanged.
 */
package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that refreshes when it is pulled down from its top and let go. getState() is
 * STATE_DONE (3) while no refresh runs.
 */
public class BTListView extends ListView {
    public static final int STATE_RELEASE_TO_REFRESH = 0;
    public static final int STATE_PULL_TO_REFRESH = 1;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_DONE = 3;

    public interface OnRefreshListener {
        void onRefresh();

        /** The pull state changed. */
        void onChanged();
    }

    private OnRefreshListener mRefreshListener;
    private int mState = STATE_DONE;
    /**
     * -1 means no pull is being tracked for the current touch.
     */
    private float mStartY = -1;
    private final int mPullDistance;

    public BTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80 dp in pixels, for example 160 at density 2.
        mPullDistance = (int) (80 * context.getResources().getDisplayMetrics().density);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void onRefreshComplete() {
        setState(STATE_DONE);
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mRefreshListener != null) {
                mRefreshListener.onChanged();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState != STATE_REFRESHING) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Tracking starts only when position 0 is the first visible item; otherwise
                    // the drag is a plain scroll.
                    mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mStartY >= 0) {
                        // From a start y of 100 with a 160-pixel threshold, y 260 gives
                        // release-to-refresh, and moving back to y 200 returns to pull-to-refresh.
                        setState(ev.getY() - mStartY >= mPullDistance ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel never starts a refresh, even past the threshold.
                    if (mState == STATE_RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
                        setState(STATE_REFRESHING);
                        if (mRefreshListener != null) {
                            mRefreshListener.onRefresh();
                        }
                    } else {
                        setState(STATE_DONE);
                    }
                    mStartY = -1;
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
