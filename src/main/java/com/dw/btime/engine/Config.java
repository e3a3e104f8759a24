package com.dw.btime.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.bravero.webser.baby.api.RelationshipCode;
import com.bravero.webser.file.api.FarmData;
import com.bravero.webser.file.api.FileType;
import com.bravero.webser.remind.api.UserRemindConfig;
import com.bravero.webser.user.api.UserData;
import com.bravero.webser.vaccine.api.VaccineInfo;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings and state, kept in SharedPreferences. The API's address, app key and secret
 * default to the values in res/values/settings.xml.
 */
public class Config {
    public static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/btimetv";
    public static final String AD_SCREEN_DIR = CACHE_DIR + "/adscreen";
    public static final String CAMERA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
    /** Where recorded videos are kept: the camera folder. */
    public static final String VIDEO_DIR = CAMERA_DIR;

    private static final String PREFS = "btime_config";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private Object mSelObject;
    private List<VaccineInfo> mVaccineList;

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

    /** The app was started signed in, so the ad screen may show when it comes to the front. */
    public boolean isAdScreenCanLuanch() {
        return mPrefs.getBoolean("ad_screen_can_launch", false);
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
    public static String getVideoPath() {
        return VIDEO_DIR;
    }

    public static String getCaptureTempPath() {
        return CACHE_DIR + "/capture";
    }

    /** Where the pictures of news articles are cached. */
    public static String getLitNewsCachePath() {
        return CACHE_DIR + "/litnews";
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

    /** An upload found its file gone while the app was in the background. */
    public void setActHasFileNotExist(boolean has) {
        mPrefs.edit().putBoolean("act_has_file_not_exist", has).apply();
    }

    public boolean isNofiActiOn() {
        return mPrefs.getBoolean("nofi_acti_on", true);
    }

    public boolean isNofiGrowthOn() {
        return mPrefs.getBoolean("nofi_growth_on", true);
    }

    /** The file servers from /file/config/get; null until they are fetched. */
    public ArrayList<FarmData> getFarmDataList() {
        String json = mPrefs.getString("farm_data_list", null);
        return json == null ? null : GsonUtil.createGson().<ArrayList<FarmData>>fromJson(json,
                new TypeToken<ArrayList<FarmData>>() {}.getType());
    }

    public void setFarmDataList(ArrayList<FarmData> list) {
        mPrefs.edit().putString("farm_data_list", list == null ? null : GsonUtil.createGson().toJson(list)).apply();
    }

    /** The file types (id, extensions) from /file/config/get; null until they are fetched. */
    public ArrayList<FileType> getFileTypeList() {
        String json = mPrefs.getString("file_type_list", null);
        return json == null ? null : GsonUtil.createGson().<ArrayList<FileType>>fromJson(json,
                new TypeToken<ArrayList<FileType>>() {}.getType());
    }

    public void setFileTypeList(ArrayList<FileType> list) {
        mPrefs.edit().putString("file_type_list", list == null ? null : GsonUtil.createGson().toJson(list)).apply();
    }

    public String getVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The installed version of the companion video app, as last seen; 0 when unknown. */
    public int getVideoVersionCode() {
        return mPrefs.getInt("video_version_code", 0);
    }

    public void setVideoVersionCode(int versionCode) {
        mPrefs.edit().putInt("video_version_code", versionCode).apply();
    }

    /** The last version answer for the companion video app; null before the first one. */
    public UpdateVersionItem getVideoVersionItem() {
        String json = mPrefs.getString("video_version", null);
        return json == null ? null : GsonUtil.createGson().fromJson(json, UpdateVersionItem.class);
    }

    public void setVideoVersionItem(UpdateVersionItem item) {
        mPrefs.edit().putString("video_version", item == null ? null : GsonUtil.createGson().toJson(item)).apply();
    }

    /** Which reminders the user turned off; null until one is. */
    public UserRemindConfig getUserRemindConfig() {
        String json = mPrefs.getString("user_remind_config", null);
        return json == null ? null : GsonUtil.createGson().fromJson(json, UserRemindConfig.class);
    }

    public void setUserRemindConfig(UserRemindConfig config) {
        mPrefs.edit().putString("user_remind_config", config == null ? null : GsonUtil.createGson().toJson(config)).apply();
    }

    public boolean isNofiMsgOn() {
        return mPrefs.getBoolean("nofi_msg_on", true);
    }

    public void setNofiMsgOn(boolean on) {
        mPrefs.edit().putBoolean("nofi_msg_on", on).apply();
    }

    public boolean isNotifyAudioOn() {
        return mPrefs.getBoolean("notify_audio_on", true);
    }

    public void setNotifyAudioOn(boolean on) {
        mPrefs.edit().putBoolean("notify_audio_on", on).apply();
    }

    public boolean isNotifyVibrateOn() {
        return mPrefs.getBoolean("notify_vibrate_on", true);
    }

    public void setNotifyVibrateOn(boolean on) {
        mPrefs.edit().putBoolean("notify_vibrate_on", on).apply();
    }

    public boolean isNotifyParentOn() {
        return mPrefs.getBoolean("notify_parent_on", true);
    }

    public void setNotifyParentOn(boolean on) {
        mPrefs.edit().putBoolean("notify_parent_on", on).apply();
    }

    public boolean isNofiVaccOn() {
        return mPrefs.getBoolean("nofi_vacc_on", true);
    }

    public void setNofiVaccOn(boolean on) {
        mPrefs.edit().putBoolean("nofi_vacc_on", on).apply();
    }

    public void setNofiActiOn(boolean on) {
        mPrefs.edit().putBoolean("nofi_acti_on", on).apply();
    }

    public void setNofiGrowthOn(boolean on) {
        mPrefs.edit().putBoolean("nofi_growth_on", on).apply();
    }

    /** Whether a video the gallery cannot play asks before opening it in another app; on until turned off. */
    public boolean isPromptInVideoError() {
        return mPrefs.getBoolean("prompt_in_video_error", true);
    }

    public void setPromptInVideoError(boolean prompt) {
        mPrefs.edit().putBoolean("prompt_in_video_error", prompt).apply();
    }

    /** The contact last given with a feedback. */
    public String getFeedbackContact() {
        return mPrefs.getString("feedback_contact", null);
    }

    public void setFeedbackContact(String contact) {
        mPrefs.edit().putString("feedback_contact", contact).apply();
    }

    public SinaAuthInfo getSinaAuthInfo() {
        return GsonUtil.createGson().fromJson(mPrefs.getString("sina_auth_info", null), SinaAuthInfo.class);
    }

    /** null forgets the authorization. */
    public void setSinaAuthInfo(SinaAuthInfo info) {
        mPrefs.edit().putString("sina_auth_info", info == null ? null : GsonUtil.createGson().toJson(info)).apply();
    }

    public QQAuthInfo getQQAuthInfo() {
        return GsonUtil.createGson().fromJson(mPrefs.getString("qq_auth_info", null), QQAuthInfo.class);
    }

    public void setQQAuthInfo(QQAuthInfo info) {
        mPrefs.edit().putString("qq_auth_info", info == null ? null : GsonUtil.createGson().toJson(info)).apply();
    }

    /** Whether the gesture lock shows when the app comes back to the front. */
    public void setLockScreenShow(boolean show) {
        mPrefs.edit().putBoolean("lock_screen_show", show).apply();
    }

    public boolean isLockScreenShow() {
        return mPrefs.getBoolean("lock_screen_show", true);
    }

    /** The relationships from the client configuration; null until fetched. With refresh, a missing list is asked for. */
    public List<RelationshipCode> getRelationshipList(boolean refresh) {
        String json = mPrefs.getString("relationship_list", null);
        List<RelationshipCode> list = json == null ? null : GsonUtil.createGson().<ArrayList<RelationshipCode>>fromJson(json,
                new TypeToken<ArrayList<RelationshipCode>>() {}.getType());
        if (list == null && refresh) {
            BTEngine.singleton().getCommonMgr().refreshGetClientConfig();
        }
        return list;
    }

    public void setRelationshipList(List<RelationshipCode> list) {
        mPrefs.edit().putString("relationship_list", list == null ? null : GsonUtil.createGson().toJson(list)).apply();
    }

    /** The server's file type of an extension (".jpg" or "jpg"); null when unknown. */
    public Integer getFileTypeByExt(String ext) {
        ArrayList<FileType> types = getFileTypeList();
        if (ext != null && types != null) {
            String dotted = ext.startsWith(".") ? ext : "." + ext;
            for (FileType type : types) {
                if (dotted.equalsIgnoreCase(type.getExt())) {
                    return type.getFileType();
                }
            }
        }
        return null;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The relatives a baby's new posts are shown to, by default; null when not chosen. */
    public ArrayList<Long> getActVisibleList(long bid) {
        String json = mPrefs.getString("act_visible_list_" + bid, null);
        return json == null ? null : GsonUtil.createGson().<ArrayList<Long>>fromJson(json,
                new TypeToken<ArrayList<Long>>() {}.getType());
    }

    public void setActVisibleList(long bid, ArrayList<Long> uids) {
        mPrefs.edit().putString("act_visible_list_" + bid, uids == null ? null : GsonUtil.createGson().toJson(uids)).apply();
    }

    /** The relatives list was opened once (its invite guide is shown only then). */
    public boolean isRelativeListEntered() {
        return mPrefs.getBoolean("relative_list_entered", false);
    }

    public void setRelativeListEntered(boolean entered) {
        mPrefs.edit().putBoolean("relative_list_entered", entered).apply();
    }

    /** Relatives who joined the baby and were not seen yet. */
    public int getUnreadRelativeCount(long bid) {
        return mPrefs.getInt("unread_relative_count_" + bid, 0);
    }

    /** The invite code a link opened the app with, waiting to be used; "" when none. */
    public String getInvisIds() {
        return mPrefs.getString("invis_ids", "");
    }

    /** Two babies to merge as "bid1,bid2"; null when none. */
    public String getRepeatedBabysNeed2Merge() {
        return mPrefs.getString("repeated_babys_need_2_merge", null);
    }

    public void setRepeatedBabysNeed2Merge(String bids) {
        mPrefs.edit().putString("repeated_babys_need_2_merge", bids).apply();
    }

    /** An object a screen hands to the next one it opens. */
    public Object getSelObject() {
        return mSelObject;
    }

    /** When the ad screen was turned on for this device; 0 while it is off. */
    public long getAdScreenLocalTime() {
        return mPrefs.getLong("ad_screen_local_time", 0);
    }

    public void setAdScreenLocalTime(long time) {
        mPrefs.edit().putLong("ad_screen_local_time", time).apply();
    }

    /** Where the avatars of signed-in users are cached. */
    public static String getSnsFilePath() {
        return CACHE_DIR + "/sns";
    }

    /** The signed-in user's account and profile as the server last answered; null when none. */
    public UserData getUser() {
        return GsonUtil.createGson().fromJson(mPrefs.getString("user", null), UserData.class);
    }

    public void setUser(UserData user) {
        mPrefs.edit().putString("user", user == null ? null : GsonUtil.createGson().toJson(user)).apply();
    }

    /** The profile being saved while its update is on the way. */
    public void setTempUserData(UserData user) {
        mPrefs.edit().putString("temp_user", user == null ? null : GsonUtil.createGson().toJson(user)).apply();
    }

    /** How the user signed in: 0 an own account, 1 Sina, 2 QQ. */
    public int getLoginType() {
        return mPrefs.getInt("login_type", 0);
    }

    public void setLoginType(int type) {
        mPrefs.edit().putInt("login_type", type).apply();
    }

    /** Times the app was opened. */
    public int getComeTimes() {
        return mPrefs.getInt("come_times", 0);
    }

    /** The prompt to bind a phone was shown. */
    public boolean isConfigPhoneBindShow() {
        return mPrefs.getBoolean("phone_bind_show", false);
    }

    public void setConfigPhoneBindShow(boolean show) {
        mPrefs.edit().putBoolean("phone_bind_show", show).apply();
    }

    public void setTokenInvalid(boolean invalid) {
        mPrefs.edit().putBoolean("token_invalid", invalid).apply();
    }

    public QQAccount getQQAccount() {
        return GsonUtil.createGson().fromJson(mPrefs.getString("qq_account", null), QQAccount.class);
    }

    /** null forgets the account. */
    public void setQQAccount(QQAccount account) {
        mPrefs.edit().putString("qq_account", account == null ? null : GsonUtil.createGson().toJson(account)).apply();
    }

    public SinaAccount getSinaAccount() {
        return GsonUtil.createGson().fromJson(mPrefs.getString("sina_account", null), SinaAccount.class);
    }

    public void setSinaAccount(SinaAccount account) {
        mPrefs.edit().putString("sina_account", account == null ? null : GsonUtil.createGson().toJson(account)).apply();
    }

    /** When the baby's vaccine list was last fetched, as the baby's vaccTime then; 0 if never. */
    public long getVaccTimeByBID(long bid) {
        return mPrefs.getLong("vacc_time_" + bid, 0);
    }

    public void updateVaccTimeByBID(long bid, long time) {
        mPrefs.edit().putLong("vacc_time_" + bid, time).apply();
    }

    /** When the user was last asked to enter the baby's growth; 0 if never. */
    public long getGrowthTimeByBID(long bid) {
        return mPrefs.getLong("growth_time_" + bid, 0);
    }

    public void updateGrowthTimeByBID(long bid, long time) {
        mPrefs.edit().putLong("growth_time_" + bid, time).apply();
    }

    /** The vaccine catalog, from res/raw/vaccine_list.json. */
    public List<VaccineInfo> getVaccineList() {
        if (mVaccineList == null) {
            try (Reader in = new InputStreamReader(mContext.getResources().openRawResource(R.raw.vaccine_list),
                    StandardCharsets.UTF_8)) {
                mVaccineList = GsonUtil.createGson().fromJson(in, new TypeToken<List<VaccineInfo>>() {}.getType());
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return mVaccineList;
    }

    private final ArrayList<FirstTimeItem> mFTItems = new ArrayList<FirstTimeItem>();

    /** The first-time items FirstTimeMgr loaded from the resources. */
    public void addFTItems(ArrayList<FirstTimeItem> items) {
        mFTItems.addAll(items);
    }

    public boolean isLargeFont() {
        return mPrefs.getBoolean("large_font", false);
    }

    public void setIsLargeFont(boolean large) {
        mPrefs.edit().putBoolean("large_font", large).apply();
    }

    /** Posts are uploaded only over Wi-Fi. */
    public boolean isUploadInWifi() {
        return mPrefs.getBoolean("upload_in_wifi", false);
    }

    public void setIsUploadInWifi(boolean wifiOnly) {
        mPrefs.edit().putBoolean("upload_in_wifi", wifiOnly).apply();
    }

    /**
     * Switches the API server to url, or back to the configured default when url is null. pre names
     * the test server; this build knows one default for both.
     */
    public void setServerUrl(boolean pre, String url) {
        setApiUrl(url != null ? url : mContext.getString(R.string.api_url));
    }

    /** The baby bound by the last invite code, shown first in the TV baby list; 0 for none. */
    public long getFirstBabyId() {
        return mPrefs.getLong("first_baby_id", 0);
    }

    public void setFirstBabyId(long bid) {
        mPrefs.edit().putLong("first_baby_id", bid).apply();
    }

    /** The baby whose timeline was opened last; 0 before any. */
    public long getLastViewBaby() {
        return mPrefs.getLong("last_view_baby", 0);
    }

    public void setLastViewBaby(long bid) {
        mPrefs.edit().putLong("last_view_baby", bid).apply();
    }

    /** The post a comment was being written to when its bar closed, and the text; 0 for none. */
    public long getLastCommentActIdFromDraftBox() {
        return mPrefs.getLong("draft_comment_actid", 0);
    }

    public void saveLastCommentActIdToDraftBox(long actId) {
        mPrefs.edit().putLong("draft_comment_actid", actId).apply();
    }

    public String getLastCommentContentFromDraftBox() {
        return mPrefs.getString("draft_comment_content", null);
    }

    public void saveLastCommentContentToDraftBox(String content) {
        mPrefs.edit().putString("draft_comment_content", content).apply();
    }

    /** Posts are labelled with the baby's age in days rather than by date. */
    public boolean isActShowDays() {
        return mPrefs.getBoolean("act_show_days", false);
    }

    public void setIsActShowDays(boolean showDays) {
        mPrefs.edit().putBoolean("act_show_days", showDays).apply();
    }

    /** The quick-like bar has been used once, so its hint is no longer shown. */
    public boolean isLikeBarClicked() {
        return mPrefs.getBoolean("like_bar_clicked", false);
    }

    public void setIsLikeBarClicked(boolean clicked) {
        mPrefs.edit().putBoolean("like_bar_clicked", clicked).apply();
    }

    /** The text of the post being written, kept until it is posted. */
    public String getActivityTextHistory() {
        return mPrefs.getString("activity_text_history", "");
    }

    public void setActivityTextHistory(String text) {
        mPrefs.edit().putString("activity_text_history", text).apply();
    }

    /** The user was asked, for this baby, to invite the other parent when choosing a privacy. */
    public boolean isActPrivacyPrompted(long bid) {
        return mPrefs.getBoolean("act_privacy_prompted_" + bid, false);
    }

    public void updateActPrivacyByBID(long bid, boolean prompted) {
        mPrefs.edit().putBoolean("act_privacy_prompted_" + bid, prompted).apply();
    }

    /** How many goods the mall's cart holds, and whether some were added since it was seen. */
    public int getMallCartCount() {
        return mPrefs.getInt("mall_cart_count", 0);
    }

    public void setMallCartCount(int count) {
        mPrefs.edit().putInt("mall_cart_count", count).apply();
    }

    public void setHasNewInGoodCard(boolean hasNew) {
        mPrefs.edit().putBoolean("mall_cart_has_new", hasNew).apply();
    }
}
