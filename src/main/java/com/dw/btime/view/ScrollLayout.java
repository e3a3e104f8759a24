/*
 * Arranges children in one row, each as wide as the layout, and shows one page at a time through
 * the scroll offset. Dragging scrolls directly. On release, the fling speed or the nearest page
 * picks the target. snapToScreen starts a Scroller, and computeScroll plays it out frame by frame.
 * curScreen ties these together: layout restores it, touch handling reads it, and the listener
 * hears only when it changes.
 */
package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the layout; a swipe turns to the next or previous page.
 */
public class ScrollLayout extends ViewGroup {

    public interface OnPageSelectedListener {
        void onPageSelected(int page);
    }

    /**
     * Compared with velocity in pixels per second, since the tracker is computed over 1000 ms.
     */
    private static final int SNAP_VELOCITY = 600;
    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private OnPageSelectedListener listener;
    private int curScreen;
    private int pageCount;
    private float lastX;
    private boolean dragging;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageCount(int count) {
        pageCount = count;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurScreen() {
        return curScreen;
    }

    public void setPageSelectListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child gets exactly the layout's width. Its height is at most the layout's, or
            // unbounded when the layout's height is unspecified.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Gone children take no place in the row.
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
                left += child.getMeasuredWidth();
            }
        }
        // After any layout the view jumps to the current page without animation, for example after
        // a size change.
        scrollTo(curScreen * getWidth(), 0);
    }

    public void snapToScreen(int screen) {
        // Clamped by the child count. Example: screen 5 with three children becomes 2, and -1
        // becomes 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int delta = screen * getWidth() - getScrollX();
        // The duration in ms equals the distance in pixels, so a 540 px move lasts 540 ms and a
        // zero delta ends at once.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        if (screen != curScreen) {
            curScreen = screen;
            if (listener != null) {
                listener.onPageSelected(screen);
            }
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame takes the Scroller's next position, and postInvalidate asks for another call
        // until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                // A down while a snap is still running is intercepted at once, so the moving page
                // can be caught by the finger.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Otherwise touches go to the children until the finger moves more than the touch
                // slop horizontally, which leaves taps to them.
                if (Math.abs(ev.getX() - lastX) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Content moves opposite to the finger, and nothing bounds the offset here. Going
                // past the first or last page is corrected only by the snap on release.
                int dx = (int) (lastX - event.getX());
                lastX = event.getX();
                scrollBy(dx, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Positive velocity means the finger moves right, which goes back a page. A fast
                // swipe turns only one page, from the current one.
                if (velocity > SNAP_VELOCITY && curScreen > 0) {
                    snapToScreen(curScreen - 1);
                } else if (velocity < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
                    snapToScreen(curScreen + 1);
                } else {
                    // Rounds to the nearest page. Example: width 1000, scrollX 1600 gives 2100 /
                    // 1000 = 2, and scrollX 1400 gives 1. The max guards against a zero width.
                    snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
                }
                // The tracker is released at the end of each gesture and obtained again on the
                // next event.
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
