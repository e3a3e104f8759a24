/*
 * Hosts scrollable content under a pull-to-refresh header and a pull-triggered "load more" bar.
 * Both bars are added as the first two children and hidden by negative top margins, so content
 * from layout lands after them. Touch events go to the refresh handlers or the up-more handlers,
 * depending on allowUpMore. In refresh mode, drags move the header at half speed via doMovement,
 * and releasing goes through fling to either refresh() or returnInitState(); both animate the
 * margin with the Scroller, which computeScroll applies frame by frame. A refresh stays active
 * until the caller calls finishRefresh, and a load-more until finishUpMore. An optional cover
 * view, progress view and several listeners are updated along the way.
 */
package com.dw.btime.base_library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.utils.DWViewUtils;
import com.dw.core.utils.ScreenUtils;
import com.dw.core.utils.ViewUtils;

public class RefreshableView extends LinearLayout {
    /**
     * Pull states kept in mState; doMovement flips the arrow only on the change between
     * DROP_TO_REFRESH and RELEASE_TO_REFRESH.
     */
    public static final int NONE = 1;
    public static final int DROP_TO_REFRESH = 2;
    public static final int REFRESHING = 4;
    public static final int RELEASE_TO_REFRESH = 3;
    /**
     * Event codes for updateRefreshProView, telling the optional progress view to spin, track the
     * pull level, or stop.
     */
    public final static int PROGRESS_DO_REFRESH = 1;
    public final static int PROGRESS_ON_PULL = 2;
    public final static int PROGRESS_ON_RESET = 3;
    public View mRefreshView;
    public ProgressBar mRefreshProgress;
    public ImageView mRefreshImage;
    public RotateAnimation mFlipAnimation;
    public RotateAnimation mReverseFlipAnimation;
    public TextView mTitle;
    public Scroller mScroller;
    public RefreshListener mRefreshListener;
    public PullListener mPullListener;
    public PullProgressListener mPullProgressListener;
    public NormalPullListener mNormalPullListener;
    /**
     * Duration in milliseconds of every Scroller animation that shows or hides the header.
     */
    public int scrollTime = 250;
    public String mDropRefresh;
    public String mReleaseRefresh;
    public String mDoingRefresh;
    public String mDropPageUp;
    public String mReleasePageUp;
    /**
     * Raw screen Y of the last touch point the refresh handlers consumed; offsets are measured
     * from it and it is advanced only when a move is acted on.
     */
    public int mLastY;
    public boolean mIsDragging;
    /**
     * Negative header height: the top margin at which the header sits fully above the view. All
     * header margins are clamped to be at least this value.
     */
    public int mRefreshTargetTop;
    public int mTouchSlop;
    public boolean mRefreshEnabled;
    public boolean mIsPageControl = false;
    public boolean mIsRefreshing;
    /**
     * Float copy of the header top margin, so that halved drag offsets keep their fractions
     * between moves; lp.topMargin is its truncated value.
     */
    public float mTopMargin;
    public int mState = NONE;
    public boolean mNeedRefreshTop = true;
    public View mCoverView;
    /**
     * Resting height of the cover view; fling and updateCover measure pull progress from here up
     * to mCoverHeight.
     */
    public int mCoverOriHeight = 0;
    /**
     * Height at which the cover stops growing and which counts as 100 percent progress.
     */
    public int mCoverHeight = 0;
    public boolean mNotPullWhenRefreshing;
    public boolean mNotResetWhenRefreshing;
    public int oriMarginTop;
    public boolean allowUpMore;
    public OnUpMoreListener onUpMoreListener;
    /**
     * Footer added as the second child; its top margin runs from -upMoreHeight (hidden) to 0
     * (fully shown).
     */
    public View upMoreView;
    public boolean upMoreLoading;
    public int upMoreHeight;
    /**
     * Accumulated footer margin from drags and animation; only the value written to the layout
     * params is clamped.
     */
    public int upMoreTop;
    /**
     * View-relative Y (getY) used by the up-more handlers, unlike the raw Y kept in mLastY.
     */
    public float downY;
    public boolean mNeedSlogan;
    public RefreshProgressView mRefreshProView;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Decides which child counts as the scrolling content for canScroll: an IRefreshable that opts
     * in, one of the four standard scrolling widgets, or a BTBackgroundRecyclerView that reports
     * it can scroll. Anything else is skipped.
     */
    private boolean canScrollChild(View view) {
        if (view == null) {
            return false;
        }
        if (view instanceof IRefreshable) {
            if (((IRefreshable) view).canBeInRefreshableView()) {
                return true;
            }
        }

        if (view instanceof ListView || view instanceof ScrollView || view instanceof WebView
                || view instanceof RecyclerView) {
            return true;
        }
        if (view instanceof BTBackgroundRecyclerView) {
            return ((BTBackgroundRecyclerView)view).canScroll();
        }
        return false;
    }

