package com.dw.btime.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;

import java.io.File;

/**
 * The app's settings and state, kept in SharedPreferences. The API's address, app key and secret
 * default to the values in res/values/settings.xml.
 */
public class Config {
    public static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/btimetv";
    public static final String CAMERA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";

    private static final String PREFS = "btime_config";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public Config(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getFilesCachePath() {
        return CACHE_DIR + "/files";
    }

    public String getApiUrl() {
        return mPrefs.getString("api_url", mContext.getString(R.string.api_url));
    }

    public void setApiUrl(String url) {
        mPrefs.edit().putString("api_url", url).apply();
    }

    public String getAppKey() {
        return mContext.getString(R.string.app_key);
    }

    public String getAppSecret() {
        return mContext.getString(R.string.app_secret);
    }

    public int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getToken() {
        return mPrefs.getString("token", null);
    }

    public void setToken(String token) {
        mPrefs.edit().putString("token", token).apply();
    }

    public long getUID() {
        return mPrefs.getLong("uid", 0);
    }

    public void setUID(long uid) {
        mPrefs.edit().putLong("uid", uid).apply();
    }

    public void setInvisIds(String ids) {
        mPrefs.edit().putString("invis_ids", ids).apply();
    }

    public UpdateVersionItem getUpdateVersionItem() {
        String json = mPrefs.getString("update_version", null);
        UpdateVersionItem item = json == null ? null : GsonUtil.createGson().fromJson(json, UpdateVersionItem.class);
        return item != null ? item : new UpdateVersionItem();
    }

    public void setUpdateVersionItem(UpdateVersionItem item) {
        mPrefs.edit().putString("update_version", GsonUtil.createGson().toJson(item)).apply();
    }

    public void setAddActiPrompt(long time) {
        mPrefs.edit().putLong("add_acti_prompt", time).apply();
    }

    public void setLaunched(boolean launched) {
        mPrefs.edit().putBoolean("launched", launched).apply();
    }

    public void setAdScreenCanLuanch(boolean can) {
        mPrefs.edit().putBoolean("ad_screen_can_launch", can).apply();
    }

    public long getFirstEnterAppTime() {
        return mPrefs.getLong("first_enter_app_time", 0);
    }

    public void setFirstEnterAppTime(long time) {
        mPrefs.edit().putLong("first_enter_app_time", time).apply();
    }

    public long getLastVerifyTime() {
        return mPrefs.getLong("last_verify_time", 0);
    }

    public void setLastVerifyTime(long time) {
        mPrefs.edit().putLong("last_verify_time", time).apply();
    }

    public void setLogout(boolean logout) {
        mPrefs.edit().putBoolean("logout", logout).apply();
    }

    public boolean isNeedOffLinePrompt() {
        return mPrefs.getBoolean("need_offline_prompt", false);
    }

    public void setNeedOffLinePrompt(boolean need) {
        mPrefs.edit().putBoolean("need_offline_prompt", need).apply();
    }

    /** Where captured and recorded media wait until they are posted. */
    public static String getCaptureTempPath() {
        return CACHE_DIR + "/capture";
    }

    public int getEventProvince() {
        return mPrefs.getInt("event_province", 0);
    }

    public int getEventCity() {
        return mPrefs.getInt("event_city", 0);
    }

    /** Remembers that the removed-posts tip of a baby's timeline was shown. */
    public void addTimelineRemovedTips(long bid, long timelineKey) {
        mPrefs.edit().putBoolean("timeline_removed_tips_" + bid + "_" + timelineKey, true).apply();
    }
}
