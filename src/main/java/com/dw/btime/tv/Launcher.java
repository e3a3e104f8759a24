/*
 * Runs the launch screen: it scales the layout for a 1280x720 design, takes invite ids from a
 * scheme URI or the "weixin_invis" extra, authenticates or checks for a new app version, and
 * starts a background cleanup of local upload data. Two and a half seconds after onCreate a
 * handler message creates cache directories, sizes the image cache from the screen width and
 * routes to the invite screen when not logged in or to the baby list when logged in, then
 * finishes. fromScheme, set during onCreate, only labels the analytics event logged on the way
 * out.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.event.api.EventPost;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.EventMgr;
import com.dw.btime.util.ScaleUtils;
import com.dw.btime.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Launcher extends BaseActivity {

    private static final String TAG = Launcher.class.getSimpleName();
    private Handler startHandler;
    private int screenWidth;
    /**
     * True only when invite ids were actually taken from the URI or the extra.
     */
    private boolean fromScheme = false;
    /**
     * Non-null while a cleanup thread runs, so cleanupLocalData never starts a second one at the
     * same time.
     */
    private Thread syncThread = null;
    public static final int MSG_HIDE_LAUNCHER_AND_START = 1;
    public static final int MSG_DELAY = 1500;
    /**
     * Guards initCacheDirs so directory setup and navigation happen at most once.
     */
    private boolean cacheInited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScaleUtils.scaleInit(this, 1280, 720, 320);
        Utils.printPlausibleUUIDs(this);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        BTEngine engine = BTEngine.singleton();
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                fromScheme = true;
                // The ids are whatever follows the first colon, e.g. "foo:123" gives "123" and
                // "foo:1:2" gives "1"; a URI with no colon resets fromScheme.
                String[] params = data.toString().split(":");
                if (params != null && params.length > 1) {
                    engine.getConfig().setInvisIds(params[1]);
                } else {
                    fromScheme = false;
                }
            }

            String strInvisIds = intent.getStringExtra("weixin_invis");
            // Set after the URI step, so a non-empty extra replaces ids taken from the URI.
            if (!TextUtils.isEmpty(strInvisIds)) {
                fromScheme = true;
                engine.getConfig().setInvisIds(strInvisIds);
            }
        }

        if (!engine.isAuth()) {
            engine.doAuth(this);
        } else {
            long updateTime = engine.getConfig().getUpdateVersionItem()
                    .getUpdateTime();
            long currentTime = System.currentTimeMillis();
            long duration = currentTime - updateTime;
            // The version check runs only when at least 1,440,000 ms have passed since the stored
            // update time.
            if (duration >= 1440000L) {
                String app = "btime.android.tv";
                engine.getCommonMgr().checkAppVersion(app,
                        BTEngine.singleton().getConfig().getVersionCode());
            }
        }

        cleanupLocalData();
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        Config config = BTEngine.singleton().getConfig();
        config.setAddActiPrompt(Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0));
        activityMgr.setNeedRefreshFirstTime(true);

        if(BTEngine.singleton().isLogin()) {
            config.setLaunched(true);
            config.setAdScreenCanLuanch(true);
        }
        // Written only while no time is stored, so the first launch time is never overwritten.
        if (config.getFirstEnterAppTime() <= 0) {
            // 记录首次进入应用的时间
            config.setFirstEnterAppTime(System.currentTimeMillis());
        }
        initStartHandler();
        setContentView(R.layout.launcher);
        // Navigation is deferred 2500 ms so the launch layout stays on screen.
        startHandler.sendEmptyMessageDelayed(MSG_HIDE_LAUNCHER_AND_START, 2500);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private void cleanupLocalData() {
        if (syncThread == null) {
            syncThread = new Thread() {
                @Override
                public void run() {
                    ActivityMgr activityMgr = BTEngine.singleton()
                            .getActivityMgr();
                    activityMgr.resetUploadState();
                    List<Activity> activitys = activityMgr
                            .getLocalActivityList(0);

                    // File size counter 0 is cleared only when no local activities remain.
                    if (activitys == null || activitys.isEmpty()) {
                        activityMgr.clearFileSize(0);
                    }

                    EventMgr eventMgr = BTEngine.singleton().getEventMgr();
                    List<EventPost> posts = eventMgr.quaryLocalPostList(0);
                    // File size counter 1 is cleared only when no local event posts remain.
                    if (posts == null || posts.isEmpty()) {
                        eventMgr.clearFileSize(1);
                    }
                    // Cleared at the end so a later call can start a new cleanup.
                    syncThread = null;
                }
            };
            syncThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XiaoMiStat.recordPageStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        XiaoMiStat.recordPageEnd();
    }

    private void initStartHandler() {
        startHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HIDE_LAUNCHER_AND_START: {
                        // The analytics session is opened and closed around the cache setup and
                        // the navigation it triggers.
                        Flurry.onStartSession(Launcher.this);
                        initCacheDirs();
                        Flurry.onEndSession(Launcher.this);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        if (startHandler != null) {
            // Drops the pending start message so a destroyed launcher does not navigate later.
            startHandler.removeMessages(MSG_HIDE_LAUNCHER_AND_START);
        }
        super.onDestroy();
    }

    private void initCacheDirs() {
        if (!cacheInited) {
            cacheInited = true;
            // Each path is created with mkdirs only when it does not exist yet.
            File nomedia = new File(Config.CACHE_DIR + "/.nomedia");
            if (!nomedia.exists()) {
                nomedia.mkdirs();
            }
            File file = new File(Config.getFilesCachePath());
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(Config.getCaptureTempPath());
            if (!file.exists()) {
                file.mkdirs();
            }
            BTEngine.singleton().getImageLoader()
                    .setMaxCacheSize(screenWidth);
            gotoNextPage();
        }
    }

    private void gotoNextPage() {
        // for flurry start
        Map<String, String> mode = new HashMap<String, String>();
        if (fromScheme) {
            mode.put("From", "scheme");
        } else {
            mode.put("From", "app");
        }

        // Not logged in opens the invite screen with from_login set; logged in opens the baby
        // list, with any failure to start it ignored.
        if (!BTEngine.singleton().isLogin()) {
            mode.put("Type", "no login");
            Intent intent = new Intent(this, AcceptInvite.class);
            intent.putExtra("from_login", true);
            startActivity(intent);
        } else {
            mode.put("Type", "invite code");
            Intent intent = new Intent(this, TVBabyListActivity_.class);
            try {
                startActivity(intent);
            } catch (Exception e) {

            }

        }
        Flurry.logEvent("Launcher mode", mode);
        // Finishes in both cases so the launcher is not left on the back stack.
        finish();
    }
}
