/*
 * Builds a horizontal row of text buttons and adds it to the bottom of the given root view. The
 * root must be a ViewGroup that accepts FrameLayout params. The row stays hidden until
 * showActionBar. Each button carries a fixed action code: 0 to 4 for the five share icons in array
 * order, 5 favourite, 6 save and 7 delete. A press hides the row and hands the code to the
 * listener.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

/**
 * The action bar of a large view's photo or video: share to WeChat (0), WeChat moments (1), QQ
 * (2), Sina Weibo (3) or Qzone (4), favourite (5), save (6) and delete (7). It sits at the bottom
 * of the root view; a press hides it and reports the action.
 */
public class VideoActionBar {

    public interface OnVideoActionBarClickListener {
        void onVideoAction(int action);
    }

    /**
     * A share button's action code is its index here, so reordering this array changes the codes
     * it reports.
     */
    private static final int[] ICONS = {
            R.drawable.btn_news_share_wchat, R.drawable.btn_news_share_wchat_timeline,
            R.drawable.btn_news_share_qq, R.drawable.btn_news_share_sina, R.drawable.btn_news_share_zone,
    };

    private final LinearLayout mBar;
    private final TextView mFavorBtn;
    private final TextView mDeleteBtn;
    private OnVideoActionBarClickListener mListener;

    public VideoActionBar(Context context, View rootView) {
        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER);
        mBar.setBackgroundColor(0xCC000000);
        // Starts gone, and only showActionBar makes it visible.
        mBar.setVisibility(View.GONE);
        for (int i = 0; i < ICONS.length; i++) {
            // Share buttons get no text, only their icon drawn above.
            TextView share = newButton(context, i, null);
            share.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[i], 0, 0);
        }
        // Buttons join the row in creation order: shares first, then favourite, save and delete.
        mFavorBtn = newButton(context, 5, context.getString(R.string.large_view_favor));
        newButton(context, 6, context.getString(R.string.str_save));
        mDeleteBtn = newButton(context, 7, context.getString(R.string.str_add_new_delete));
        ((ViewGroup) rootView).addView(mBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Creates a button, appends it to the row and returns it, so the caller can keep the ones
     * whose visibility or text changes later. The padding is in pixels.
     */
    private TextView newButton(Context context, final int action, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setPadding(24, 16, 24, 16);
        // Made focusable so the buttons can be reached and pressed by keys.
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row hides before the listener runs, so a listener that calls showActionBar
                // leaves it visible.
                mBar.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onVideoAction(action);
                }
            }
        });
        mBar.addView(button);
        return button;
    }

    public void setListener(OnVideoActionBarClickListener listener) {
        mListener = listener;
    }

    public void setDeleteTvVisible(boolean visible) {
        mDeleteBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFavorBtnVisible(boolean visible) {
        mFavorBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A favourite offers to remove it, anything else to add it. */
    public void setFavorBtnState(boolean favor) {
        // Only the label changes. The press still reports action 5 in both states.
        mFavorBtn.setText(favor ? R.string.large_view_unfavor : R.string.large_view_favor);
    }

    public void showActionBar() {
        // Visibility is set before the focus request, since a gone view cannot take focus.
        mBar.setVisibility(View.VISIBLE);
        mBar.requestFocus();
    }
}
