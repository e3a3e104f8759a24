/*
 * Static helpers that set an Activity's or Window's status bar: its background colour, whether
 * content is laid out beneath it, and whether its icons are drawn dark or light. Most entry points
 * branch on API level: from M they pick dark or light icons and then colour the bar, on Lollipop
 * they fall back to a translucent black bar, and on KitKat setColor inserts a coloured placeholder
 * view into the decor. Icon switching is probed in a fixed order: setMiuiStatusBarDarkIcon, then
 * setFlymeStatusBarDarkIcon, then the plain SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag. The first route
 * that succeeds is cached in the shared static mode, so later calls go straight to it. Other
 * helpers offset title bars, top images and content by the status bar height that ScreenUtils
 * reports.
 */
package com.dw.btime.base_library.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import com.dw.btime.base_library.R;
import com.dw.core.utils.DeviceInfoUtils;
import com.dw.core.utils.ScreenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds only static members, so state such as mode is shared by every Activity and Window passed
 * in.
 */
public class DWStatusBarUtils {

    /**
     * -1 means no probe has run yet; 1, 2 or 3 record which icon route worked first, and 0 means
     * none did. Once it is 0, the int-mode overloads match no branch, so later calls leave the
     * icons alone for the rest of the process.
     */
    public static int mode = -1;
    /**
     * Passed to withAlpha, which subtracts it from 255, so the resulting bar opacity is about 143
     * out of 255 rather than 112.
     */
    public static final int DEFAULT_STATUS_BAR_ALPHA = 112;
    public static final int TAG_KEY_HAVE_SET_OFFSET = -123;
    /**
     * Id stamped on the placeholder from createFakeStatusBarView, so the KitKat branch of setColor
     * can find and recolour it instead of adding another.
     */
    public static final int FAKE_STATUS_BAR_VIEW_ID = R.id.statusbarutil_fake_status_bar_view;
    public static final int FAKE_TRANSLUCENT_VIEW_ID = R.id.statusbarutil_translucent_view;
    public static boolean specialModel;
    public static boolean specialModelGet;


