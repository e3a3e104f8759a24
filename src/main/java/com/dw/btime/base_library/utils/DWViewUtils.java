/*
 * Static view helpers: sizing views and text, filling a shared empty-state layout, title-bar
 * button styling, double-tap detection, list scroll-to-top, canned show/hide animations, font
 * rescaling and throttled RecyclerView item clicks. Each empty-state method looks up
 * R.id.tv_empty_prompt (and sometimes R.id.reload_btn) inside the container passed in, then sets
 * its text, compound drawable and visibility. The click throttle wraps a listener in a
 * java.lang.reflect.Proxy whose ClickThrottleHandler drops item clicks that come too soon after
 * the last accepted one and forwards every other call to the wrapped listener. The remaining
 * helpers are independent and hold no shared state.
 */
package com.dw.btime.base_library.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.UiThread;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.view.recyclerview.BaseRecyclerHolder;
import com.dw.btime.base_library.view.recyclerview.OnItemClickListener;
import com.dw.btime.base_library.view.recyclerview.RecyclerListView;
import com.bravero.webser.file.api.FileData;
import com.dw.core.utils.ScreenUtils;
import com.dw.core.utils.V;
import com.dw.core.utils.ViewUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DWViewUtils extends ViewUtils {

    /**
     * 文字达到5行时最多显示3行，否则不限制行数
     */
    @UiThread
    public static void adjustTextViewLines(TextView textView) {
        // A null view is ignored; nothing is measured or changed.
        if (textView == null) {
            return;
        }
        // Before the first layout pass the measured width is 0, so an estimate is used: screen
        // width minus twice ScreenUtils.dp2px(12).
        int width = textView.getMeasuredWidth();
        if (width == 0) {
            width = ScreenUtils.getScreenWidth(textView.getContext()) - ScreenUtils.dp2px(textView.getContext(), 12.0f) * 2;
        }
        // The text is laid out off-screen at that width with the view's own paint, only to count
        // wrapped lines; no spacing is added.
        StaticLayout layout = new StaticLayout(textView.getText(), textView.getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, 0.0f, 0.0f, true);
        // Example: text wrapping to 4 lines keeps unlimited lines, while 5 or more lines is
        // clamped to 3.
        if (layout.getLineCount() >= 5) {
            textView.setMaxLines(3);
        } else {
            textView.setMaxLines(Integer.MAX_VALUE);
        }
    }

    /**
     * Null width or height leaves that dimension as it is; passing the boxed Integer lets callers
     * change just one side.
     */
    public static void resizeViewWH(View v, Integer width, Integer height) {
        if (v != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // A view with no layout params yet (not attached to a parent) is left unchanged.
            if (lp != null) {
                if (width != null) {
                    lp.width = width;
                }
                if (height != null) {
                    lp.height = height;
                }
                // Setting the params again is what triggers a new layout pass after the fields are
                // edited.
                v.setLayoutParams(lp);
            }
        }
    }

    public static void resizeViewWidth(View v, int width) {
        resizeViewWH(v, width, null);
    }

    public static void resizeViewHeight(View v, int height) {
        resizeViewWH(v, null, height);
    }

    /**
     * Unlike the other empty-state helpers, this one attaches a drawable only for a network error,
     * on the left; the no-data case shows text with no drawable.
     */
    public static void setEmptyViewVisibleWithoutIcon(View v, Context context,
                                                      boolean visible,
                                                      boolean isNetError,
                                                      String prompt) {
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                // A container without the prompt view is simply shown, skipping text and icon.
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                String defaultPrompt;
                Drawable netDrawable = null;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                    netDrawable = context.getResources().getDrawable(R.drawable.ic_empty_no_net);
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                    netDrawable = context.getResources().getDrawable(R.drawable.ic_empty_no_data);
                }
                if (netDrawable != null) {
                    // setCompoundDrawables needs explicit bounds, so the drawable is sized to its
                    // minimum width and height.
                    netDrawable.setBounds(0, 0, netDrawable.getMinimumWidth(), netDrawable.getMinimumHeight());
                }
                // A network error always uses the built-in message, even when a custom prompt is
                // given; otherwise the custom prompt wins unless empty.
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                tv.setCompoundDrawables(isNetError ? netDrawable : null, null, null, null);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param iconId 小于等于0使用默认icon
     */
    public static void setClickableEmptyViewVisibleV2(View v, Context context,
                                                      boolean visible,
                                                      boolean isNetError,
                                                      String prompt,
                                                      View.OnClickListener onClick,
                                                      int iconId) {
        // Nothing happens when the view or context is null, including the hide case.
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                TextView reload = v.findViewById(R.id.reload_btn);
                if (reload != null) {

                    // The reload button is shown only for a network error with a non-null
                    // listener; in every other case it is hidden.
                    if (isNetError) {
                        if (onClick == null) {
                            reload.setVisibility(View.GONE);
                        } else {
                            reload.setVisibility(View.VISIBLE);
                            reload.setOnClickListener(onClick);
                        }
                    } else {
                        reload.setVisibility(View.GONE);
                    }
                }
                String defaultPrompt;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                    // A network error always uses the no-network icon, overriding the iconId
                    // argument.
                    iconId = R.drawable.ic_empty_no_net;
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                    int recentIconId = R.drawable.ic_empty_no_data;
                    // Example: iconId 0 or -1 falls back to the no-data icon; any positive id is
                    // used as given.
                    if (iconId <= 0) {
                        iconId = recentIconId;
                    }
                }
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                // The icon is placed above the text at its intrinsic size.
                tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same reload-button rules as setClickableEmptyViewVisibleV2, but the icon is always one of
     * the two built-in ones.
     */
    public static void setClickableEmptyViewVisible(View v, Context context,
                                                    boolean visible,
                                                    boolean isNetError,
                                                    String prompt,
                                                    View.OnClickListener onClick) {
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                TextView reload = v.findViewById(R.id.reload_btn);
                if (reload != null) {

                    if (isNetError) {
                        if (onClick == null) {
                            reload.setVisibility(View.GONE);
                        } else {
                            reload.setVisibility(View.VISIBLE);
                            reload.setOnClickListener(onClick);
                        }
                    } else {
                        reload.setVisibility(View.GONE);
                    }
                }
                String defaultPrompt;
                int icon = R.drawable.ic_empty_no_data;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                    icon = R.drawable.ic_empty_no_net;
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                    icon = R.drawable.ic_empty_no_data;
                }

                /**
                 * 如果是没有网络则显示没有网络的提示语，忽略自定义的提示语
                 */
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as setClickableEmptyViewVisibleV2 without the reload button; iconId applies only when
     * there is no network error.
     */
    public static void setEmptyViewVisibleV2(View v, Context context,
                                             boolean visible,
                                             boolean isNetError,
                                             String prompt,
                                             int iconId) {
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                String defaultPrompt;
                int icon = iconId;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                    icon = R.drawable.ic_empty_no_net;
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                    int recentIconId = R.drawable.ic_empty_no_data;
                    if (iconId <= 0) {
                        icon = recentIconId;
                    }
                }
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the built-in no-data or no-network icon above the prompt; the custom prompt is used
     * only when not empty and there is no network error.
     */
    public static void setEmptyViewVisible(View v, Context context, boolean visible, boolean isNetError,
                                           String prompt) {
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                String defaultPrompt;
                int icon = R.drawable.ic_empty_no_data;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                    icon = R.drawable.ic_empty_no_net;
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                    icon = R.drawable.ic_empty_no_data;
                }
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Here iconId is used for both cases and must be a valid drawable resource, since it is loaded
     * without a check.
     */
    public static void setEmptyViewVisibleWithIcon(View v, Context context,
                                                   boolean visible,
                                                   boolean isNetError,
                                                   int iconId,
                                                   String prompt) {
        if (v != null && context != null) {
            if (visible) {
                TextView tv = v.findViewById(R.id.tv_empty_prompt);
                if (tv == null) {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                String defaultPrompt;
                if (isNetError) {
                    defaultPrompt = context.getString(R.string.str_net_not_avaliable);
                } else {
                    defaultPrompt = context.getString(R.string.empty_prompt_no_data);
                }
                Drawable drawable = context.getResources().getDrawable(iconId);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                }
                if (TextUtils.isEmpty(prompt) || isNetError) {
                    prompt = defaultPrompt;
                }
                tv.setText(prompt);
                // The drawable goes in the top slot, relying on the bounds set above.
                tv.setCompoundDrawables(null, drawable, null, null);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A limit of zero or less means no truncation.
     */
    public static void setTextView(TextView view, String text, int limitCount) {
        if (limitCount <= 0) {
            setTextView(view, text);
        } else {
            // Example: "abcdefgh" with limit 5 becomes "abcde..." (8 characters, so the shown text
            // is longer than the limit); text of 5 characters or fewer is left whole.
            if (!TextUtils.isEmpty(text) && text.length() > limitCount) {
                text = text.substring(0, limitCount) + "...";
            }
            setTextView(view, text);
        }
    }

    public static void setTextView(TextView view, CharSequence on) {
        if (view != null) {
            // Null or empty text is written as "" so no stale text from a reused view remains.
            if (TextUtils.isEmpty(on)) {
                view.setText("");
            } else {
                view.setText(on);
            }
        }
    }

    public static void setViewEnable(View v, boolean enable) {
        if (v != null) {
            v.setEnabled(enable);
        }
    }

    public static void setTitleBarRightBg(TextView actionBtn) {
        setTitleBarRightBg(actionBtn, 0);
    }

    /**
     * A space of 0 leaves the right margin untouched; any other value replaces it when the params
     * support margins.
     */
    public static void setTitleBarRightBg(TextView actionBtn, int space) {
        if (actionBtn == null) {
            return;
        }
        // This single-argument setTextSize uses sp units, so the button text is 15 sp.
        actionBtn.setTextSize(15);
        actionBtn.setTextColor(Color.WHITE);
        int padding = ScreenUtils.dp2px(actionBtn.getContext(), 12);
        actionBtn.setPadding(padding, 0, padding, 0);
        actionBtn.setBackgroundResource(R.drawable.bg_title_bar_right);
        ViewGroup.LayoutParams lp = actionBtn.getLayoutParams();
        if (lp != null) {
            // Height is fixed to ScreenUtils.dp2px(28); width is left to the layout.
            lp.height = ScreenUtils.dp2px(actionBtn.getContext(), 28);
            if (space != 0 && lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = space;
            }
            actionBtn.setLayoutParams(lp);
        }
    }

    public static void setTitleBarRightTextColor(TextView actionBtn, int color) {
        if (actionBtn == null) {
            return;
        }
        // Any exception from setting the color is swallowed and the old color stays.
        try {
            actionBtn.setTextColor(color);
        } catch (Exception e) {
        }
    }

    public static void setTitleBarLeftBg(TextView actionBtn) {
        if (actionBtn == null) {
            return;
        }
        actionBtn.setTextColor(actionBtn.getResources().getColor(R.color.text_assist));
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }


    /**
     * 处理双击事件，单击仍触发performClick
     */
    public static void setDoubleClickListener(final View target, final OnDoubleClickListener doubleClickListener) {
        // Single taps are reported only after the double-tap timeout passes without a second tap,
        // so plain clicks on the target are slightly delayed. The target must not be null, because
        // its context is read here.
        final GestureDetector gestureDetector = new GestureDetector(target.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN is required; otherwise the detector never sees the rest of
                // the gesture and no tap is recognized.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Forwards a confirmed single tap to the view's normal OnClickListener.
                return target.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(target);
                }
                return true;
            }
        });

        // This replaces any touch listener already on the target, and events it consumes no longer
        // reach the view's own touch handling, so clicks come only from performClick above.
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /* *
     * @function: 测量TextView显示内容的高度
     * @method：measureTextViewHeight
     * @param: [context, source, textSize, textViewWidth]
     * @paramType:  Context context, CharSequence source, float textSize, int textViewWidth
     ******************************************************************************
     */
    public static int measureTextViewHeight(Context context, CharSequence source, float textSize, int textViewWidth) {
        // The source must not be null; it is flattened to a String, which drops any spans before
        // delegating to the String overload.
        return measureTextViewHeight(context, source.toString(), textSize, textViewWidth);
    }

    /**
     * @param textView
     * @param width
     * @return int
     * @Desc: 测量TextView显示文字的高度
     * @method: measureTextViewHeight
     */
    public static int measureTextViewHeight(TextView textView, int width) {
        // The width is an AT_MOST limit and the height is unconstrained, so the result is the full
        // height of the wrapped text. The view's measured size is overwritten as a side effect.
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * Uses the inherited setViewVisible and setViewGone helpers.
     */
    public static void displayLoading(View loading, boolean display) {
        if (display) {
            setViewVisible(loading);
        } else {
            setViewGone(loading);
        }
    }

    public static void setEmptyViewVisible(View v, Context context, boolean visible, boolean isNetError) {
        // With a null context nothing happens, so the empty view is not hidden either.
        if (context != null) {
            String errorMsg = isNetError ? context.getString(R.string.str_net_not_avaliable) : context.getString(R.string.empty_prompt_no_data);
            setEmptyViewVisible(v, context, visible, isNetError, errorMsg);
        }
    }

    /**
     * Returns 0 if reading the pointer fails, for example with an out-of-range pointer index.
     */
    public static float getX(MotionEvent ev, int pointerIndex) {
        float x = 0;
        try {
            x = MotionEventCompat.getX(ev, pointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    public static float getY(MotionEvent ev, int pointerIndex) {
        float y = 0;
        try {
            y = MotionEventCompat.getY(ev, pointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return y;
    }

    public static void setImageResToView(ImageView imageView, @DrawableRes int id) {
        if (imageView != null) {
            imageView.setImageResource(id);
        }
    }

    /**
     * The height is kept and the width follows the image's aspect ratio. Example: height 300 with
     * a 1200x800 image gives 300*1200/800 = 450. With no FileData, or a zero or negative image
     * size, the given width is used unchanged. The width actually applied is returned.
     */
    public static int resizeViewWidthFromFileData(View itemView, FileData fd, int height, int width) {
        int showWidth = width;
        int showHeight = height;
        if (fd == null) {
            resizeViewWidth(itemView, showWidth);
            return showWidth;
        }
        if (fd != null) {
            int imageWidth = V.ti(fd.getWidth());
            int imageHeight = V.ti(fd.getHeight());
            if (imageWidth > 0 && imageHeight > 0) {
                // Integer division truncates, so 300*1000/700 gives 428.
                showWidth = showHeight * imageWidth / imageHeight;
            }
        }
        resizeViewWidth(itemView, showWidth);
        return showWidth;
    }

    /**
     * Mirror of the width version: the width is kept and the height scales. Example: width 600
     * with a 1200x800 image gives 600*800/1200 = 400.
     */
    public static int resizeViewHeightFromFileData(View itemView, FileData fd, int width, int height) {
        int showWidth = width;
        int showHeight = height;
        if (fd == null) {
            resizeViewHeight(itemView, showHeight);
            return showHeight;
        }
        if (fd != null) {
            int imageWidth = V.ti(fd.getWidth());
            int imageHeight = V.ti(fd.getHeight());
            if (imageWidth > 0 && imageHeight > 0) {
                showHeight = showWidth * imageHeight / imageWidth;
            }
        }
        resizeViewHeight(itemView, showHeight);
        return showHeight;
    }

    public static boolean isViewVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static void moveListViewToTop(ListView listView) {
        if (listView != null) {
            try {
                // A synthetic ACTION_CANCEL is sent first so any touch gesture in progress is
                // ended before the jump to the first item.
                listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
                listView.setSelection(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void moveRecyclerListViewToTop(RecyclerListView listView) {
        if (listView != null) {
            try {
                listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
                // Jumps without animation; the cancel event is sent first for the same reason as
                // in moveListViewToTop.
                listView.scrollToPosition(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeHDWIInO_MR1(View view) {
        // Applies only on API level 27 (O_MR1); every other level is left unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            closeHDWI(view);
        }
    }

    public static void closeHDWI(View view) {
        try {
            // A software layer makes this view render without hardware acceleration. Failures are
            // printed and ignored.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//禁用硬件加速
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AlphaAnimation alphaIn() {
        // Fades from 10% to full opacity, not from fully transparent, over 200 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
        alphaAnimation.setDuration(200);
        return alphaAnimation;
    }

    public static AlphaAnimation alphaIn(long duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
        alphaAnimation.setDuration(duration);
        return alphaAnimation;
    }

    public static AlphaAnimation alphaOut() {
        // Ends at 10% opacity, so the view does not become fully transparent; visibility must be
        // changed separately.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
        alphaAnimation.setDuration(200);
        return alphaAnimation;
    }

    public static AlphaAnimation alphaOut(long duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
        alphaAnimation.setDuration(duration);
        return alphaAnimation;
    }

    public static AnimationSet transOutAnimSetBottom() {
        TranslateAnimation translateAnimation = null;
        // false means each child keeps its own interpolator instead of sharing the set's.
        AnimationSet transOutAnimationSet = new AnimationSet(false);
        // Y moves from 0 to 1.0 times the view's own height, which slides the view down by its
        // full height.
        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        translateAnimation.setDuration(200);
        transOutAnimationSet.addAnimation(translateAnimation);
        return transOutAnimationSet;
    }

    public static AnimationSet transInAnimSetBottom() {
        AnimationSet animationSet = new AnimationSet(false);
        TranslateAnimation translateAnimation = null;
        // Starts one full view height below its place and slides up to it.
        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }

    public static AnimationSet alphaTransOutAnimSetBottom() {
        AlphaAnimation alphaAnimation = null;
        AnimationSet transOutAnimationSet = new AnimationSet(false);
        // Slide down by the view's own height and fade to 10% at the same time; both parts last
        // 200 ms so they finish together.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        translateAnimation.setDuration(200);
        transOutAnimationSet.addAnimation(translateAnimation);
        alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
        alphaAnimation.setDuration(200);
        transOutAnimationSet.addAnimation(alphaAnimation);
        return transOutAnimationSet;
    }

    public static AnimationSet alphaTransInAnimSetBottom() {
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = null;
        // Rises from one view height below while fading in from 10%; both parts last 200 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(200);
        animationSet.addAnimation(translateAnimation);
        alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * 以首次记录的原始字号为基准，按比例更新字体大小
     */
    public static void updateTextSizeAfterFontChange(TextView view, float scale) {
        if (view != null) {
            // getTextSize returns pixels, which is why the new size is set below with
            // COMPLEX_UNIT_PX.
            float size = view.getTextSize();
            try {
                Object obj = view.getTag(R.id.tag_original_text_size);
                // The first call stores the current size in a view tag, and later calls scale from
                // that stored size so changes do not add up. Example: 30 px with scale 1.2 gives
                // 36; a second call with 1.2 still gives 36, not 43.2.
                if (obj == null) {
                    view.setTag(R.id.tag_original_text_size, size);
                } else if (obj instanceof Float) {
                    size = (float) obj;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        }
    }

    /**
     * 高度设置
     */
    public static void setRecyclerDivImageHeight(View view, int height) {
        // Any earlier layout params, including margins, are replaced; width always matches the
        // parent. The view must not be null.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(layoutParams);
    }


    public static ImageView makeDivImage(Context context) {
        ImageView divImage = new ImageView(context);
        //设置透明
        divImage.setBackground(new ColorDrawable(0x00000000));
        divImage.setImageDrawable(new ColorDrawable(0x00000000));
        //设置填充ImageView方式
        divImage.setScaleType(ImageView.ScaleType.FIT_XY);
        return divImage;
    }

    /**
     * Drops item clicks that arrive within minIntervalMillis of the last accepted one; every other
     * method call is passed to the target untouched. Each instance keeps its own lastInvokeTime,
     * so each proxy is throttled separately.
     */
    public static class ClickThrottleHandler implements InvocationHandler {
        //动态代理实际功能是onItemClick
        public static String throttledMethodName;
        /**
         * Updated only when a throttled call actually runs, so dropped or failing calls do not
         * restart the interval.
         */
        public long lastInvokeTime = 0;
        public Object target;
        public long minIntervalMillis = 400;

        public ClickThrottleHandler(Object target, long minIntervalMillis) {
            this.target = target;
            this.minIntervalMillis = minIntervalMillis;
            if (TextUtils.isEmpty(throttledMethodName)) {
                NoOpItemClickListener noOpItemClickListener = new NoOpItemClickListener();
                // Takes the name of the first method the no-op listener class reports, and falls
                // back to "onItemClick" when it reports none.
                Method[] methods = noOpItemClickListener.getClass().getDeclaredMethods();
                if (methods == null || methods.length == 0) {
                    throttledMethodName = "onItemClick";
                } else {
                    throttledMethodName = methods[0].getName();
                }
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals(throttledMethodName)) {
                // elapsedRealtime keeps counting while the device sleeps and is not changed by
                // wall-clock updates.
                long currentTime = SystemClock.elapsedRealtime();
                // Example with a 400 ms interval: a click at 1000 runs, one at 1300 is dropped
                // (300 < 400), and one at 1400 runs.
                if (currentTime - lastInvokeTime >= minIntervalMillis) {
                    Object invoke = method.invoke(target, args);
                    lastInvokeTime = currentTime;
                    return invoke;
                }
                // A dropped call returns null, which the void item-click method ignores.
                return null;
            } else {
                // Other calls such as equals, hashCode and toString go to the real listener;
                // exceptions it throws arrive wrapped by Method.invoke.
                return method.invoke(target, args);
            }
        }

        private static class NoOpItemClickListener implements OnItemClickListener {
            @Override
            public void onItemClick(BaseRecyclerHolder holder, int position) {

            }
        }
    }

    public static OnItemClickListener createInternalRecycleClickListener(OnItemClickListener onItemClickListener) {
        // Uses the default interval of 400 ms.
        return createInternalRecycleClickListener(onItemClickListener, 400);
    }

    public static OnItemClickListener createInternalRecycleClickListener(OnItemClickListener onItemClickListener, long minIntervalMillis) {
        InvocationHandler handler = new ClickThrottleHandler(onItemClickListener, minIntervalMillis);
        // getInterfaces lists only the interfaces the listener's own class declares directly, so
        // OnItemClickListener must be among them or the cast below throws ClassCastException. The
        // listener must not be null.
        Object itemClickListenerProxy = Proxy.newProxyInstance(
                onItemClickListener.getClass().getClassLoader(),
                onItemClickListener.getClass().getInterfaces(), handler);
        return (OnItemClickListener) itemClickListenerProxy;
    }


}
