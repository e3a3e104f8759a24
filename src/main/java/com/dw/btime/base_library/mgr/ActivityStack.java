/*
 * Keeps a process-wide list of weak references to activities, appended on creation and pruned on
 * destruction, so getTopActivity can return the newest one still alive. The list is only written
 * from the lifecycle callbacks that register installs.
 */
package com.dw.btime.base_library.mgr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The app's live activities in creation order, kept from the application's lifecycle callbacks.
 */
public class ActivityStack {
    /**
     * Weak references let a collected activity drop out even without its destroy callback; cleared
     * entries are skipped on reads and removed on the next destroy.
     */
    private static final ArrayList<WeakReference<Activity>> sActivities = new ArrayList<>();

    /** Called once by the application. */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sActivities.add(new WeakReference<>(activity));
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Walks from the end so removing index i never shifts an entry not yet visited;
                // one pass drops the destroyed activity and any cleared reference.
                for (int i = sActivities.size() - 1; i >= 0; i--) {
                    Activity a = sActivities.get(i).get();
                    if (a == null || a == activity) {
                        sActivities.remove(i);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** The most recently created activity still alive, or null. */
    public static Activity getTopActivity() {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity a = sActivities.get(i).get();
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so a caller that changes it changes the stack.
     */
    public static ArrayList<WeakReference<Activity>> getAllActivity() {
        return sActivities;
    }
}