    /**
     * 显示或隐藏刷新进度头部
     */
    private void displayRefreshProgress(boolean visible) {
        // When shown, the slogan follows mNeedSlogan; hiding the progress view leaves the slogan
        // setting untouched.
        if (visible) {
            setRefreshProViewVisible(true);
            if (mNeedSlogan) {
                setSloganVisible(true);
            } else {
                setSloganVisible(false);
            }
        } else {
            setRefreshProViewVisible(false);
        }
    }

    /**
     * Listeners and the progress level receive the pulled distance from before this move is added.
     * That distance is mTopMargin + |mRefreshTargetTop|: 0 when the header is hidden and equal to
     * the header height when it is fully shown.
     */
    private void doMovement(int move) {
        displayRefreshProgress(true);
        updateCover(move);
        if (mPullListener != null) {
            mPullListener.onPull(this, move, mTopMargin
                    + Math.abs(mRefreshTargetTop));
        }
        if (mNormalPullListener != null) {
            mNormalPullListener.onPull(this, move, mTopMargin + Math.abs(mRefreshTargetTop));
        }
        updateRefreshProView(PROGRESS_ON_PULL);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshView.getLayoutParams();
        // The header moves half as far as the finger. With a 60 px header (target -60), 120 px of
        // downward travel brings the margin to 0, and anything past that makes it positive and
        // arms RELEASE_TO_REFRESH.
        mTopMargin = mTopMargin + ((float) move * 0.5F);
        int curTopMargin = (int) mTopMargin;
        int oldTopMargin = lp.topMargin;
        // While refreshing, the header can only move between hidden and fully shown, so it cannot
        // be stretched beyond margin 0.
        if (mIsRefreshing) {
            int rawTopMargin = Math.min(0, curTopMargin);
            lp.topMargin = Math.max(mRefreshTargetTop, rawTopMargin);
        } else {
            lp.topMargin = Math.max(mRefreshTargetTop, curTopMargin);
        }
        if (oldTopMargin != lp.topMargin) {
            mRefreshView.setLayoutParams(lp);
            // Once the header is pushed back to fully hidden, dragging stops and the float
            // accumulator is snapped to the clamp. Further upward moves then do not build up a
            // debt that later downward moves would have to repay.
            if (lp.topMargin == mRefreshTargetTop) {
                mIsDragging = false;
                mTopMargin = lp.topMargin;
            }
        }

        if (!mIsRefreshing) {
            // A positive margin means the header has been pulled past its own height; releasing
            // now triggers refresh in fling.
            if (lp.topMargin > 0) {
                if (mState != RELEASE_TO_REFRESH) {
                    mState = RELEASE_TO_REFRESH;
                    if (mNeedRefreshTop) {
                        mRefreshImage.clearAnimation();
                        mRefreshImage.startAnimation(mFlipAnimation);
                    }
                }
                if (mIsPageControl) {
                    mTitle.setText(mReleasePageUp);
                } else {
                    mTitle.setText(mReleaseRefresh);
                }
                if (mNeedRefreshTop) {
                    mTitle.setVisibility(View.VISIBLE);
                } else {
                    mTitle.setVisibility(View.GONE);
                }
            } else {
                // The reverse flip plays only when coming back from RELEASE_TO_REFRESH, so the
                // arrow is not re-animated on every move above the threshold.
                if (mState == RELEASE_TO_REFRESH) {
                    mState = DROP_TO_REFRESH;
                    if (mNeedRefreshTop) {
                        mRefreshImage.clearAnimation();
                        mRefreshImage.startAnimation(mReverseFlipAnimation);
                    }
                }
                if (mIsPageControl) {
                    mTitle.setText(mDropPageUp);
                } else {
                    mTitle.setText(mDropRefresh);
                }
                if (mNeedRefreshTop) {
                    mTitle.setVisibility(View.VISIBLE);
                } else {
                    mTitle.setVisibility(View.GONE);
                }
            }
        } else {
            mTitle.setText(mDoingRefresh);
            if (mNeedRefreshTop) {
                mTitle.setVisibility(View.VISIBLE);
            } else {
                mTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加载更多动画展示
     */
    private void doUpMoreAnimate() {
        // Swaps the header for the footer and slides the footer from fully hidden to margin 0 over
        // 200 ms, recording each step in upMoreTop.
        ViewUtils.setViewGone(mRefreshView);
        ViewUtils.setViewVisible(upMoreView);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(-upMoreHeight, 0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
                Integer integer = (Integer) animation.getAnimatedValue();
                lp.topMargin = integer;
                upMoreView.setLayoutParams(lp);
                upMoreTop = integer;
            }
        });
        //动画执行完再回调
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide snaps the footer fully open. Android animators also deliver
                // onAnimationEnd after a cancel, so onUpMore still fires.
                super.onAnimationCancel(animation);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
                lp.topMargin = 0;
                upMoreView.setLayoutParams(lp);
                upMoreTop = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (onUpMoreListener != null) {
                    onUpMoreListener.onUpMore();
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * 加载更多滑动处理
     */
    private void doUpMoreMove(float move) {
        // Adds half the finger offset to upMoreTop. The footer margin is updated only while
        // loading, and is then clamped to between -upMoreHeight and 0.
        upMoreTop = (int) (upMoreTop + (move * 0.5F));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
        int top = upMoreTop;
        if (upMoreLoading) {
            int rawTopMargin = Math.min(0, top);
            lp.topMargin = Math.max(-upMoreHeight, rawTopMargin);
            upMoreView.setLayoutParams(lp);
        }
    }

    /**
     * Runs on release after a drag. If the header is visible, its margin decides between starting
     * a refresh and hiding it again. If the header is gone, a cover view can still trigger refresh
     * once it has grown past one third of its extra height; for example, with a resting height of
     * 200 and a maximum of 500, any height above 300 triggers it.
     */
    private void fling() {
        if (mRefreshView != null && mRefreshView.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshView.getLayoutParams();
            if (lp.topMargin > 0) {
                refresh();
            } else {
                returnInitState();
            }
        } else if (mCoverView != null) {
            RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) mCoverView.getLayoutParams();
            int top = coverLP.height;
            if (top > mCoverOriHeight + (mCoverHeight - mCoverOriHeight) / 3 && !mIsRefreshing) {
                refresh();
            }
        }
    }

    private void init() {
        final Context context = getContext();
        // The arrow turns 180 degrees about its centre when the pull passes the release point, and
        // the reverse animation turns it back. fillAfter keeps the end angle after each animation.
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        mRefreshEnabled = true;
        mIsDragging = false;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDropRefresh = context.getString(R.string.str_timeline_refresh_down);
        mReleaseRefresh = context.getString(R.string.str_timeline_refresh_up);
        mDoingRefresh = context.getString(R.string.str_timeline_refresh_doing);
        mDropPageUp = context.getString(R.string.str_forum_page_up_down);
        mReleasePageUp = context.getString(R.string.str_forum_page_up_release);
        // The header height comes from a dimension resource and is stored negated as the hidden
        // margin.
        mRefreshTargetTop = -getResources().getDimensionPixelSize(R.dimen.update_bar_height);
        mScroller = new Scroller(context);
        mRefreshView = LayoutInflater.from(context).inflate(R.layout.item_refresh, null);
        mRefreshProgress = mRefreshView.findViewById(R.id.update_bar_progress);
        mRefreshImage = mRefreshView.findViewById(R.id.update_bar_refresh_image);
        mTitle = mRefreshView.findViewById(R.id.update_title);
        mTitle.setText(mDropRefresh);
        // The header is exactly its own height tall and starts at a margin of minus that height,
        // so it is laid out fully above the view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, -mRefreshTargetTop);
        mTopMargin = lp.topMargin = mRefreshTargetTop;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        addView(mRefreshView, lp);
        // The footer is 48 dp tall, starts fully hidden by a negative margin, and is gone until
        // up-more mode or a load starts.
        upMoreHeight = ScreenUtils.dp2px(getContext(), 48);
        upMoreView = LayoutInflater.from(context).inflate(R.layout.list_load_more, this, false);
        LinearLayout.LayoutParams lpMore = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, upMoreHeight);
        lpMore.topMargin = -upMoreHeight;
        lpMore.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        addView(upMoreView, lpMore);
        ViewUtils.setViewGone(upMoreView);
    }

    /**
     * Decides whether to take a gesture from the content in refresh mode. Once a drag has started,
     * every move is taken.
     */
    private boolean onRefreshInterceptTouchEvent(MotionEvent e) {
        if (!mRefreshEnabled) {
            return false;
        }
        final int action = e.getAction();
        if (action == MotionEvent.ACTION_MOVE && mIsDragging) {
            return true;
        }
        try {
            int y = (int) e.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int offsetY = y - mLastY;
                    int curTouchSlop = mTouchSlop;
                    if (!mIsRefreshing) {
                        // When idle, only a downward move beyond the touch slop with the content
                        // at its top starts a drag; the return at the end then keeps reporting
                        // mIsDragging.
                        if (offsetY > curTouchSlop && canScroll()) {
                            mLastY = y;
                            mIsDragging = true;
                            doMovement(offsetY);
                            return true;
                        }
                    } else {
                        // While refreshing, moves in either direction can be taken unless pulling
                        // during refresh is turned off.
                        if (mNotPullWhenRefreshing) {
                            return false;
                        }
                        if (Math.abs(offsetY) > curTouchSlop) {
                            LayoutParams lp = (LayoutParams)
                                    mRefreshView.getLayoutParams();
                            mLastY = y;
                            // A downward move with the content at its top is taken even when the
                            // header is already fully shown (margin 0). The header then does not
                            // move, but the content does not scroll either.
                            if (offsetY > 0) {
                                if (canScroll()) {
                                    if (lp.topMargin < 0) {
                                        doMovement(offsetY);
                                    }
                                    return true;
                                }
                                return false;
                            } else if (lp.topMargin > mRefreshTargetTop) {
                                doMovement(offsetY);
                                return true;
                            }
                            return false;
                        }
                    }
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mIsDragging;
    }

    /**
     * Handles the events taken by interception, or left unconsumed by children, in refresh mode.
     * The final return of true keeps the rest of the gesture coming here after ACTION_DOWN.
     */
    private boolean onRefreshTouch(MotionEvent e) {
        try {
            int y = (int) e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // After a drag, fling picks refresh or collapse. Without a drag, the progress
                    // view is hidden unless a refresh is running.
                    if (mIsDragging) {
                        fling();
                        mIsDragging = false;
                    } else {
                        if (!mIsRefreshing) {
                            displayRefreshProgress(false);
                        }
                    }
                    // The cover always shrinks back on release, except when
                    // mNotResetWhenRefreshing is set and a refresh is in progress.
                    if(mNotResetWhenRefreshing) {
                        if(!mIsRefreshing) {
                            resetCover();
                        }
                    } else {
                        resetCover();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int offsetY = y - mLastY;
                    if (!mIsRefreshing) {
                        // While dragging, every move is applied with no slop check, and mLastY
                        // advances after each one.
                        if (mIsDragging) {
                            doMovement(offsetY);
                            mLastY = y;
                            return true;
                        }
                        int curTouchSlop = mTouchSlop;
                        if (offsetY > curTouchSlop && canScroll()) {
                            mLastY = y;
                            mIsDragging = true;
                            doMovement(offsetY);
                        }
                        return true;
                    } else {

                        // Same direction rules as in interception, but without a slop check, since
                        // the gesture is already owned here.
                        LayoutParams lp = (LayoutParams)
                                mRefreshView.getLayoutParams();
                        mLastY = y;
                        if (offsetY > 0) {
                            if (canScroll()) {
                                if (lp.topMargin < 0) {
                                    doMovement(offsetY);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } else if (lp.topMargin > mRefreshTargetTop) {
                            doMovement(offsetY);
                            return true;
                        } else {
                            return false;
                        }
                    }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * 处理滑动到底是否拦截事件
     */
    private boolean onUpMoreInterceptTouchEvent(MotionEvent ev) {
        // Up-more interception works on view-relative Y. Returning upMoreLoading at the end means
        // every event, including ACTION_DOWN, is taken from the content while a load is running.
        float y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = y;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float move = y - downY;
            if (upMoreLoading) {
                if (Math.abs(move) > mTouchSlop) {
                    LayoutParams lp = (LayoutParams) upMoreView.getLayoutParams();
                    if (move > 0) {
                        if (canScroll()) {
                            if (lp.topMargin < 0) {
                                downY = y;
                                doUpMoreMove(move);
                            }
                            return true;
                        }
                        return false;
                    } else if (lp.topMargin > -upMoreHeight) {
                        downY = y;
                        doUpMoreMove(move);
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                // When idle, a downward pull beyond the slop, with the content at its top and the
                // footer fully hidden, starts the slide-in and marks loading.
                if (move > mTouchSlop) {
                    if (canScroll()) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
                        if (lp.topMargin == -upMoreHeight) {
                            doUpMoreAnimate();
                            upMoreLoading = true;
                            return true;
                        }
                    }
                }
            }
        }
        return upMoreLoading;
    }

    /**
     * Touch handling for up-more mode. It mirrors onUpMoreInterceptTouchEvent, but its bounds also
     * accept a footer sitting exactly at 0 or fully hidden, and it consumes the event by default.
     */
    private boolean onUpMoreTouch(MotionEvent ev) {
        float moveCanUp;
        float y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = y;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            moveCanUp = y - downY;
            if (upMoreLoading) {
                if (Math.abs(moveCanUp) > mTouchSlop) {
                    LayoutParams lp = (LayoutParams) upMoreView.getLayoutParams();
                    if (moveCanUp > 0) {
                        if (canScroll()) {
                            if (lp.topMargin <= 0) {
                                downY = y;
                                doUpMoreMove(moveCanUp);
                            }
                            return true;
                        }
                        return false;
                    } else if (lp.topMargin >= -upMoreHeight) {
                        downY = y;
                        doUpMoreMove(moveCanUp);
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                if (moveCanUp > mTouchSlop) {
                    if (canScroll()) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
                        if (lp.topMargin == -upMoreHeight) {
                            doUpMoreAnimate();
                            upMoreLoading = true;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Animates the header back to fully hidden from wherever it is. It does not change
     * mIsRefreshing, so it suits a released pull that did not reach the threshold.
     */
    private void returnInitState() {
        LayoutParams rfLp = (LayoutParams) mRefreshView.getLayoutParams();
        int fromTop = rfLp.topMargin;
        int toTop = (int) mRefreshTargetTop;
        mState = NONE;
        mRefreshImage.clearAnimation();
        mScroller.startScroll(0, fromTop, 0, toTop - fromTop, scrollTime);
        invalidate();

        displayRefreshProgress(false);
    }

    /**
     * 设置进度头部是否显示
     */
    private void setRefreshProViewVisible(boolean visible) {
        if (mRefreshProView != null) {
            if (visible) {
                ViewUtils.setViewVisible(mRefreshProView);
            } else {
                ViewUtils.setViewGone(mRefreshProView);
            }
        }
    }

    /**
     * 更新进度头部状态
     *
     * @param type 各种状态
     */
    private void updateRefreshProView(int type) {
        switch (type) {
            case PROGRESS_DO_REFRESH:
                if (mRefreshProView != null) {
                    mRefreshProView.setDownProgressVisible(false);
                    mRefreshProView.setProgressVisible(true);
                    mRefreshProView.startProgress();
                }
                break;
            case PROGRESS_ON_PULL:
                if (mRefreshProView != null) {
                    // Maps the pulled distance to a level of 0 when hidden and 21 when fully
                    // shown. With a 60 px header and mTopMargin at -30, the level is 30 * 21 / 60
                    // = 10.5, truncated to 10; pulling past full height gives levels above 21.
                    int level = (int) ((mTopMargin + Math.abs(mRefreshTargetTop)) * 21 / (-mRefreshTargetTop));
                    mRefreshProView.setLevel(level);
                }
                break;
            case PROGRESS_ON_RESET:
                if (mRefreshProView != null) {
                    mRefreshProView.setDownProgressVisible(true);
                    mRefreshProView.setProgressVisible(false);
                    mRefreshProView.stopProgress();
                }
                break;
        }
    }

    /**
     * Returns true only when the first visible content child accepted by canScrollChild is
     * scrolled to its top, which is when a pull may move the header or footer. With no such child
     * it returns false.
     */
    public boolean canScroll() {
        View child = null;
        int cCount = getChildCount();
        // The header and footer always take two child slots, so at least one more child is needed
        // before there is content to check.
        if (cCount > 1) {
            for (int i = 0; i < cCount; i++) {
                View candidate = getChildAt(i);
                if (candidate != null) {
                    if (canScrollChild(candidate)) {
                        if (candidate.getVisibility() == VISIBLE) {
                            child = candidate;
                            break;
                        }
                    }
                }
            }
        } else {
            return false;
        }

        if (child != null) {
            if (child instanceof ListView) {
                ListView listView = (ListView) child;
                final boolean canScrollListView;
                if (listView.getChildCount() > 0) {
                    int firstVisibleItem = listView.getFirstVisiblePosition();
                    final int top = listView.getChildAt(0).getTop();
                    final int listPadding = listView.getListPaddingTop();
                    // A ListView counts as at the top when item 0 is first and its top edge is
                    // within 3 px of the list padding; an empty list always counts as at the top.
                    canScrollListView = Math.abs(top - listPadding) < 3 && firstVisibleItem == 0;
                } else {
                    canScrollListView = true;
                }
                return canScrollListView;

            } else if (child instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) child;
                final boolean canScrollScrollView = scrollView.getScrollY() == 0;
                return canScrollScrollView;
            } else if (child instanceof WebView) {
                WebView webView = (WebView) child;
                final boolean canScrollWebView = webView.getScrollY() == 0;
                return canScrollWebView;
            } else if (child instanceof RecyclerView) {
                // canScrollVertically(-1) is false once the list cannot move further up, meaning
                // it shows its first row.
                return (!((RecyclerView) child).canScrollVertically(-1));
            } else if (child instanceof BTBackgroundRecyclerView) {
                return ((BTBackgroundRecyclerView) child).isTop();
            } else if (child instanceof IRefreshable) {
                return ((IRefreshable) child).canScroll();
            }
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // Advances any Scroller run started by refresh, returnInitState, finishRefresh or
        // startRefresh. The margin is clamped at the hidden position and the float copy is kept in
        // step; postInvalidate schedules the next frame until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
            mTopMargin = lp.topMargin = Math.max(y, mRefreshTargetTop);
            mRefreshView.setLayoutParams(lp);
            postInvalidate();
        }
    }

    /**
     * Caller-driven end of a refresh: restores the arrow or keeps both icons gone, animates the
     * header away, clears the refreshing flag, and resets the progress view. Only PullListener
     * gets onReset here; NormalPullListener is reset through resetCover.
     */
    public void finishRefresh() {
        LayoutParams rfLp = (LayoutParams) mRefreshView.getLayoutParams();
        int fromTop = rfLp.topMargin;
        if (mNeedRefreshTop) {
            mRefreshProgress.setVisibility(View.GONE);
            mRefreshImage.setVisibility(View.VISIBLE);
        } else {
            mRefreshProgress.setVisibility(View.GONE);
            mRefreshImage.setVisibility(View.GONE);
        }
        int toTop = (int) mRefreshTargetTop;
        mState = NONE;
        mRefreshImage.clearAnimation();
        mScroller.startScroll(0, fromTop, 0, toTop - fromTop, scrollTime);
        invalidate();
        mIsRefreshing = false;
        if (mPullListener != null) {
            mPullListener.onReset(this);
        }
        updateRefreshProView(PROGRESS_ON_RESET);
        displayRefreshProgress(false);
    }

    /**
     * 完成加载更多
     */
    public void finishUpMore() {
        // Has effect only when the footer is visible. The footer is moved back to hidden only if
        // it sits fully open at 0; a footer left partly dragged keeps its margin.
        if (DWViewUtils.isViewVisible(upMoreView)) {
            upMoreLoading = false;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) upMoreView.getLayoutParams();
            if (lp.topMargin == 0) {
                lp.topMargin = -upMoreHeight;
                upMoreView.setLayoutParams(lp);
                upMoreTop = lp.topMargin;
            }
        }
    }

    public float getRefreshViewTopMargin() {
        return mTopMargin;
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    /**
     * True when any part of the header is below its hidden position.
     */
    public boolean isRefreshViewShown() {
        return mRefreshView != null && ((LinearLayout.LayoutParams) mRefreshView
                .getLayoutParams()).topMargin > mRefreshTargetTop;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The mode chosen by setAllowUpMore picks which pair of handlers sees the gesture; the two
        // never run for the same event.
        if (allowUpMore) {
            return onUpMoreInterceptTouchEvent(ev);
        } else {
            return onRefreshInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (allowUpMore) {
            return onUpMoreTouch(event);
        } else {
            return onRefreshTouch(event);
        }
    }

    /**
     * Declining nested scrolling means children never hand scroll deltas to this view; pulls are
     * detected only through interception.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return false;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
    }

    /**
     * Starts a refresh by animating the header to margin 0, which is fully shown. mIsRefreshing
     * and the progress spinner are set only when a RefreshListener is registered; without one,
     * mState is REFRESHING but touch handling still treats the view as idle.
     */
    public void refresh() {
        LayoutParams rfLp = (LayoutParams) mRefreshView.getLayoutParams();
        int fromTop = rfLp.topMargin;
        int toTop = 0;
        mState = REFRESHING;
        mRefreshImage.clearAnimation();
        mTitle.setText(mDoingRefresh);
        if (mNeedRefreshTop) {
            mRefreshProgress.setVisibility(View.VISIBLE);
            mRefreshImage.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mRefreshProgress.setVisibility(View.GONE);
            mRefreshImage.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
        }
        mScroller.startScroll(0, fromTop, 0, toTop - fromTop, scrollTime);
        invalidate();

        if (mRefreshListener != null) {
            mRefreshListener.onDoRefresh(this);
            updateRefreshProView(PROGRESS_DO_REFRESH);
            mIsRefreshing = true;
        }
        if (mPullProgressListener != null) {
            mPullProgressListener.onRefreshing();
        }
    }

    /**
     * Shrinks the cover back to its resting height and notifies both the progress and normal pull
     * listeners.
     */
    public void resetCover() {
        if(mCoverView == null) {
            return;
        }
        RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) mCoverView.getLayoutParams();
        coverLP.height = mCoverOriHeight;
        mCoverView.setLayoutParams(coverLP);
        if(mPullProgressListener != null) {
            mPullProgressListener.onReset();
        }
        if(mNormalPullListener != null) {
            mNormalPullListener.onReset(this);
        }
    }

    /**
     * Switches between refresh mode and up-more mode. Exactly one of the header and the footer
     * stays visible, matching the handlers that onInterceptTouchEvent and onTouchEvent will use.
     */
    public void setAllowUpMore(boolean allow) {
        this.allowUpMore = allow;
        if (allow) {
            ViewUtils.setViewGone(mRefreshView);
            ViewUtils.setViewVisible(upMoreView);
        } else {
            ViewUtils.setViewVisible(mRefreshView);
            ViewUtils.setViewGone(upMoreView);
        }
    }

    public void setCoverView(View v) {
        mCoverView = v;
    }

    /**
     * The first argument is the maximum cover height and the second the resting height.
     */
    public void setCoverWAndH(int coverH, int originH){
        mCoverHeight = coverH;
        mCoverOriHeight = originH;
    }

    /**
     * 设置是否是论坛板块
     */
    public void setIsPageControl(boolean isPageControl) {
        this.mIsPageControl = isPageControl;
        if (isPageControl) {
            mTitle.setText(mDropPageUp);
        } else {
            mTitle.setText(mDropRefresh);
        }
        if (mNeedRefreshTop) {
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.GONE);
        }
    }


    /**
     * Stores the margin and overwrites the maximum cover height that setCoverWAndH also sets.
     */
    public void setMarginTopAndHeight(int marginTop, int height){
        oriMarginTop = marginTop;
       mCoverHeight = height;
    }

    /**
     * 下拉时是否显示顶部刷新图标和标题
     */
    public void setNeedRefreshTop(boolean needTop) {
        mNeedRefreshTop = needTop;
    }


    public void setNeedSlogan(boolean needSlogan) {
        mNeedSlogan = needSlogan;
    }

    public void setNormalPullListener(NormalPullListener normalPullListener) {
        this.mNormalPullListener = normalPullListener;
    }

    public void setNotPullWhenRefresh(boolean notPullWhenRefreshing) {
        this.mNotPullWhenRefreshing = notPullWhenRefreshing;
    }

    public void setNotResetWhenRefresh(boolean notResetWhenRefreshing) {
        this.mNotResetWhenRefreshing = notResetWhenRefreshing;
    }

    public void setOnUpMoreListener(OnUpMoreListener onUpMoreListener) {
        this.onUpMoreListener = onUpMoreListener;
    }

    public void setPullListener(PullListener pullListener) {
        this.mPullListener = pullListener;
    }

    public void setPullProgressListener(PullProgressListener pullProgressListener) {
        mPullProgressListener = pullProgressListener;
    }

    public void setRefreshEnabled(boolean enabled) {
        mRefreshEnabled = enabled;
    }

    public void setRefreshListener(RefreshListener listener) {
        this.mRefreshListener = listener;
    }


    /**
     * Sizes the progress view with FrameLayout parameters, so its parent is expected to be a
     * FrameLayout.
     */
    public void setRefreshProViewHeight(int height) {
        if (mRefreshProView != null) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mRefreshProView.getLayoutParams();
            if (flp == null) {
                flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            } else {
                flp.width = LayoutParams.MATCH_PARENT;
                flp.height = height;
            }
            mRefreshProView.setLayoutParams(flp);
        }
    }

    /**
     * 设置进度视图
     */
    public void setRefreshProgressView(RefreshProgressView v) {
        mRefreshProView = v;
    }

    public void setRefreshViewBg(int color){
        if(mRefreshView != null){
            mRefreshView.setBackgroundColor(color);
        }
    }

    /**
     * Changes the header height and moves the header to its new hidden position, ending any
     * partial pull.
     */
    public void setRefreshViewHeight(int height) {
        mRefreshTargetTop = -height;
        LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, -mRefreshTargetTop);
            mTopMargin = lp.topMargin = (int) mRefreshTargetTop;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        } else {
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = -((int) mRefreshTargetTop);
            lp.topMargin = ((int) mRefreshTargetTop);
            mTopMargin = (int) mRefreshTargetTop;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        }
        mRefreshView.setLayoutParams(lp);

    }

    public void setRefreshViewVisible(boolean visible) {
        if (mRefreshView != null) {
            if (visible) {
                mRefreshView.setVisibility(VISIBLE);
            } else {
                mRefreshView.setVisibility(GONE);
            }
        }
    }

    public void setScrollTime(int time) {
        scrollTime = time;
    }

    /**
     * 设置加载口号是否显示
     */
    public void setSloganVisible(boolean visible) {
        if (mRefreshProView != null) {
            mRefreshProView.setSloganVisible(visible);
        }
    }

    /**
     * Without forceRefresh, this only switches labels, icons and flags to the refreshing state.
     * The header is not moved and no listener is called.
     */
    public void startRefresh(boolean forceRefresh) {
        if (forceRefresh) {
            startRefresh();
        } else {
            mTitle.setText(mDoingRefresh);
            if (mNeedRefreshTop) {
                mRefreshProgress.setVisibility(View.VISIBLE);
                mRefreshImage.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            } else {
                mRefreshProgress.setVisibility(View.GONE);
                mRefreshImage.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
            }
            mState = REFRESHING;
            mRefreshImage.clearAnimation();
            mIsRefreshing = true;
        }
    }

    public void startRefresh(boolean forceRefresh, boolean refreshEnabled) {
        // Does nothing unless both flags are true. Otherwise it shows and starts the progress view
        // before the full startRefresh.
        if (!forceRefresh || !refreshEnabled)
            return;
        displayRefreshProgress(true);
        updateRefreshProView(PROGRESS_DO_REFRESH);
        startRefresh(forceRefresh);
    }

    /**
     * Programmatic refresh: scrolls the content at child index 2 (the first after the header and
     * footer) to its top, then animates the header fully open. RecyclerView content is not in this
     * list and keeps its position. Unlike refresh(), this sets mIsRefreshing unconditionally and
     * calls no listener.
     */
    public void startRefresh() {
        if (getChildCount() > 2) {
            View child = getChildAt(2);
            if (child instanceof ListView) {
                ListView listView = (ListView)child;
                if (listView.getChildCount() > 0) {
                    listView.setSelection(0);
                }
            } else if (child instanceof ScrollView) {
                ((ScrollView) child).scrollTo(0, 0);
            } else if (child instanceof WebView) {
                ((WebView) child).scrollTo(0, 0);
            } else if (child instanceof IRefreshable) {
                ((IRefreshable) child).scrollToTop();
            }
        }
        LayoutParams rfLp = (LayoutParams) mRefreshView.getLayoutParams();
        int fromTop = rfLp.topMargin;
        int toTop = 0;
        mState = REFRESHING;
        mRefreshImage.clearAnimation();
        mTitle.setText(mDoingRefresh);
        if (mNeedRefreshTop) {
            mRefreshProgress.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mRefreshImage.setVisibility(View.GONE);
        } else {
            mRefreshProgress.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mRefreshImage.setVisibility(View.GONE);
        }
        mScroller.startScroll(0, fromTop, 0, toTop - fromTop, scrollTime);
        invalidate();

        mIsRefreshing = true;
    }

    public void updateArrow(int resourceId) {
        if (mRefreshImage != null) {
            mRefreshImage.setImageResource(resourceId);
        }
    }

    /**
     * Grows the cover by 0.3 of each move while it is below its maximum height, so one step can
     * overshoot the maximum. Progress is the percentage of the way from the resting height to the
     * maximum, clamped to 0 through 100; for example, resting 200, maximum 500 and height 350 give
     * 50.
     */
    public void updateCover(int move) {
        if (mCoverView == null) {
            return;
        }
        // The cover must sit in a RelativeLayout, since its layout parameters are cast to that
        // type.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCoverView.getLayoutParams();
        int height = lp.height;
        if (height < mCoverHeight) {
            height = (int) (height + (float) move * 0.3F);
            lp.height = height;
        }
        if (mPullProgressListener != null) {
            int progress = (height - mCoverOriHeight) * 100 / (mCoverHeight - mCoverOriHeight);
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 100) {
                progress = 100;
            }
            mPullProgressListener.onHeight(height);
            mPullProgressListener.onProgress(progress);
        }
        mCoverView.setLayoutParams(lp);
    }


    public void updateProgressBarDrawable(int resId) {
        if (mRefreshProgress != null) {
            mRefreshProgress.setIndeterminateDrawable(getResources().getDrawable(resId));
        }
    }


    public void updateTitleColor(int color) {
        if (mTitle != null) {
            mTitle.setTextColor(color);
        }
    }

    /**
     * Called from doMovement with each raw move and the pulled distance. onReset comes from
     * resetCover, not from finishRefresh.
     */
    public interface NormalPullListener {
        void onPull(RefreshableView view, int move, float curDistance);

        void onReset(RefreshableView view);
    }

    /**
     * Called when the footer slide-in animation ends; the load stays marked as running until
     * finishUpMore.
     */
    public interface OnUpMoreListener {
        void onUpMore();
    }

    /**
     * Same pull callback as NormalPullListener, but onReset comes from finishRefresh when a
     * refresh completes.
     */
    public interface PullListener {
        void onPull(RefreshableView view, int move, float curDistance);

        void onReset(RefreshableView view);
    }

    /**
     * onHeight and onProgress come from updateCover during pulls, onRefreshing from refresh, and
     * onReset from resetCover.
     */
    public interface PullProgressListener {
        void onHeight(int height);

        void onProgress(int progress);

        void onRefreshing();

        void onReset();
    }

    /**
     * Called only from refresh(), which runs after a released pull or a large enough cover pull,
     * not from startRefresh.
     */
    public interface RefreshListener {
        void onDoRefresh(RefreshableView view);
    }


}
