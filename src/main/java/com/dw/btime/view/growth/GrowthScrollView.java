/*
 * A horizontal scroll view that reports each scroll change, together with itself, to a listener,
 * and that can hold a start position until the next layout pass. Call initScrollTo before or
 * during setup, and onLayout applies it once.
 */
package com.dw.btime.view.growth;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class GrowthScrollView extends HorizontalScrollView {
    public interface onScrollChangedListener {
        public void onScrollChanged(GrowthScrollView view, int l, int t,
                int oldl, int oldt);
    }
    
    private onScrollChangedListener scrollListener;
    /**
     * -1 means no scroll is pending. So -1 itself cannot be requested as a target.
     */
    private int pendingScrollX = -1;

    public GrowthScrollView(Context context) {
        super(context);
    }
    public GrowthScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
    
    public void setOnScrollChangedListener(onScrollChangedListener listener) {
        scrollListener = listener;
    }
    
    public void initScrollTo(int x) {
        pendingScrollX = x;
    }
    
    /**
     * The pending scroll is applied after super.onLayout, once the child has been measured.
     * scrollTo clamps to the content width, which is not known before then. The position is
     * cleared afterwards so later layouts don't jump back.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollX != -1) {
            scrollTo(pendingScrollX, getScrollY());
            pendingScrollX = -1;
        }
    }
}
