/*
 * Hosts a ViewPager2 inside a CardView and advances it one page at a time on a main-thread
 * Handler, wrapping from the last page to the first, or the reverse when the direction is LEFT.
 * Each SCROLL_WHAT message scrolls once and reschedules itself after interval plus
 * pagerScrollDuration. Meanwhile a single-thread scheduler posts the checker runnable every 500
 * ms; it stops the cycle when the view is hidden or off screen and restarts it when the view
 * reappears. The stopType bitmask records why scrolling stopped, so a user stop or a finger still
 * on the pager keeps the checker from restarting it. At construction the pager's internal layout
 * manager is swapped through reflection for a proxy whose smooth scrolls last a fixed time derived
 * from pagerScrollDuration.
 */
package com.dw.btime.base_library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 +-----------------------------------------------<br>
 *
 * 自动循环切换ViewPager2<br>
 *
 * 1.支持自动切换和手动切换，切换时间间隔为{@link #interval } 毫秒。<br>
 * 2.自动和手动均支持方向切换，方向配置请查看{@link #setDirection}。<br>
 * 3.支持开始/暂停自动切换，由外部控制。<br>
 * 4.图片的切换动画的时间为{@link #pagerScrollDuration}<br>
 * 5.当View的{attachedToWindow == false,
 * hasWindowFocus == false，windowVisibility !=
 * visible，width,height,alpha,isShown}状态时暂停自动切换，恢复时重新开始自动切换。<br>
 * 6.如果需要触摸时暂停自动切换，请配置{@link #setStopScrollWhenTouch(boolean)}为true<br>
 *
 +-----------------------------------------------<br>
 */
public class AutoScrollViewPagerV2 extends CardView {
    public static final String TAG = "AutoScrollViewPagerV2";

    /**
     * Message code for the only message kind the handler schedules; stop() and sendScrollMessage
     * remove pending messages by this code.
     */
    public static final int SCROLL_WHAT = 0;
    /**
     * Direction values for scrollOnce: LEFT steps to the previous page, and any other value steps
     * to the next one.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final long DEFAULT_INTERVAL = 2000;

    /**
     * Base delay in ms between automatic page changes. The handler reads it each time it
     * reschedules, so a value set through setInterval applies from the next reschedule, not to the
     * message already queued.
     */
    public long interval = DEFAULT_INTERVAL;
    /**
     * Bit flags combined into stopType: STOP_BY_USER is 1, STOP_BY_TOUCH 2 and STOP_BY_DETACH 4,
     * so several reasons can be recorded at once; start() clears them all back to UN_KNOW.
     */
    public final int UN_KNOW = 0;
    public final int STOP_BY_USER = 1;
    public final int STOP_BY_TOUCH = 1 << 1;
    public final int STOP_BY_DETACH = 1 << 2;

    public boolean stopScrollWhenTouch = true;
    public int direction = RIGHT;
    public long pagerScrollDuration = 800;
    /**
     * True from start() until stop(), or until the handler finds fewer than two pages; start()
     * returns early while it is set.
     */
    public volatile boolean isAutoScroll = false;
    public boolean mEnableTouchScroll = true;
    /**
     * When false, neither attaching nor the periodic checker starts scrolling, and startAutoScroll
     * does not launch the checker.
     */
    public volatile boolean startScrollWhenViewInScreen = true;
    /**
     * Set by a touch-down that interrupted auto scrolling; only the handler clears it, when the
     * next scroll message fires.
     */
    public volatile boolean isStopByTouch = false;
    public volatile int stopType = UN_KNOW;
    public Handler handler;

    public OnEventUpListener mOnEventUpListener;
    public ScheduledExecutorService mExecutorService;
    public OnPageChangeCallback mOnPageChangeCallback;

    public ViewPager2 viewPager2;

    /**
     * onClick点击效果捕捉
     */
    public static final int OFFSET = 15;
    /**
     * Touch tracking for click detection: xDown/yDown hold the down position, lastX/lastY the
     * previous move position, and the two distances sum the absolute movement on each axis since
     * the down event.
     */
    public float xDown = 0.0f;
    public float yDown = 0.0f;
    public float lastX = 0.0f;
    public float lastY = 0.0f;
    public float xDistance = 0.0f, yDistance = 0.0f;
    /**
     * Set on ACTION_UP when the finger ended within OFFSET px of where it went down; read by
     * onTouchEvent.
     */
    public boolean couldCallClick = false;
    /**
     * Full-display rectangle from the real metrics, built lazily and cached after the first
     * success.
     */
    public Rect screenRect;

    public AutoScrollViewPagerV2(@NonNull Context context) {
        this(context, null);
    }

    public AutoScrollViewPagerV2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollViewPagerV2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        setCardElevation(0);
    }

    /**
     * Creates the handler first, so it exists before onAttachedToWindow calls start(). Then it
     * adds the child pager filling this card, forwards its page callbacks and installs the proxy
     * layout manager.
     */
    private void init(@NonNull Context context) {
        handler = new StaticHandler(this);
        viewPager2 = new ViewPager2(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(viewPager2, params);

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // The listener field is read on every callback, so setOnPageChangeCallback can be
                // called at any time, including with null.
                if (mOnPageChangeCallback != null) {
                    mOnPageChangeCallback.onPageScrollStateChanged(state);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                if (mOnPageChangeCallback != null) {
                    mOnPageChangeCallback.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (mOnPageChangeCallback != null) {
                    mOnPageChangeCallback.onPageSelected(position);
                }
            }
        });

        initViewPagerScrollProxy();
    }


    /**
     * Swaps the layout manager of ViewPager2's internal RecyclerView for a ProxyLayoutManger and
     * points the internal references reached through reflection at the proxy. Any failure is
     * printed and leaves the steps already done in place.
     */
    private void initViewPagerScrollProxy() {
        try {
            // ViewPager2 keeps its RecyclerView as its first child; the casts throw if that does
            // not hold, and the catch blocks absorb it.
            RecyclerView recyclerView = (RecyclerView) viewPager2.getChildAt(0);
            //关闭过度滚动
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

            RecyclerView.LayoutManager layoutManger = recyclerView.getLayoutManager();
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManger;

            ProxyLayoutManger proxyLayoutManger = new ProxyLayoutManger(getContext(), linearLayoutManager);
            recyclerView.setLayoutManager(proxyLayoutManger);

            // Setting the new manager detaches the original one from the RecyclerView. Writing the
            // RecyclerView back into the original's mRecyclerView field lets the calls the proxy
            // forwards to it still operate on the list.
            Field mRecyclerView = RecyclerView.LayoutManager.class.getDeclaredField("mRecyclerView");
            mRecyclerView.setAccessible(true);
            mRecyclerView.set(linearLayoutManager, recyclerView);

            // Replaces the value in ViewPager2's field g with the proxy.
            Field PagerLayoutManger = ViewPager2.class.getDeclaredField("g");
            PagerLayoutManger.setAccessible(true);
            PagerLayoutManger.set(viewPager2, proxyLayoutManger);

            // 让滚动事件适配器使用代理LayoutManager
            Field mScrollEventAdapter = ViewPager2.class.getDeclaredField("o");
            // Field o is read, not replaced; only its mLayoutManager is overwritten, and only when
            // the object exists. Field l below follows the same pattern.
            mScrollEventAdapter.setAccessible(true);
            Object ScrollEventAdapter = mScrollEventAdapter.get(viewPager2);
            if (null != ScrollEventAdapter) {
                Field mLayoutManager = ScrollEventAdapter.getClass().getDeclaredField("mLayoutManager");
                mLayoutManager.setAccessible(true);
                mLayoutManager.set(ScrollEventAdapter, proxyLayoutManger);
            }

            // 让页面变化事件分发器使用代理LayoutManager
            Field mPageChangeEventDispatcher = ViewPager2.class.getDeclaredField("l");
            mPageChangeEventDispatcher.setAccessible(true);
            Object PageChangeEventDispatcher = mPageChangeEventDispatcher.get(viewPager2);
            if (null != PageChangeEventDispatcher) {
                Field mLayoutManager = PageChangeEventDispatcher.getClass().getDeclaredField("mLayoutManager");
                mLayoutManager.setAccessible(true);
                mLayoutManager.set(PageChangeEventDispatcher, proxyLayoutManger);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableTouchScroll() {
        mEnableTouchScroll = false;
    }

    public void enableTouchScroll() {
        mEnableTouchScroll = true;
    }

    /**
     * Returns the cached display size as a rectangle at the origin. When the display is
     * unavailable or the lookup throws, it returns null and tries again on the next call.
     * getRealMetrics includes the system bars, so the rectangle covers the whole physical screen.
     */
    private Rect getScreenRect() {
        try{
            if (screenRect == null) {
                WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display defaultDisplay = windowManager.getDefaultDisplay();
                if (defaultDisplay != null) {
                    defaultDisplay.getRealMetrics(displayMetrics);
                    screenRect = new Rect(0, 0, 0, 0);
                    screenRect.right = displayMetrics.widthPixels;
                    screenRect.bottom = displayMetrics.heightPixels;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return screenRect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A down while scrolling stops the cycle and sets the touch bit. Up or cancel clears only
        // that bit and leaves isAutoScroll false, so the checker restarts scrolling on a later
        // pass, about every 500 ms, if the view is still visible.
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && isAutoScroll()) {
                isStopByTouch = true;
                stopType = stopType | STOP_BY_TOUCH;
                stop();
            } else if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                stopType = stopType & ~STOP_BY_TOUCH;
            }
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                couldCallClick = false;
                yDistance = xDistance = 0f;
                xDown = lastX = ev.getX();
                yDown = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                // Distances add absolute steps, so a finger moving 10 px right and then 10 px left
                // counts 20 px horizontally even though it ends where it started.
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;

                // 这里横向滑动事件拦截成功之后，由于没有事件拦截，事件的滑动就交给ViewPager2来做
                if (xDistance > yDistance && mEnableTouchScroll) {
                    // Once horizontal travel exceeds vertical travel, ancestors are told not to
                    // intercept for the rest of the gesture, so a vertically scrolling parent
                    // leaves the swipe to the pager; disableTouchScroll turns this off.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The up listener fires on every release, whether or not it counts as a click.
                if (mOnEventUpListener != null) {
                    mOnEventUpListener.onUp();
                }
                float moveX = ev.getX();
                float moveY = ev.getY();
                // Both axes must stay within OFFSET: a release 10 px right and 20 px down of the
                // down point is not a click.
                if (Math.abs(yDown - moveY) <= OFFSET && Math.abs(xDown - moveX) <= OFFSET) {
                    couldCallClick = true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only reached when no child consumed the event. For a click-sized release it runs the
        // click listener, lets CardView process the up as well, and reports the event as handled.
        if (couldCallClick && event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            super.onTouchEvent(event);
            // Posted so it runs after this dispatch ends; it smooth-scrolls to the page that is
            // already current.
            post(new Runnable() {
                @Override
                public void run() {
                    setCurrentItem(getCurrentItem());
                }
            });
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * 开始自动切换<br>
     * 间隔为{@link #interval}查看当前传入。
     *
     */
    private void start() {
        start(interval);
    }

    /**
     * Does nothing while already scrolling, so a second call neither resets stopType nor changes
     * the pending delay. Otherwise it clears every stop reason and queues the first scroll after
     * the given delay.
     */
    private void start(long interval) {
        if (isAutoScroll) {
            return;
        }
        stopType = UN_KNOW;
        isAutoScroll = true;
        sendScrollMessage(interval);
    }

    /**
     * 便于外部控制，将开始自动切换界定到交由外部使用开启定时检测任务
     *
     * @param delay 首次切换的延迟
     */
    public void startAutoScroll(long delay) {
        // Because start() clears stopType, this is the call that lifts a stopAutoScroll. The first
        // page change comes after delay, and later ones after interval plus pagerScrollDuration.
        start(delay);
        if (startScrollWhenViewInScreen) {
            startAutoScrollCheck();
        }
    }

    public void startAutoScroll() {
        startAutoScroll(interval);
    }

    /**
     * Keeps at most one live scheduler: a call while one runs does nothing, and a new one is made
     * only after stopAutoScrollCheck has shut the previous one down. The first check is posted
     * immediately, then one every 500 ms.
     */
    private void startAutoScrollCheck() {
        //注意：一定要在可以获取到viewPager2及其去内部adapter
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("autoScrollCheck-Thread");
                    return thread;
                }
            });
            mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(checker);
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 停止自动切换<br>
     * 会终止发送handler的消息，不影响用户正在pager的touch事件。
     *
     */
    private void stop() {
        isAutoScroll = false;
        // Removing the pending message is what halts the cycle, since each handled message
        // schedules the next.
        handler.removeMessages(SCROLL_WHAT);
    }

    /**
     * A user stop sets STOP_BY_USER, which both the checker and onAttachedToWindow respect, and
     * shuts down the periodic check; only startAutoScroll clears the flag again.
     */
    public void stopAutoScroll() {
        stopType = stopType | STOP_BY_USER;
        stopAutoScrollCheck();
        stop();
    }



    /**
     * shutdownNow cancels the periodic task, and removing checker drops a check that was already
     * posted to the handler but has not yet run.
     */
    private void stopAutoScrollCheck() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        handler.removeCallbacks(checker);
    }

    private void sendScrollMessage(long delay) {
        /** remove messages before, keeps one message is running at most **/
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, delay);
    }

    /**
     * set view pager orientation
     */
    public AutoScrollViewPagerV2 setOrientation(int orientation) {
        if (viewPager2 != null) {
            viewPager2.setOrientation(orientation);
        }
        return this;
    }

    /**
     * setting  view corners radius
     */
    public AutoScrollViewPagerV2 setViewRoundCorners(float corners) {
        setRadius(corners);
        return this;
    }

    /**
     * set view pager adapter
     */
    public AutoScrollViewPagerV2 setAdapter(@Nullable RecyclerView.Adapter adapter) {
        if (null != viewPager2) {
            viewPager2.setAdapter(adapter);
        }
        return this;
    }

    public AutoScrollViewPagerV2 setOffscreenPageLimit(int limit) {
        if (null != viewPager2) {
            viewPager2.setOffscreenPageLimit(limit);
        }
        return this;
    }

    /**
     * The pager's first child is its RecyclerView; toggling nested scrolling there controls
     * whether its drags are offered to nested-scrolling parents.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setViewPagerNestedScrollingEnabled(boolean isNestedScrollingEnabled) {
        View childAt = viewPager2.getChildAt(0);
        if (null != childAt) {
            childAt.setNestedScrollingEnabled(isNestedScrollingEnabled);
        }
    }

    /**
     * Moves one page with smooth scrolling and wraps at both ends. With 5 pages, RIGHT from page 4
     * gives 5, which wraps to 0, and LEFT from page 0 gives -1, which wraps to 4. It returns false
     * without moving when there is no adapter or fewer than two items, and the handler then ends
     * the cycle.
     */
    public boolean scrollOnce() {
        int currentItem = viewPager2.getCurrentItem();
        if (null != viewPager2.getAdapter() && viewPager2.getAdapter().getItemCount() > 1) {
            int count = viewPager2.getAdapter().getItemCount();
            int next;
            if (direction == LEFT) {
                next = currentItem - 1;
            } else {
                next = currentItem + 1;
            }
            if (next >= count) {
                next = 0;
            } else if (next < 0) {
                next = count - 1;
            }
            viewPager2.setCurrentItem(next, true);
            return true;
        }
        return false;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (null != viewPager2) {
            viewPager2.setCurrentItem(item, smoothScroll);
        }
    }

    public int getCurrentItem() {
        if (null != viewPager2) {
            return viewPager2.getCurrentItem();
        }
        // -1 is returned only when the pager is absent.
        return -1;
    }


    public boolean isAutoScroll() {
        return isAutoScroll;
    }

    public boolean isStopByTouch() {
        return isStopByTouch;
    }

    public boolean isStopScrollWhenTouch() {
        return stopScrollWhenTouch;
    }

    public AutoScrollViewPagerV2 setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    /**
     * 切换时间间隔设置<br>
     *
     * @param interval 间隔时间/ms
     */
    public AutoScrollViewPagerV2 setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public int getDirection() {
        // Any value other than LEFT is reported as RIGHT, matching how scrollOnce treats it.
        return direction == LEFT ? LEFT : RIGHT;
    }

    /**
     * 切换动画时间长短<br>
     * default is 800ms.
     *
     * @param duration 切换动画时间
     */
    public AutoScrollViewPagerV2 setPagerScrollDuration(long duration) {
        this.pagerScrollDuration = duration;
        return this;
    }

    public AutoScrollViewPagerV2 setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
        return this;
    }

    public AutoScrollViewPagerV2 autoScrollWhenAttach(boolean autoScrollWhenAttach) {
        this.startScrollWhenViewInScreen = autoScrollWhenAttach;
        return this;
    }

    public void setOnEventUpListener(OnEventUpListener listener) {
        mOnEventUpListener = listener;
    }

    public void setOnPageChangeCallback(OnPageChangeCallback onPageChangeCallback) {
        mOnPageChangeCallback = onPageChangeCallback;
    }

    public interface OnEventUpListener {
        void onUp();
    }

    public interface OnPageChangeCallback {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    /**
     * Posted to the main looper by the executor thread every 500 ms, so it reads views and calls
     * stop/start on the UI thread; shared flags are volatile.
     */
    public final Runnable checker = new Runnable() {
        @Override
        public void run() {
            if (!startScrollWhenViewInScreen)
                return;
            // With no adapter or a single page there is nothing to rotate, so the checker neither
            // starts nor stops anything.
            if (null == viewPager2.getAdapter() || viewPager2.getAdapter().getItemCount() <= 1)
                return;
            // While running, the checker only stops scrolling when the view is hidden. While idle,
            // it restarts only if the view is visible and on screen and no user or touch stop is
            // recorded; start() then waits a full interval before the first change.
            if (isAutoScroll) {
                if (!isViewRealVisible() || !isViewInScreen()) {
                    stop();
                }
            } else {
                if (isViewRealVisible() && isViewInScreen() && isNotStopByUser() && isNotStopByTouch()) {
                    start();
                }
            }

        }
    };

    /**
     * Walks from this view up to the root, carrying this view's visible rectangle into each
     * ancestor's coordinates. Each step intersects the view's clip bounds, shifts by the view's
     * position, removes the ancestor's scroll offset and clips to the ancestor's size. An empty
     * intersection anywhere means hidden; otherwise the result, trimmed to this view's size, must
     * overlap the real screen rectangle.
     */
    private boolean isViewInScreen() {
        try{
            if (getWidth() == 0 || getHeight() == 0) {
                return false;
            }

            Rect rect = null;
            View view = this;

            while (true) {
                Rect tRect = view.getClipBounds();
                ViewParent parent = view.getParent();

                final int top = view.getTop();
                final int left = view.getLeft();
                final int right = view.getRight();
                final int bottom = view.getBottom();

                if (rect == null) {
                    rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                }

                if (tRect != null) {
                    rect.intersect(tRect);
                }

                // For example, a 100x50 rect in a view whose left is 20 and top is 300 becomes
                // 20,300 to 120,350 in the parent; a parent scrolled down by 280 then shifts it to
                // 20,20 to 120,70.
                rect.offset(left, top);

                if (rect.right > right) {
                    rect.right = right;
                }
                if (rect.bottom > bottom) {
                    rect.bottom = bottom;
                }


                if (parent instanceof ViewGroup) {
                    final int width = ((ViewGroup) parent).getWidth();
                    final int height = ((ViewGroup) parent).getHeight();

                    rect.offset(-((ViewGroup) parent).getScrollX(), -((ViewGroup) parent).getScrollY());

                    if (!rect.intersect(0, 0, width, height)) {
                        rect.setEmpty();
                        break;
                    }

                    // Reaching the root ends the walk after clipping to it, by setting parent to
                    // null.
                    if (parent != view.getRootView()) {
                        view = (View) parent;
                    } else {
                        parent = null;
                    }
                } else {
                    rect.setEmpty();
                }

                if (parent == null) {
                    break;
                }
            }

            if (rect == null) {
                return false;
            }

            if (rect.width() > getWidth()) {
                rect.right = rect.left + getWidth();
            }

            if (rect.height() > getHeight()) {
                rect.bottom = rect.top + getHeight();
            }

            // intersect also trims rect, but only its true or false result is used; a missing
            // screen rectangle counts as not on screen.
            return getScreenRect() != null && rect.intersect(getScreenRect());
        }catch (Exception e){
            // 计算失败时按可见处理
            return true;
        }
    }

    private boolean isViewRealVisible() {
        // True only when the window has focus and is visible, the view is not fully transparent,
        // its size is non-zero, and it and all its ancestors are shown; losing window focus alone
        // is enough to stop scrolling.
        return this.hasWindowFocus() && this.getWindowVisibility() == View.VISIBLE && (this.getAlpha() > 0f) && getWidth() > 0 && getHeight() > 0 && this.isShown();
    }

    private boolean isNotStopByUser() {
        // Masking keeps other reasons from affecting the test: with stopType 3 (user and touch),
        // both this and isNotStopByTouch return false.
        return (stopType & STOP_BY_USER) != STOP_BY_USER;
    }

    private boolean isNotStopByTouch() {
        return (stopType & STOP_BY_TOUCH) != STOP_BY_TOUCH;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (startScrollWhenViewInScreen && isNotStopByUser()) {
            start();
            //通过检测的方式去启动自动播放
            startAutoScrollCheck();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isAutoScroll) {
            stopType = stopType | STOP_BY_DETACH;
        }
        stopAutoScrollCheck();
        stop();
    }



    /**
     * Runs on the main looper and holds the pager weakly, so a queued delayed message does not
     * keep a detached view alive; once the pager is collected, messages are ignored.
     */
    public static class StaticHandler extends Handler {
        public final WeakReference<AutoScrollViewPagerV2> autoScrollViewPager;

        public StaticHandler(AutoScrollViewPagerV2 viewpager) {
            super(Looper.getMainLooper());
            autoScrollViewPager = new WeakReference<>(viewpager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCROLL_WHAT:
                    AutoScrollViewPagerV2 pager = autoScrollViewPager.get();
                    if (pager != null) {
                        // Each step clears the touch-interrupt flag and, after a successful move,
                        // queues the next step. With the defaults, 2000 + 800 gives 2800 ms
                        // between page changes, because the animation time is included.
                        pager.isStopByTouch = false;
                        if (pager.scrollOnce()) {
                            pager.sendScrollMessage(pager.interval + pager.pagerScrollDuration);
                        } else {
                            // A failed move ends the cycle without touching stopType, so the
                            // checker may restart it once there are enough pages.
                            pager.isAutoScroll = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 内部用到的动画效果
     */
    public class ProxyLayoutManger extends LinearLayoutManager {
        /**
         * The original ViewPager2 layout manager. Accessibility handling, child-rectangle requests
         * and extra layout space are forwarded to it rather than computed by this instance.
         */
        public final RecyclerView.LayoutManager layoutManager;

        public ProxyLayoutManger(Context context, LinearLayoutManager linearLayoutManager) {
            super(context, linearLayoutManager.getOrientation(), false);
            layoutManager = linearLayoutManager;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, @NonNull AccessibilityNodeInfoCompat info) {
            layoutManager.onInitializeAccessibilityNodeInfo(recycler, state, info);
        }

        @Override
        public void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
            // Invokes the method on the original manager by reflection. getDeclaredMethod looks
            // only in that exact runtime class, and the parameter types are taken from the runtime
            // classes of the arguments. Failures are printed and leave extraLayoutSpace as it was
            // passed in.
            try {
                Method calculateExtraLayoutSpace = layoutManager.getClass()
                        .getDeclaredMethod("calculateExtraLayoutSpace", state.getClass(),
                                extraLayoutSpace.getClass());
                calculateExtraLayoutSpace.setAccessible(true);
                calculateExtraLayoutSpace.invoke(layoutManager, state, extraLayoutSpace);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean performAccessibilityAction(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int action, @Nullable Bundle args) {
            return layoutManager.performAccessibilityAction(recycler, state, action, args);
        }

        @Override
        public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
            return layoutManager.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // Every smooth scroll uses a scroller whose deceleration time is a fixed fraction of
            // pagerScrollDuration, regardless of distance; with the default 800 ms, 800 * 0.6644 =
            // 531.52, truncated to 531. The duration is read on each call, so the setter affects
            // the next scroll.
            final int smoothLinear = (int) (pagerScrollDuration * 0.6644);
            LinearSmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        public int calculateTimeForDeceleration(int dx) {
                            return smoothLinear;
                        }

                    };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }
}
