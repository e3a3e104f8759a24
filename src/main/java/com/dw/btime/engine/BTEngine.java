/*
 * Holds one lazily built engine per process that owns the settings, the message loop, the RPC
 * command runner and each manager, all created together in init on the application context. The
 * getters hand out those shared objects and return null until init has run. Session state lives in
 * Config: doAuth stores a token there and isAuth reads it. isLogin also needs a positive user id,
 * so a device can be authorized without being signed in.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.remind.api.IRemind;
import com.bravero.webser.remind.api.UserRemindConfig;
import com.bravero.webser.user.api.LoginRes;
import com.dw.btime.tv.AgencySNS;
import com.dw.btime.util.ImageUrlUtil;

import java.util.HashMap;

/**
 * The app's engine: settings, the message loop the screens listen on, and the managers.
 */
public class BTEngine {
    private static BTEngine sInstance;

    private Context mContext;
    private Config mConfig;
    private BTMessageLooper mMessageLooper;
    private CloudCommand mCloudCommand;
    private ActivityMgr mActivityMgr;
    private EventMgr mEventMgr;
    private CommonMgr mCommonMgr;
    private UserMgr mUserMgr;
    private BabyMgr mBabyMgr;
    private FirstTimeMgr mFirstTimeMgr;
    private ImageLoader mImageLoader;
    private GrowthMgr mGrowthMgr;
    private VaccineMgr mVaccineMgr;
    private NotifyMgr mNotifyMgr;
    private AdScreenMgr mAdScreenMgr;
    private MallMgr mMallMgr;
    private AgencySNS mAgencySNS;

    /**
     * Synchronized so two threads calling first at once get the same instance; it is only
     * constructed here, not initialized, so init must run before any getter is used.
     */
    public static synchronized BTEngine singleton() {
        if (sInstance == null) {
            sInstance = new BTEngine();
        }
        return sInstance;
    }

    /** Builds the settings and the managers on the app context; called by the application. */
    public void init(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held for the life of the process.
        mContext = context.getApplicationContext();
        // Config comes first because the isAuth check at the end of init reads the token from it.
        mConfig = new Config(mContext);
        mMessageLooper = new BTMessageLooper();
        mCloudCommand = new CloudCommand("RPC-BTEngine");
        // The activity manager is built as its TV subclass but exposed through the ActivityMgr
        // type.
        mActivityMgr = new TVActivityMgr(mContext);
        mActivityMgr.init(mContext);
        mEventMgr = new EventMgr(mContext);
        mEventMgr.init(mContext);
        mCommonMgr = new CommonMgr();
        mCommonMgr.init(mContext);
        mUserMgr = new UserMgr();
        mUserMgr.init(mContext);
        mBabyMgr = new BabyMgr();
        mBabyMgr.init(mContext);
        mFirstTimeMgr = new FirstTimeMgr(mContext);
        mFirstTimeMgr.init(mContext);
        mGrowthMgr = new GrowthMgr();
        mGrowthMgr.init(mContext);
        mVaccineMgr = new VaccineMgr();
        mVaccineMgr.init(mContext);
        mImageLoader = new ImageLoader(mContext);
        MediaStoreMgr.getInstance().init(mContext);
        mAdScreenMgr = new AdScreenMgr();
        mAdScreenMgr.init(mContext);
        mMallMgr = new MallMgr();
        mMallMgr.init(mContext);
        mNotifyMgr = new NotifyMgr(mContext);
        mAgencySNS = new AgencySNS(mContext);
        // With a token stored from an earlier run, the file settings are fetched at once;
        // otherwise doAuth fetches them after the token arrives.
        if (isAuth()) {
            ImageUrlUtil.getFileConfig();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Config getConfig() {
        return mConfig;
    }

    public BTMessageLooper getMessageLooper() {
        return mMessageLooper;
    }

    public CloudCommand getCloudCommand() {
        return mCloudCommand;
    }

    public ActivityMgr getActivityMgr() {
        return mActivityMgr;
    }

    public EventMgr getEventMgr() {
        return mEventMgr;
    }

    public CommonMgr getCommonMgr() {
        return mCommonMgr;
    }

    public UserMgr getUserMgr() {
        return mUserMgr;
    }

    public BabyMgr getBabyMgr() {
        return mBabyMgr;
    }

    public FirstTimeMgr getFirstTimeMgr() {
        return mFirstTimeMgr;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public GrowthMgr getGrowthMgr() {
        return mGrowthMgr;
    }

    public VaccineMgr getVaccineMgr() {
        return mVaccineMgr;
    }

    public NotifyMgr getNotifyMgr() {
        return mNotifyMgr;
    }

    public AdScreenMgr getAdScreenMgr() {
        return mAdScreenMgr;
    }

    public MallMgr getMallMgr() {
        return mMallMgr;
    }

    public AgencySNS getAgencySNS() {
        return mAgencySNS;
    }

    /** Sends the user's reminder switches to the server. */
    public int setUserRemindConfig(UserRemindConfig config) {
        // Returns runPost's result; the response is parsed as CommonRes, with no listener.
        return mCloudCommand.runPost(IRemind.APIPATH_USER_CONFIG_SET, null, config, CommonRes.class, null);
    }

    /** The device holds a session token from the server. */
    public boolean isAuth() {
        return !TextUtils.isEmpty(mConfig.getToken());
    }

    /** A user is signed in on this device. */
    public boolean isLogin() {
        // A token alone makes isAuth true; a UID of 0 or below still means no one is signed in.
        return isAuth() && mConfig.getUID() > 0;
    }

    /** Asks the server for a device session; the token is kept in the settings. */
    public int doAuth(Context context) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Falls back to Build.SERIAL when the secure ANDROID_ID is empty or null.
        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("devId", TextUtils.isEmpty(devId) ? Build.SERIAL : devId);
        return mCloudCommand.runGet("/auth", params, LoginRes.class, new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                // Only a zero rc with a body updates the token; on failure any old token stays.
                if (rc == 0 && obj != null) {
                    mConfig.setToken(((LoginRes) obj).getToken());
                    ImageUrlUtil.getFileConfig();
                }
            }

            @Override
            public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
            }
        }, null);
    }
}