    /**
     * Runs only when the API level is at least 28, ScreenUtils.hasNotchInScreen reports a notch
     * and DeviceInfoUtils.isXiaomiSdk9 returns true; otherwise nothing changes and false is
     * returned. Once that gate passes it returns true even if a later step threw, since exceptions
     * are printed and swallowed.
     */
    public static boolean fitXiaomiSdk9NotchScreen(Activity ac) {
        if (Build.VERSION.SDK_INT >= 28 && ScreenUtils.hasNotchInScreen(ac) && DeviceInfoUtils.isXiaomiSdk9()) {
            ScreenUtils.openDisplayCutOut(ac);
            try {
                Window window = ac.getWindow();
                if(window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // 设置状态栏为透明
                    window.setStatusBarColor(Color.TRANSPARENT);
                    // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    // on and FLAG_TRANSLUCENT_STATUS off, hence the add before and the clear here.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    Class windowClazz = window.getClass();
                    try {
                        int darkModeFlag = 0;
                        // Looking up MiuiWindowManager$LayoutParams throws where that class is
                        // absent; the inner catch keeps that failure from skipping the layout
                        // flags and padding that follow.
                        Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                        Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                        // EXTRA_FLAG_STATUS_BAR_DARK_MODE is read as a static field, so the
                        // argument to getInt is ignored.
                        darkModeFlag = field.getInt(layoutParams);
                        Method extraFlagField = windowClazz.getMethod("setExtraFlags", int.class, int.class);
                        // 清除黑色字体
                        extraFlagField.invoke(window, 0, darkModeFlag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    // Only a view with id R.id.root inside the content frame is padded; if none
                    // exists the window flags still apply but nothing is shifted down. If the
                    // content view is not a FrameLayout, the cast fails and the outer catch
                    // absorbs it.
                    FrameLayout frameLayout = ((FrameLayout) ac.findViewById(android.R.id.content));
                    View contentView = frameLayout.findViewById(R.id.root);
                    if (contentView != null) {
                        int barHeight = ScreenUtils.getStatusBarHeight(ac, true);
                        int notchHeight = ScreenUtils.getNotchHeight(ac);
                        // Uses the larger of the two heights. For example, a notch of 89 px and a
                        // bar of 66 px give a top padding of 89. setPadding also resets the left,
                        // right and bottom padding to 0.
                        int offset = (notchHeight >= barHeight ? notchHeight : barHeight);
                        contentView.setPadding(0, offset, 0, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }


    /**
     * 将顶部图片及进度条适配状态栏高度
     * 需要在setContentView()之后调用
     * 全局沉浸
     *
     * @param imageView
     */
    public static void layoutLollipopImg(ImageView imageView) {
        if (imageView == null)
            return;
        // The cast runs before the version check, so the view's parent must supply
        // RelativeLayout.LayoutParams on every API level or a ClassCastException escapes. With no
        // params yet, new full-width params are made; otherwise only the height is replaced,
        // keeping width, margins and existing rules.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = ScreenUtils.getStatusBarHeight(imageView.getContext());

            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            } else {
                layoutParams.height = statusBarHeight;
            }
            // The image becomes a strip as tall as the status bar, pinned to its parent's top. It
            // is made visible only here, so below Lollipop it keeps whatever visibility the layout
            // gave it.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageView.setLayoutParams(layoutParams);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将顶部图片及进度条适配状态栏高度
     * 需要在setContentView()之后调用
     * 全局沉浸
     *
     * @param imageView
     */
    public static void layoutLollipopImgRelative(ImageView imageView) {
        if(imageView == null)

    {
        return;
    }
    // Same steps and the same RelativeLayout.LayoutParams cast precondition as layoutLollipopImg,
    // with the same resulting height, top alignment and visibility.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)

    {
        int statusBarHeight = ScreenUtils.getStatusBarHeight(imageView.getContext());


        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        } else {
            layoutParams.height = statusBarHeight;
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageView.setLayoutParams(layoutParams);
        imageView.setVisibility(View.VISIBLE);
    }

}

    /**
     * 根据顶部titleBar状态栏占位高度
     *
     * @param titleBar
     */
    public static void layoutTitleBarFrameParams(View titleBar) {
        // Below Lollipop the title bar keeps its margin. The params must already be
        // FrameLayout.LayoutParams; null params or another type throws, since nothing here
        // catches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (titleBar == null || titleBar.getContext() == null) {
            return;
        }

        int statusBarHeight = ScreenUtils.getStatusBarHeight(titleBar.getContext());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleBar.getLayoutParams();
        // The margin is assigned rather than added, so repeated calls leave it at one bar height,
        // e.g. 66 px, instead of stacking to 132 and beyond.
        layoutParams.topMargin = statusBarHeight;
        titleBar.setLayoutParams(layoutParams);
    }

    /**
     * 根据顶部titleBar状态栏占位高度
     *
     * @param titleBar
     */
    public static void layoutTitleBarLinearParams(View titleBar) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (titleBar == null || titleBar.getContext() == null) {
            return;
        }

        int statusBarHeight = ScreenUtils.getStatusBarHeight(titleBar.getContext());
        // Same as the FrameLayout variant, but the title bar's parent must supply
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        titleBar.setLayoutParams(layoutParams);
    }

    /**
     * 根据顶部titleBar状态栏占位高度
     *
     * @param titleBar
     */
    public static void layoutTitleBarRelativeParams(View titleBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (titleBar == null || titleBar.getContext() == null) {
            return;
        }

        int statusBarHeight = ScreenUtils.getStatusBarHeight(titleBar.getContext());
        // RelativeLayout.LayoutParams variant; the margin is likewise assigned, not accumulated.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        titleBar.setLayoutParams(layoutParams);
    }


    /**
     * 设置状态栏颜色
     * 可以带透明度的
     * 全局沉浸
     *
     * @param activity
     * @param color
     * @param alpha
     */
    public static void setColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha, boolean syncLargeView) {
        // From Lollipop the window's own bar colour is used. A colour of 0 (Color.TRANSPARENT) is
        // set as is, because withAlpha(0, alpha) with a nonzero alpha keeps RGB 0 but adds
        // opacity, which would give translucent black instead of a clear bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //Android5 还是要设置背景颜色的
            if(color == 0) {
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }else {
                // withAlpha subtracts alpha from 255: 0 passes the colour through unchanged, 255
                // makes it fully transparent, and the default 112 leaves it partly opaque.
                activity.getWindow().setStatusBarColor(withAlpha(color, alpha));
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // KitKat has no setStatusBarColor, so the bar is made translucent and a coloured
            // placeholder view with FAKE_STATUS_BAR_VIEW_ID is drawn in the decor view. An
            // existing placeholder is shown again and recoloured, so repeated calls never add a
            // second one.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            View fakeStatusBarView = decorView.findViewById(FAKE_STATUS_BAR_VIEW_ID);
            if (fakeStatusBarView != null) {
                if (fakeStatusBarView.getVisibility() == View.GONE) {
                    fakeStatusBarView.setVisibility(View.VISIBLE);
                }
                fakeStatusBarView.setBackgroundColor(withAlpha(color, alpha));

            } else {
                decorView.addView(createFakeStatusBarView(activity, color, alpha));
            }

            // setRootView then turns on fitsSystemWindows for the content's ViewGroup children, so
            // they take inset padding for the translucent bar.
            setRootView(activity);
        }


    }

    public static void setColor(Activity activity, @ColorInt int color, boolean syncLargeView) {
        // Uses DEFAULT_STATUS_BAR_ALPHA, so any colour other than 0 ends up partly transparent.
        setColor(activity, color, DEFAULT_STATUS_BAR_ALPHA, syncLargeView);
    }


    /**
     * 适合状态栏透明的界面
     * <p>
     * 全局沉浸
     *
     * @param activity
     * @param dark
     *            状态栏字体为是深色，还是白色
     */
    public static void setStatusBarFullScreenV1(Activity activity, boolean dark) {
        // Passes isDarkMode false, so DarkCompat.checkDarkMode makes the final icon choice.
        setStatusBarFullScreenV1(activity, dark, false);
    }

    public static void setStatusBarFullScreenV1(Activity activity, boolean dark, boolean isDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When isDarkMode is false, the choice comes from DarkCompat.checkDarkMode(activity,
            // dark); when it is true, dark is used directly. From here on, true means dark icons
            // over the transparent bar.
            isDarkMode = !isDarkMode ? DarkCompat.checkDarkMode(activity, dark) : dark;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (isDarkMode) {
                // The first icon change in the process probes the routes and stores the result in
                // mode; later calls replay that route. Passing true lays content out under the
                // bar, to match the transparent colour set above.
                if (mode < 0) {
                    mode = StatusBarLightMode(activity, true);//黑色字体
                } else {
                    StatusBarLightMode(activity, mode, true);//黑色字体
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(activity, true);//透明|白色字体
                } else {
                    restoreStatusBarMode(activity, mode, true);//透明|白色字体
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before M the system light-status flag does not exist, so a translucent black bar
            // keeps light icons readable, and content is still laid out beneath it.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(withAlpha(Color.BLACK, DEFAULT_STATUS_BAR_ALPHA));
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 适合状态栏透明的界面
     *
     * @param window
     * @param dark   true: 黑色字体  false: 白色字体
     */
    public static void setStatusBarFullScreenV1(Window window, boolean dark) {
        // The Window form skips DarkCompat: dark alone picks dark icons (true) or light icons
        // (false), with the same mode caching as the Activity form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (dark) {
                if (mode < 0) {
                    mode = StatusBarLightMode(window, true);//黑色字体
                } else {
                    StatusBarLightMode(window, mode, true);//黑色字体
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(window, true);//透明|白色字体
                } else {
                    restoreStatusBarMode(window, mode, true);//透明|白色字体
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Same pre-M fallback as the Activity form: translucent black and layout under the
            // bar.
            window.setStatusBarColor(withAlpha(Color.BLACK, DEFAULT_STATUS_BAR_ALPHA));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 状态栏占位
     * 全局沉浸
     *
     * @param activity
     * @param iConColor
     * @param transparent
     */
    public static void setStatusBarScreenV1(Activity activity, @ColorInt int iConColor, boolean transparent) {
        // The bar takes iConColor exactly as passed, with no withAlpha step. transparent picks
        // dark icons when true and light icons when false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(iConColor);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (transparent) {
                if (mode < 0) {
                    // dark=false here, so the system route sets no layout-fullscreen flags and
                    // content stays below the coloured bar.
                    mode = StatusBarLightMode(activity, false);//黑色字体
                } else {
                    StatusBarLightMode(activity, mode, false);//黑色字体
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(activity, false);//白色字体
                } else {
                    restoreStatusBarMode(activity, mode, false);//白色字体
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pre-M: translucent black through setColor. Visibility 0 then clears any
            // layout-fullscreen flags left by earlier calls, so content sits below the bar.
            setColor(activity, Color.BLACK, true);
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    public static void setStatusBarScreenV1(Activity activity) {
        // White bar with dark icons.
        setStatusBarScreenV1(activity, Color.WHITE, true);
    }

    /**
     * 全局沉浸只有字体有颜色
     *
     * @param activity
     */
    public static void setSwitchFullScreen(Activity activity, int iconTextColor) {
        // All steps sit in one try, so a failure part way (a cast, a missing resource) is printed
        // and leaves whatever was already applied.
        try {
            boolean isStatusBtColor = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Icon colour comes from DarkCompat.checkDarkMode(activity, true), not from
                // iconTextColor. iconTextColor becomes the bar colour, passed with alpha 0 so
                // withAlpha leaves it unchanged.
                if (DarkCompat.checkDarkMode(activity, true)) {
                    if (mode < 0) {
                        mode = StatusBarLightMode(activity, true);//黑色字体
                    } else {
                        StatusBarLightMode(activity, mode, true);//黑色字体
                    }
                } else {
                    if (mode < 0) {
                        mode = applyNonLightStatusBarMode(activity, true);//白色字体
                    } else {
                        restoreStatusBarMode(activity, mode, true);//白色字体
                    }
                }

                setColor(activity, iconTextColor, 0, false);
                isStatusBtColor = true;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Before M the status_bar_black colour goes through DEFAULT_STATUS_BAR_ALPHA,
                // giving a translucent dark bar.
                setColor(activity, activity.getResources().getColor(R.color.status_bar_black), false);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                isStatusBtColor = true;
            }

            // Both branches let the layout reach under the bar. The content frame is therefore
            // padded down by the bar height and given the status_bar_white background, which fills
            // that padded strip.
            if (isStatusBtColor) {
                ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
                decorView.setBackgroundColor(activity.getResources().getColor(R.color.status_bar_white));
                if (decorView.getChildCount() > 0) {
                    View childView = decorView.getChildAt(0);
                    if (childView != null) {
                        // Only the first child gets R.color.bg_page, and only if it has no
                        // background, so the page body does not show the strip colour. A child
                        // with its own background keeps it.
                        if (childView.getBackground() == null) {
                            childView.setBackgroundResource(R.color.bg_page);
                        }
                    }
                }
                // setPadding replaces the earlier padding, so calling again does not make the
                // offset grow.
                decorView.setPadding(0, ScreenUtils.getStatusBarHeight(activity), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通常情况全局沉浸
     * 不同状态字体
     *
     * @param activity
     */
    public static void setSwitchFullScreen(Activity activity) {
        // White bar from M, where dark icons are available; black bar on Lollipop. Below Lollipop
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSwitchFullScreen(activity, activity.getResources().getColor(R.color.status_bar_white));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSwitchFullScreen(activity, activity.getResources().getColor(R.color.status_bar_black));
        }
    }


    /**
     * 设置状态栏  系统沉浸
     * 适用于不同状态下字体也是变化
     * 用于小背景图片及白色背景模式
     *
     * @param activity
     * @param dark 状态栏字体为是深色，还是白色
     */
    public static void setSystemFullScreenSpecial(Activity activity, boolean dark) {
        // From M only the icons and layout change, through setStatusFontDark, which also makes the
        // bar transparent. Lollipop gets a translucent black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusFontDark(activity, dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSystemUiFullScreen(activity);
        }
    }

    /**
     * 不适用于不同状态下变化的，要传true
     * 白色背景模式
     *
     * @param activity
     */
    public static void setSystemFullScreenSpecial(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark is fixed to true. Because applyStatusBarMode then gets isDarkMode false,
            // DarkCompat.checkDarkMode(activity, true) still makes the final call.
            setStatusFontDark(activity, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSystemUiFullScreen(activity);
        }
    }


    /**
     * 大背景图片，一般不会变化，自由沉浸
     * 透明状态栏
     *
     * @param activity
     */
    public static void setLargeViewStatusBar(Activity activity) {
        // Requests dark icons by default, still subject to DarkCompat.checkDarkMode.
        setLargeViewStatusBar(activity, true);
    }

    /**
     * 大背景图片，一般不会变化，自由沉浸
     * 透明状态栏
     *
     * @param activity
     */
    public static void setLargeViewStatusBar(Activity activity, boolean isDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike setStatusBarFullScreenV1, DarkCompat.checkDarkMode is consulted here no
            // matter which value is passed in.
            isDarkMode = DarkCompat.checkDarkMode(activity, isDarkMode);
            if (mode < 0) {
                if (isDarkMode) {
                    mode = StatusBarLightMode(activity, true);//黑色字体
                } else {
                    mode = applyNonLightStatusBarMode(activity, true);//透明|白色字体
                }
            } else {
                if (isDarkMode) {
                    StatusBarLightMode(activity, mode, true);//黑色字体
                } else {
                    // With a cached mode, the light-icon case calls applyNonLightStatusBarMode
                    // rather than restoreStatusBarMode. That probes again from the MIUI route, and
                    // its return value is not stored.
                    applyNonLightStatusBarMode(activity, true);//透明|白色字体
                }
            }

            // Color.TRANSPARENT is 0, so setColor takes its transparent branch and the large image
            // shows through the bar.
            setColor(activity, Color.TRANSPARENT, 0, true);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColor(activity, activity.getResources().getColor(R.color.status_bar_black), true);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }


    /**
     * <p>
     * 正常模式
     * 白色背景
     *
     * @param activity
     * @param color
     */
    public static void setDefaultStatusBarColor(Activity activity, int color) {
        // Passes dark=true, which here means content is laid out under the bar, not dark icons.
        setDefaultScreenStatusBarColor(activity, color, true);
    }

    /**
     * <p>
     * 正常模式
     * 白色背景
     *
     * @param activity
     * @param color
     * @param dark     true: 内容延伸到状态栏下
     */
    public static void setDefaultScreenStatusBarColor(Activity activity, int color, boolean dark) {
        // Icons are dark or light according to DarkCompat.checkDarkMode(activity, true). dark only
        // controls the layout-fullscreen flags on the chosen route. The colour is then applied
        // unchanged through alpha 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DarkCompat.checkDarkMode(activity, true)) {
                if (mode < 0) {
                    mode = StatusBarLightMode(activity, dark);
                } else {
                    StatusBarLightMode(activity, mode, dark);
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(activity, dark);
                } else {
                    restoreStatusBarMode(activity, mode, dark);
                }
            }
            setColor(activity, color, 0, false);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColor(activity, activity.getResources().getColor(R.color.status_bar_black), false);
            // Pre-M: dark sets the layout-fullscreen flags; false writes 0, so content sits below
            // the translucent black bar.
            int flag = 0;
            if (dark) {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * 不适用于不同状态下变化的，要传 false
     * <p>
     * 正常模式
     * 白色背景
     *
     * @param activity
     */
    public static void setDefaultStatusBarColor(Activity activity) {

        // Same as setDefaultScreenStatusBarColor with dark=false and the status_bar_white colour.
        // activity.getColor needs API 23, which this branch guarantees.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (DarkCompat.checkDarkMode(activity, true)) {
                if (mode < 0) {
                    mode = StatusBarLightMode(activity, false);
                } else {
                    StatusBarLightMode(activity, mode, false);
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(activity, false);
                } else {
                    restoreStatusBarMode(activity, mode, false);
                }
            }
            setColor(activity, activity.getColor(R.color.status_bar_white), 0, false);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setColor(activity, activity.getResources().getColor(R.color.status_bar_black), false);
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * 状态栏字体
     * 全局沉浸
     *
     * @param activity
     * @param dark     true: 黑色字体  false: 白色字体
     */
    public static void setStatusFontColor(Activity activity, boolean dark) {
        setStatusFontColor(activity, dark, false);
    }

    public static void setStatusFontColor(Activity activity, boolean dark, boolean isDarkMode) {
        // Below M nothing changes; from M the work is left to applyStatusBarMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyStatusBarMode(activity, dark, isDarkMode);
        }
    }


    /**
     * 大背景图片，一般不会变化，自由沉浸
     * 透明状态栏
     *
     * @param activity
     */
    public static void setSystemUiFullScreen(Activity activity) {
        // The visibility flags are set before setColor, whose Lollipop branch leaves them alone,
        // so both survive. The bar ends up translucent black because of DEFAULT_STATUS_BAR_ALPHA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setColor(activity, Color.BLACK, true);
        }
    }

    /**
     * 正常模式
     * 一般白色背景
     * 大背景、小图片
     *
     * @param activity
     */
    public static void setSystemUiFullScreenForNormal(Activity activity) {
        // From M the bar is fully transparent, because Color.TRANSPARENT is 0 and takes setColor's
        // transparent branch, and the icons are left as they were. Before M it is translucent
        // black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setColor(activity, Color.TRANSPARENT, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setColor(activity, Color.BLACK, true);
        }
    }


    /**
     * 设置状态栏无其他占位
     *
     * @param activity
     * @param dark
     */
    public static void setStatusFontDark(Activity activity, boolean dark) {
        // Passes isDarkMode=false, so DarkCompat.checkDarkMode(activity, dark) decides the icons.
        applyStatusBarMode(activity, dark, false);
    }

    /**
     * 设置状态栏无其他占位 mode 设置字体颜色
     *
     * @param activity
     * @param dark
     * @param isDarkMode 是否为黑色模式
     */
    public static void applyStatusBarMode(Activity activity, boolean dark, boolean isDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same decision rule as setStatusBarFullScreenV1: a true isDarkMode trusts dark as
            // given; a false one defers to DarkCompat.checkDarkMode.
            isDarkMode = !isDarkMode ? DarkCompat.checkDarkMode(activity, dark) : dark;
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Every route here is called with dark=true, so the layout always extends under the
            // transparent bar.
            if (isDarkMode) {
                if (mode < 0) {
                    mode = StatusBarLightMode(activity, true);//黑色字体
                } else {
                    StatusBarLightMode(activity, mode, true);//黑色字体
                }
            } else {
                if (mode < 0) {
                    mode = applyNonLightStatusBarMode(activity, true);//透明|白色字体
                } else {
                    restoreStatusBarMode(activity, mode, true);
                }
            }
        }
    }


    /**
     * 根据可见区域高度切换内容区顶部留白
     *
     * @param activity
     */
    public static void setSwitchFullScreenForKit(final Activity activity) {
        // Requires android.R.id.content to be a FrameLayout. The bar height is read once here and
        // reused on every later layout pass.
        final FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
        final int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        final View firstView = contentView.getChildAt(0);
        if (firstView != null) {
            ViewTreeObserver viewTreeObserver = firstView.getViewTreeObserver();
            // The listener is never removed, so each global layout pass applies the padding again
            // according to the current visible frame.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        int statusBarHeight2 = firstView.getRootView().getHeight();
                        Rect r = new Rect();
                        firstView.getWindowVisibleDisplayFrame(r);
                        // statusBarHeight1 holds the visible frame height and statusBarHeight2
                        // holds the root view height. For example, a visible 1934 against a root
                        // of 2000 drops the padding to 0, while equal heights pad the content down
                        // by the bar height.
                        int statusBarHeight1 = (r.bottom - r.top);

                        if (statusBarHeight1 < statusBarHeight2) {
                            contentView.setPadding(0, 0, 0, 0);
                        } else {
                            contentView.setPadding(0, statusBarHeight, 0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    public static void setRootView(Activity activity) {

        // Only direct children of the content frame that are ViewGroups change; plain views are
        // skipped. fitsSystemWindows makes each one pad itself by the system insets, and
        // clipToPadding keeps its children from drawing into that padding.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof ViewGroup) {
                childView.setFitsSystemWindows(true);
                ViewGroup group = (ViewGroup) childView;
                group.setClipToPadding(true);

            }
        }
    }

    public static void setRootViewFalse(Activity activity) {

        // Reverses setRootView on the same children by turning both flags off.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof ViewGroup) {
                childView.setFitsSystemWindows(false);
                ViewGroup group = (ViewGroup) childView;
                group.setClipToPadding(false);

            }
        }
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param window 需要设置的窗口
     * @param dark   是否让内容延伸到状态栏下
     * @return 生效的实现方式：1 MIUI，2 Flyme，3 系统，0 未设置
     * 传入Activity的Window可以自动适配小米和魅族的实现方案
     */
    public static int StatusBarLightMode(Window window, boolean dark) {
        // The probe order matters: the MIUI reflection route first, then the Flyme route, then the
        // system light-status flag from M. The first success wins and its number is returned for
        // caching in mode. 0 means below KitKat, or both vendor routes failed before M.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiStatusBarDarkIcon(window, true, dark)) {
                result = 1;
            } else if (setFlymeStatusBarDarkIcon(window, true, dark)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // dark here means extend the layout under the bar, not icon colour, and the light
                // flag that gives dark icons is always added. This write replaces the visibility
                // that setFlymeStatusBarDarkIcon set before it failed.
                window.getDecorView().setSystemUiVisibility((dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                result = 3;
            }
        }
        return result;
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param activity 需要设置的activity
     * @param dark     是否让内容延伸到状态栏下
     * @return 生效的实现方式：1 MIUI，2 Flyme，3 系统，0 未设置
     */
    public static int StatusBarLightMode(Activity activity, boolean dark) {
        // Activity form of the same probe: the MIUI attempt goes through activity.getWindow(), and
        // the Flyme attempt through FlymeStatusBarUtils' Activity overload.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiStatusBarDarkIcon(activity, true, dark)) {
                result = 1;
            } else if (setFlymeStatusBarDarkIcon(activity, true, dark)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().getDecorView().setSystemUiVisibility((dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                result = 3;
            }
        }
        return result;
    }

    /**
     * 恢复状态栏透明字体 或者 白色字体
     *
     * @param window
     * @param dark
     */
    public static int applyNonLightStatusBarMode(Window window, boolean dark) {
        // Same probe order as StatusBarLightMode, so whichever of the two runs first fixes mode
        // for both. The system route drops the light-status flag by writing only the layout flags,
        // or 0.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiStatusBarDarkIcon(window, false, dark)) {
                result = 1;
            } else if (setFlymeStatusBarDarkIcon(window, false, dark)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0);
                result = 3;
            }
        }
        return result;
    }

    /**
     * 恢复状态栏透明字体 或者 白色字体
     *
     * @param activity
     * @param dark
     */
    public static int applyNonLightStatusBarMode(Activity activity, boolean dark) {
        // Activity form of applyNonLightStatusBarMode(Window, boolean), with the same order and
        // return codes.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiStatusBarDarkIcon(activity, false, dark)) {
                result = 1;
            } else if (setFlymeStatusBarDarkIcon(activity, false, dark)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0);
                result = 3;
            }
        }
        return result;
    }

    /**
     * Replays a cached route without probing. Only 1, 2 and 3 do anything; a mode of 0 or -1 falls
     * through every branch and leaves the bar unchanged.
     */
    public static void StatusBarLightMode(Window window, int mode, boolean dark) {
        if (mode == 1) {
            setMiuiStatusBarDarkIcon(window, true, dark);
        } else if (mode == 2) {
            setFlymeStatusBarDarkIcon(window, true, dark);
        } else if (mode == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility((dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Activity form, with the same 1/2/3 dispatch.
     */
    public static void StatusBarLightMode(Activity activity, int mode, boolean dark) {
        if (mode == 1) {
            setMiuiStatusBarDarkIcon(activity, true, dark);
        } else if (mode == 2) {
            setFlymeStatusBarDarkIcon(activity, true, dark);
        } else if (mode == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility((dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Turns dark icons off on the cached route; 0 or any other value leaves everything as it was.
     */
    public static void restoreStatusBarMode(Activity activity, int mode, boolean dark) {
        if (mode == 1) {
            setMiuiStatusBarDarkIcon(activity, false, dark);
        } else if (mode == 2) {
            setFlymeStatusBarDarkIcon(activity, false, dark);
        } else if (mode == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0);
        }
    }

    /**
     * Window form of restoreStatusBarMode.
     */
    public static void restoreStatusBarMode(Window window, int mode, boolean dark) {
        if (mode == 1) {
            setMiuiStatusBarDarkIcon(window, false, dark);
        } else if (mode == 2) {
            setFlymeStatusBarDarkIcon(window, false, dark);
        } else if (mode == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0);
        }

    }



    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param window   需要设置的窗口
     * @param dark     是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiStatusBarDarkIcon(Window window, boolean dark, boolean strongFlag) {
        // Returns true only when the reflection lookup and the setExtraFlags call both succeed. A
        // null window or any reflection failure gives false, with the stack trace printed.
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // The flag is passed as the mask in both calls: with itself as the value to turn
                // dark icons on, and with 0 to turn them off.
                if (dark) {
                    //状态栏透明且黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);

                }
                result = true;

                //同时使用系统API设置状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From M the system flags are written as well, replacing the whole visibility.
                    // strongFlag adds only SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, without the
                    // LAYOUT_STABLE the plain system route uses. For example, dark=false with
                    // strongFlag=false writes 0.
                    int visibility = 0;
                    if (dark) {
                        if (strongFlag) {
                            visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        } else {
                            visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        }
                        window.getDecorView().setSystemUiVisibility(visibility);
                    } else {
                        if (strongFlag) {
                            visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        }
                        window.getDecorView().setSystemUiVisibility(visibility);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param activity 需要设置的activity
     * @param dark     是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiStatusBarDarkIcon(Activity activity, boolean dark, boolean strongFlag) {
        return setMiuiStatusBarDarkIcon(activity.getWindow(), dark, strongFlag);
    }

    /**
     * 设置状态栏字体图标为深色
     * 可以用来判断是否为Flyme用户
     *
     * @param activity 需要设置的activity
     * @param dark     是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setFlymeStatusBarDarkIcon(Activity activity, boolean dark, boolean strongFlag) {
        // From M the decor's visibility is overwritten first, which drops any light-status flag
        // whether or not the Flyme call then succeeds. Success means only that
        // FlymeStatusBarUtils.setStatusBarDarkIcon returned without throwing, and that decides
        // whether a probe stops at route 2.
        boolean result = false;
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int visibility = 0;
                if (strongFlag) {
                    visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            }

            try {
                FlymeStatusBarUtils.setStatusBarDarkIcon(activity, dark);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 设置状态栏字体图标为深色
     * 可以用来判断是否为Flyme用户
     *
     * @param window   需要设置的窗口
     * @param dark     是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setFlymeStatusBarDarkIcon(Window window, boolean dark, boolean strongFlag) {
        // Window form, with the same overwrite-then-try order and the same success rule.
        boolean result = false;
        if (window != null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int visibility = 0;
                if (strongFlag) {
                    visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                window.getDecorView().setSystemUiVisibility(visibility);
            }

            try {
                FlymeStatusBarUtils.setStatusBarDarkIcon(window, dark);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 创建状态栏占位
     *
     * @param activity
     * @param color
     * @return
     */
    public static View createStatusBarView(Activity activity, @ColorInt int color) {
        // Alpha 0 makes withAlpha keep color exactly, including its own alpha byte.
        return createFakeStatusBarView(activity, color, 0);
    }

    /**
     * 创建状态栏占位
     *
     * @param activity
     * @param color
     * @param alpha
     * @return
     */
    public static View createFakeStatusBarView(Activity activity, @ColorInt int color, int alpha) {
        // Full width and as tall as the status bar. setColor adds it straight to the decor view.
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(activity));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(withAlpha(color, alpha));
        // With this id, setColor finds the view on its next KitKat call and recolours it instead
        // of adding another.
        statusBarView.setId(FAKE_STATUS_BAR_VIEW_ID);
        return statusBarView;
    }

    /**
     * Replaces the alpha of the color with 255 minus the given alpha.
     *
     * @param baseColor base color whose RGB values are kept
     * @param alpha     the alpha to subtract from 255; 0 returns the base color unchanged
     * @return a color with the same RGB values as the baseColor, but a new alpha value.
     */
    public static int withAlpha(@ColorInt int baseColor, int alpha) {
        // Alpha 0 returns baseColor with its original alpha byte; any other value throws that byte
        // away. So a fully transparent base colour stays transparent at alpha 0, but becomes
        // nearly opaque at alpha 1.
        if (alpha == 0) {
            return baseColor;
        }
        // the new alpha is (1 - alpha / 255) * 255, truncated to an int
        float alphaPercent = (1.0f - ((float) alpha / 255.0f)) * 255.0f;
        int intAlpha = (int) alphaPercent;
        int green = 0x000000FF & (baseColor >> 8);
        int blue = 0x000000FF & baseColor;
        int red = 0x000000FF & (baseColor >> 16);
        // Example: baseColor 0xFF336699 with alpha 255 gives intAlpha 0, red 0x33, green 0x66 and
        // blue 0x99, so the result is 0x00336699, fully transparent. An intAlpha above 127 shifted
        // into the top byte makes the int negative, which is the usual form of such ARGB values in
        // Java.
        baseColor = red << 16 | green << 8 | blue | (intAlpha << 24);
        return baseColor;
    }


}
