package com.dw.btime.base_library.base.life;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dw.btime.base_library.mgr.ActivityStack;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.tv.AdScreenActivity;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.GesturePWDUnlockActivity;
import com.dw.btime.tv.GestureVerifyActivity;
import com.dw.btime.tv.Launcher;
import com.dw.btime.util.GesturePWDUtils;

/**
 * The application: holds the app context and a main-thread handler, and creates BTEngine with its
 * managers. When the app starts or comes back to the front, signed in, it opens the launch ad and
 * the gesture lock over the screen, unless a screen said by broadcast that it sent the user to
 * another app (camera, gallery, browser) and this is the way back.
 */
public class LifeApplication extends Application {
    public static LifeApplication instance;
    public static Handler mHandler;
    /** Screens started and not stopped; the app is at the front while it is above 0. */
    private int mStartedCount;
    private boolean mCameToFront;
    /** The user was sent to another app, so the ad is not shown on the way back. */
    private boolean mAdScreenSkip;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mHandler = new Handler(Looper.getMainLooper());
        ActivityStack.register(this);
        BTEngine.singleton().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The splash passes the coming to the front on to the screen it opens. The lock and
                // ad screens coming back themselves open nothing more.
                mCameToFront |= mStartedCount++ == 0;
                if (mCameToFront && !(activity instanceof Launcher)) {
                    mCameToFront = false;
                    if (!(activity instanceof AdScreenActivity || activity instanceof GesturePWDUnlockActivity
                            || activity instanceof GestureVerifyActivity)) {
                        onCameToFront(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedCount--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (CommonUI.ACTION_AD_SCREEN_LAUNCH_INTENT.equals(intent.getAction())) {
                    mAdScreenSkip = intent.getBooleanExtra("can_launch", false);
                } else {
                    BTEngine.singleton().getConfig().setLockScreenShow(
                            CommonUI.ACTION_NEED_SHOW_GESTUREPWD.equals(intent.getAction()));
                }
            }
        };
        IntentFilter filter = new IntentFilter(CommonUI.ACTION_NEED_SHOW_GESTUREPWD);
        filter.addAction(CommonUI.ACTION_NOT_NEED_SHOW_GESTUREPWD);
        filter.addAction(CommonUI.ACTION_AD_SCREEN_LAUNCH_INTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The ad screen is turned on the first time the app comes to the front with a device session:
     * its ad is pulled then, and shown from the next time on when AdScreenMgr allows it. What the
     * broadcasts held back holds for this one time only.
     */
    private void onCameToFront(Activity activity) {
        BTEngine engine = BTEngine.singleton();
        Config config = engine.getConfig();
        if (engine.isAuth() && config.getAdScreenLocalTime() <= 0) {
            config.setAdScreenLocalTime(System.currentTimeMillis());
            engine.getAdScreenMgr().refreshAdScreen();
        }
        if (engine.isLogin()) {
            if (config.isAdScreenCanLuanch() && !mAdScreenSkip && engine.getAdScreenMgr().lockUpdate()) {
                activity.startActivity(new Intent(activity, AdScreenActivity.class));
            }
            if (config.isLockScreenShow() && GesturePWDUtils.isGesturePWDOpen()) {
                activity.startActivity(new Intent(activity, GesturePWDUnlockActivity.class));
            }
        }
        mAdScreenSkip = false;
        config.setLockScreenShow(true);
    }
}
