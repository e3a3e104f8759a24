package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * A container that asks its listener to refresh when its content, already at its top, is pulled
 * down and let go, or when refresh() is called. startRefresh shows a refresh the owner started
 * itself; finishRefresh ends either.
 */
public class RefreshableView extends LinearLayout {

    public interface RefreshListener {
        void onDoRefresh(RefreshableView view);
    }

    private RefreshListener mRefreshListener;
    private boolean mRefreshEnabled = true;
    private boolean mRefreshing;
    private float mStartY = -1;
    private final int mPullDistance;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = (int) (80 * context.getResources().getDisplayMetrics().density);
    }

    public void setRefreshListener(RefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        mRefreshEnabled = enabled;
    }

    /** Marks a refresh as running; force also scrolls a list content back to its top. */
    public void startRefresh(boolean force) {
        if (force && getChildCount() > 0 && getChildAt(0) instanceof AbsListView) {
            ((AbsListView) getChildAt(0)).setSelection(0);
        }
        mRefreshing = true;
    }

    /** Marks a refresh as running without moving the content. */
    public void startRefresh() {
        startRefresh(false);
    }

    public void finishRefresh() {
        mRefreshing = false;
    }

    /** Starts a refresh as a pull would. */
    public void refresh() {
        mRefreshing = true;
        if (mRefreshListener != null) {
            mRefreshListener.onDoRefresh(this);
        }
    }

    private boolean contentAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        if (getChildAt(0) instanceof AbsListView) {
            AbsListView list = (AbsListView) getChildAt(0);
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return getChildAt(0).getScrollY() == 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mRefreshEnabled && !mRefreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartY = contentAtTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mStartY >= 0 && ev.getY() - mStartY >= mPullDistance) {
                        refresh();
                    }
                    mStartY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mStartY = -1;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
