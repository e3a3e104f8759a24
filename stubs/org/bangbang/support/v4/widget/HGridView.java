// Stand-in for org.bangbang.support.v4.widget.HGridView (bangbang support library, not served): a horizontally scrolling grid.
package org.bangbang.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Lays the adapter's items out left to right in one row (the app uses one row) and keeps the
 * selected item in view. Left and right move the selection, OK or a tap clicks it; at either end
 * the key is left to the screen. The selector is drawn around the selected item while the grid
 * has focus.
 */
public class HGridView extends AdapterView<ListAdapter> {
    /** How far the selector reaches out around the selected item, in pixels. */
    private static final int SELECTOR_INSET = 6;

    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            clampSelection();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    private boolean mDataChanged;
    private int mNumRows = 1;
    private Drawable mSelector;
    private int mSelectedPosition = INVALID_POSITION;
    /** The position last reported to the selection listener. */
    private int mNotifiedPosition = INVALID_POSITION;
    /** The first position laid out at the left edge. */
    private int mFirstPosition = 0;
    private SparseArray<View> mActive = new SparseArray<View>();
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
    private final Rect mTouchRect = new Rect();

    public HGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        removeAllViewsInLayout();
        mActive.clear();
        mScrap.clear();
        mFirstPosition = 0;
        mNotifiedPosition = INVALID_POSITION;
        mSelectedPosition = INVALID_POSITION;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        clampSelection();
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
        requestLayout();
    }

    public void setSelector(int resId) {
        mSelector = getContext().getDrawable(resId);
        invalidate();
    }

    @Override
    public void setSelection(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        mSelectedPosition = Math.max(0, Math.min(position, count - 1));
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return mSelectedPosition == INVALID_POSITION ? null : mActive.get(mSelectedPosition);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private void clampSelection() {
        int count = getCount();
        if (count == 0) {
            mSelectedPosition = INVALID_POSITION;
        } else if (mSelectedPosition == INVALID_POSITION) {
            mSelectedPosition = 0;
        } else if (mSelectedPosition >= count) {
            mSelectedPosition = count - 1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int childHeight = 0;
            if (getCount() > 0) {
                View child = mActive.get(mSelectedPosition);
                if (child == null) {
                    child = obtainView(mSelectedPosition, height);
                    mActive.put(mSelectedPosition, child);
                }
                childHeight = child.getMeasuredHeight();
            }
            height = resolveSize(childHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int count = getCount();
        if (mDataChanged) {
            for (int i = 0; i < mActive.size(); i++) {
                addScrap(mActive.keyAt(i), mActive.valueAt(i));
            }
            mActive.clear();
            removeAllViewsInLayout();
            mDataChanged = false;
        }
        if (count == 0) {
            removeAllViewsInLayout();
            mActive.clear();
            notifySelection();
            return;
        }
        clampSelection();

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int right = getWidth() - getPaddingRight();
        int available = right - getPaddingLeft();
        SparseArray<View> old = mActive;
        SparseArray<View> laid = new SparseArray<View>();

        // Scroll so that the selected item is in view, from the left edge if need be.
        if (mFirstPosition > mSelectedPosition || mFirstPosition >= count) {
            mFirstPosition = mSelectedPosition;
        }
        while (mFirstPosition < mSelectedPosition) {
            int span = 0;
            for (int p = mFirstPosition; p <= mSelectedPosition; p++) {
                span += obtain(p, old, laid, height).getMeasuredWidth();
            }
            if (span <= available) {
                break;
            }
            mFirstPosition++;
        }

        int x = getPaddingLeft();
        int last = mFirstPosition;
        for (int p = mFirstPosition; p < count && x < right; p++) {
            View child = obtain(p, old, laid, height);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int top = getPaddingTop() + Math.max(0, (height - h) / 2);
            child.layout(x, top, x + w, top + h);
            child.setSelected(p == mSelectedPosition);
            x += w;
            last = p;
        }
        // Items measured while scrolling but now left of the first one leave the layout too.
        for (int i = laid.size() - 1; i >= 0; i--) {
            int p = laid.keyAt(i);
            if (p < mFirstPosition || p > last) {
                View child = laid.valueAt(i);
                removeViewInLayout(child);
                laid.removeAt(i);
                addScrap(p, child);
            }
        }
        for (int i = 0; i < old.size(); i++) {
            View child = old.valueAt(i);
            removeViewInLayout(child);
            addScrap(old.keyAt(i), child);
        }
        mActive = laid;
        notifySelection();
    }

    /** The view of a position: the one already laid out, or one from the adapter. */
    private View obtain(int position, SparseArray<View> old, SparseArray<View> laid, int height) {
        View child = laid.get(position);
        if (child != null) {
            return child;
        }
        child = old.get(position);
        if (child != null) {
            old.remove(position);
            measureChild(child, height);
        } else {
            child = obtainView(position, height);
        }
        laid.put(position, child);
        return child;
    }

    private View obtainView(int position, int height) {
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = mScrap.get(type);
        View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View child = mAdapter.getView(position, convert, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        if (child.getParent() != this) {
            addViewInLayout(child, -1, lp, true);
        }
        measureChild(child, height);
        return child;
    }

    private void measureChild(View child, int height) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp != null && lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(Math.max(0, height), height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private void addScrap(int position, View child) {
        if (mAdapter == null || position >= mAdapter.getCount()) {
            return;
        }
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(child);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** Tells the listener once the selection has moved, after the layout that shows it. */
    private void notifySelection() {
        if (mSelectedPosition == mNotifiedPosition) {
            return;
        }
        mNotifiedPosition = mSelectedPosition;
        final int position = mSelectedPosition;
        post(new Runnable() {
            @Override
            public void run() {
                if (position != mSelectedPosition) {
                    return;
                }
                long id = position == INVALID_POSITION || mAdapter == null ? 0 : mAdapter.getItemId(position);
                fireSelected(getSelectedView(), position, id);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View selected = getSelectedView();
        if (mSelector != null && selected != null && hasFocus()) {
            mSelector.setBounds(selected.getLeft() - SELECTOR_INSET, selected.getTop() - SELECTOR_INSET,
                    selected.getRight() + SELECTOR_INSET, selected.getBottom() + SELECTOR_INSET);
            mSelector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int count = getCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mSelectedPosition > 0) {
                    setSelection(mSelectedPosition - 1);
                    playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mSelectedPosition != INVALID_POSITION && mSelectedPosition < count - 1) {
                    setSelection(mSelectedPosition + 1);
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return count > 0;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && mSelectedPosition != INVALID_POSITION && getCount() > 0) {
            performItemClick(getSelectedView(), mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        for (int i = 0; i < mActive.size(); i++) {
            View child = mActive.valueAt(i);
            child.getHitRect(mTouchRect);
            if (mTouchRect.contains((int) event.getX(), (int) event.getY())) {
                int position = mActive.keyAt(i);
                requestFocus();
                setSelection(position);
                performItemClick(child, position, mAdapter.getItemId(position));
                return true;
            }
        }
        return true;
    }
}
