/*
 * A FrameLayout that, after inflation, finds a line view and a RecyclerListView among its children
 * by id and adjusts the line's color, width and margins in code. The getters and isTop read the
 * list found in onFinishInflate, so they return null or false before then.
 */
package com.dw.btime.base_library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.view.recyclerview.RecyclerListView;
import com.dw.core.utils.ScreenUtils;

public class BTBackgroundRecyclerView extends FrameLayout {
    public View mLineView;
    public RecyclerListView mListView;

    public BTBackgroundRecyclerView(Context context) {
        super(context);
    }

    public BTBackgroundRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BTBackgroundRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecyclerListView getListView() {
        return mListView;
    }

    public void setLineViewColor(int color) {
        if (mLineView != null) {
            mLineView.setBackgroundColor(color);
        }
    }

    public void setLineViewWidth(int lineViewWidth) {
        // The width argument is in dp and is converted before use. The line view's layout params
        // must be FrameLayout ones; otherwise the cast throws and the change is only logged.
        int w = ScreenUtils.dp2px(getContext(), lineViewWidth);
        if (mLineView != null) {
            try {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLineView.getLayoutParams();
                if (lp != null) {
                    lp.width = w;
                    mLineView.setLayoutParams(lp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isTop() {
        if (mListView != null) {
            // canScrollVertically(-1) is false when the list cannot move further up, which is read
            // as being at the top; with no list it reports false.
            return !mListView.canScrollVertically(-1);
        }
        return false;
    }

    public boolean canScroll() {
        // Always reports true, independent of the list's state.
        return true;
    }

    /**
     * 设置线的边距，left和top按dp换算，right和bottom按px使用
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    public void setLineViewMargin(int left, int right, int top, int bottom) {
        // Nothing changes when the line view is absent or its layout params are missing.
        if (mLineView != null) {
            left = ScreenUtils.dp2px(getContext(), left);
            top = ScreenUtils.dp2px(getContext(), top);
            try {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLineView.getLayoutParams();
                if (lp != null) {
                    lp.leftMargin = left;
                    lp.topMargin = top;
                    lp.rightMargin = right;
                    lp.bottomMargin = bottom;
                    mLineView.setLayoutParams(lp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // findViewById searches the whole inflated subtree; if R.id.listview belongs to a view
        // that is not a RecyclerListView, the cast throws here.
        mLineView = findViewById(R.id.view_time_line);
        mListView = (RecyclerListView) findViewById(R.id.listview);
    }
}
