package com.dw.btime.base_library.base.life;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dw.btime.base_library.mgr.ActivityStack;
import com.dw.btime.engine.BTEngine;

/**
 * The application: holds the app context and a main-thread handler, and creates BTEngine with its
 * managers.
 */
public class LifeApplication extends Application {
    public static LifeApplication instance;
    public static Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mHandler = new Handler(Looper.getMainLooper());
        ActivityStack.register(this);
        BTEngine.singleton().init(this);
    }
}
