package com.dw.btime.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the large view one page at a time and reports, once the pager rests, whether it stayed on
 * the current page or settled on another.
 */
public abstract class LargeViewPagerSnapHelper extends PagerSnapHelper {

    private final LinearLayoutManager mLayoutManager;
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }
            View snapView = findSnapView(mLayoutManager);
            if (snapView == null) {
                return;
            }
            int newIndex = mLayoutManager.getPosition(snapView);
            int currentIndex = getCurrentIndex();
            if (newIndex == currentIndex) {
                onCurrentKeepIdle(newIndex);
            } else {
                onCompletePageChanged(currentIndex, newIndex, true);
            }
        }
    };

    /** The helper still has to be attached to recyclerView, whose layout manager this is. */
    public LargeViewPagerSnapHelper(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    /** The page the screen shows now. */
    public abstract int getCurrentIndex();

    /** The pager came to rest on the current page. */
    public abstract void onCurrentKeepIdle(int newIndex);

    /** The pager came to rest on another page. */
    public abstract void onCompletePageChanged(int prevIndex, int newIndex, boolean autoPlay);
}
