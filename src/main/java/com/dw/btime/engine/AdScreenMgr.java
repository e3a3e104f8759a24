/*
 * Decides whether a full-screen ad may be shown, and keeps the ad's settings and counters in a
 * private SharedPreferences file. refreshAdScreen fetches the ad for the display size. A
 * successful response replaces all stored values and starts downloading the image to a path
 * derived from its URL. Before showing the ad a caller asks lockUpdate, which passes only if every
 * gate holds. The caller then records shows, skips, clicks and the show time, and must call
 * unlockUpdate afterwards, because a pending refresh response waits until the lock is released.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravero.img.BTRect;
import com.bravero.webser.adscreen.api.AdScreen;
import com.bravero.webser.adscreen.api.AdScreenRes;
import com.bravero.webser.adscreen.api.IAdScreen;
import com.bravero.webser.commons.api.CommonRes;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * The manager to handle Ad screen.
 */
public class AdScreenMgr extends BaseMgr {
    private Context context;
    private SharedPreferences prefs;
    /**
     * These flags are volatile because public calls set them and the response and download
     * callbacks clear them, and the response callback polls locked in a loop.
     */
    private volatile boolean refreshing;
    private volatile boolean downloading;
    private volatile boolean locked;
    /**
     * Id captured by the last successful lockUpdate and sent by clickAdScreen; -1 means none.
     */
    private int adScreenId = -1;

    public AdScreenMgr() {
        super("RPC-AdScreenMgr");
    }

    @Override
    public void init(Context context) {
        super.init(context);

        this.context = context;
        prefs = this.context.getSharedPreferences(
                "ad_screen_preference", Context.MODE_PRIVATE);

        // refresh ads if the ad screen is enabled but the last pull failed.
        long adLocalTime = BTEngine.singleton().getConfig()
                .getAdScreenLocalTime();
        // Retries a failed pull at start only while the config's ad local time is positive. With
        // nothing stored, isPullSucceeded defaults to true, so no fetch happens here.
        if (adLocalTime > 0) {
            if (!isPullSucceeded()) {
                refreshAdScreen();
            }
        }
    }

    /**
     * Add a lock.
     * 
     * @return true if lock successfully, false if failed.
     */
    public boolean lockUpdate() {
        // Refusing while a refresh is running keeps the ad from being shown from values that the
        // response is about to clear and rewrite.
        if (refreshing) {
            // don't lock it when it is refreshing.
            return false;
        }

        // Set before the checks so a response arriving meanwhile waits instead of clearing the
        // preferences being read. The final value assigned below replaces it.
        locked = true;

        // if the ad screen is enabled.
        boolean isAdLegal = true;
        long adLocalTime = BTEngine.singleton().getConfig().getAdScreenLocalTime();
        if (adLocalTime > 0) {
            isAdLegal = true;
        } else {
            isAdLegal = false;
        }

        if (isAdLegal) {
            // A failed last pull triggers a new fetch and blocks this show.
            if (!isPullSucceeded()) {
                refreshAdScreen();
                isAdLegal = false;
            }
        }

        // if ad is out of time range
        if (isAdLegal) {
            if (isOutOfTimeRange()) {
                isAdLegal = false;
            }
        }

        // if ad image has not be download;
        if (isAdLegal) {
            String imagePath = getAdScreenImagePath();
            if (TextUtils.isEmpty(imagePath)) {
                isAdLegal = false;
            } else {
                File file = new File(imagePath);
                // A missing image file starts a download, unless one is already running, and
                // blocks this show. A later call can pass once the file exists.
                if (!file.exists()) {
                    if (!downloading) {
                        String imageUrl = getImageUrl();
                        downloadImage(imageUrl);
                    }
                    isAdLegal = false;
                }
            }
        }

        // show time interval is out of edge.
        if (isAdLegal) {
            int showInterval = getShowInterval();
            long lastShowTime = getLastShowTime();
            long now = System.currentTimeMillis();
            // The interval is compared against a millisecond difference. With the default 0 this
            // gate never blocks; with 60000, an ad last shown 30 s ago is refused.
            if ((now - lastShowTime) < showInterval) {
                isAdLegal = false;
            }
        }

        // skipped too many times.
        if (isAdLegal) {
            int skipCount = getSkipCount();
            int skipedCount = getSkipedCount();

            // Note in case of this, if skip count is zero, it will not be
            // skipped.
            if (skipCount > 0 && skipedCount >= skipCount) {
                isAdLegal = false;
            }
        }

        // show out of show max count
        if (isAdLegal) {
            int maxCount = getMaxCount();
            int showedCount = getShowedCount();
            // With no stored max count the default 0 makes this fail, so a show needs a stored max
            // count above the showed count.
            if (showedCount >= maxCount) {
                isAdLegal = false;
            }
        }

        // From here locked equals the outcome, so a refused check leaves the manager unlocked.
        locked = isAdLegal;

        // check ad screen id
        if (locked) {
            adScreenId = getAdScreenId();
            // A stored id is also required; a missing one reads as -1 and unlocks.
            if (adScreenId <= -1) {
                locked = false;
            }
        }

        return locked;
    }

    /**
     * Delete lock.
     */
    public void unlockUpdate() {
        locked = false;
    }

    /**
     * Returns -1 without sending if a fetch is already running, otherwise the request id.
     * refreshing stays set until the response listener clears it.
     */
    public int refreshAdScreen() {
        if (refreshing) {
            return -1;
        }

        refreshing = true;

        Point screenSize = Utils.getDisplaySize(context);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("width", screenSize.x);
        params.put("height", screenSize.y);

        CloudCommand.OnResponseListener onResponseListener = new CloudCommand.OnResponseListener() {
            // Held weakly so a pending request does not keep the manager reachable. If the manager
            // is gone, the response is dropped.
            private WeakReference<AdScreenMgr> mgrRef = new WeakReference<AdScreenMgr>(
                    AdScreenMgr.this);

            @Override
            public void onResponse(int commandId, int errCode, Object response) {
                AdScreenMgr mgr = mgrRef.get();
                if (mgr != null) {
                    boolean isSuccessfully = (errCode == 0);
                    if (isSuccessfully) {
                        // waiting for mgr is unlocked.
                        while (mgr.locked) {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {

                            }
                        }

                        // Clearing first resets the showed and skipped counts, the last show time,
                        // the local image path and the pull flag, so each successful fetch starts
                        // fresh bookkeeping for the new ad.
                        mgr.clearPreferences();
                        AdScreenRes res = (AdScreenRes) response;
                        if (res.getData() != null) {
                            mgr.saveAdScreen(res.getData());
                        }
                    }
                    // A failure only records the flag and keeps the previous ad's values. init and
                    // lockUpdate later see the flag and fetch again.
                    mgr.savePullSucceeded(isSuccessfully);
                    mgr.refreshing = false;
                }
            }

            @Override
            public void afterResponse(int commandId, int errCode,
                    Object response, Bundle param) {
            }
        };

        int requestId = mRPCClient.runGet("/adscreen/item/get", params,
                AdScreenRes.class, onResponseListener, null);
        return requestId;
    }

    /**
     * Clean the data.
     */
    public void clean() {
        // Resets the in-memory flags and the captured id, and wipes every stored value, including
        // the counters and the pull result.
        adScreenId = -1;
        refreshing = false;
        locked = false;
        downloading = false;

        clearPreferences();
    }

    private void clearPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public String getAdScreenDestUrl() {
        return prefs.getString("ad_screen_dest_url", null);
    }

    public int getAdScreenPresentDuration() {
        // Defaults to 3000 when no show duration is stored.
        return prefs.getInt("ad_screen_show_duration", 3000);
    }

    public String getAdScreenImagePath() {
        String result = prefs.getString("ad_screen_img_local_path", null);
        return result;
    }

    public BTRect getAdScreenTouchRect() {
        String adTouchRecJson = prefs.getString("ad_screen_touch_rect", null);
        BTRect btRect = null;

        // Returns null when no rectangle JSON is stored; otherwise parses the JSON written by
        // saveAdScreen.
        if (!TextUtils.isEmpty(adTouchRecJson)) {
            btRect = GsonUtil.createGson().fromJson(adTouchRecJson, BTRect.class);
        }

        return btRect;
    }

    public int getAdScreenMode() {
        int result = prefs.getInt("ad_screen_mode",
                IAdScreen.ADSCREEN_MODE_LAUNCH);
        return result;
    }

    public void incAdScreenShowedCount() {
        int showCount = prefs.getInt("ad_screen_showed_count", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ad_screen_showed_count", showCount + 1);
        editor.commit();
    }

    public void incAdScreenSkipedCount() {
        int skipedCount = getSkipedCount();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ad_screen_skiped_count", skipedCount + 1);
        editor.commit();
    }

    public void clickAdScreen() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", adScreenId);

        mRPCClient.runPost("/adscreen/item/visit", params, null,
                CommonRes.class, null);
    }

    public void setAdScreenLastShowTime(long timestamp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ad_screen_last_show_time", timestamp);
        editor.commit();
    }

    private long getLastShowTime() {
        return prefs.getLong("ad_screen_last_show_time", 0);
    }

    /**
     * Nullable fields are written only when present. After the preceding clear, missing ones read
     * back as their getters' defaults, such as 0 for the end time and max count.
     */
    private void saveAdScreen(AdScreen adScreen) {
        SharedPreferences.Editor editor = prefs.edit();

        if (adScreen.getId() != null) {
            editor.putInt("ad_screen_id", adScreen.getId());
        }

        editor.putString("ad_screen_img_url", adScreen.getImg());
        String btRectJson = GsonUtil.createGson().toJson(adScreen.getTouchRt());
        editor.putString("ad_screen_touch_rect", btRectJson);
        editor.putString("ad_screen_dest_url", adScreen.getUrl());
        if (adScreen.getMode() != null) {
            editor.putInt("ad_screen_mode", adScreen.getMode());
        }

        if (adScreen.getMaxCount() != null) {
            editor.putInt("ad_screen_show_max_count", adScreen.getMaxCount());
        }
        if (adScreen.getShowDuration() != null) {
            editor.putInt("ad_screen_show_duration",
                    adScreen.getShowDuration());
        }
        if (adScreen.getStartTime() != null) {
            long startTime = adScreen.getStartTime().getTime();
            editor.putLong("ad_screen_start_time", startTime);
        }
        if (adScreen.getEndTime() != null) {
            long endTime = adScreen.getEndTime().getTime();
            editor.putLong("ad_screen_end_time", endTime);
        }
        if (adScreen.getSkipCount() != null) {
            editor.putInt("ad_screen_skip_count", adScreen.getSkipCount());
        }
        if (adScreen.getShowInterval() != null) {
            editor.putInt("ad_screen_show_interval",
                    adScreen.getShowInterval());
        }

        editor.commit();

        // Starts the image download after the values are committed. downloadImage also records the
        // local path that lockUpdate checks.
        String imageUrl = adScreen.getImg();
        downloadImage(imageUrl);
    }

    private int getAdScreenId() {
        int id = prefs.getInt("ad_screen_id", -1);
        return id;
    }

    private String getImageUrl() {
        String imageUrl = prefs.getString("ad_screen_img_url", null);
        return imageUrl;
    }

    private void savePullSucceeded(boolean succeeded) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ad_screen_pull_succ", succeeded);
        editor.commit();
    }

    private boolean isPullSucceeded() {
        // Defaults to true, so with nothing stored, as right after a clear, no retry is triggered.
        boolean succeeded = prefs.getBoolean("ad_screen_pull_succ",
                true);
        return succeeded;
    }

    private long getStartTime() {
        long startTime = prefs.getLong("ad_screen_start_time", 0);
        return startTime;
    }

    private long getEndTime() {
        long endTime = prefs.getLong("ad_screen_end_time", 0);
        return endTime;
    }

    private int getSkipCount() {
        int skipCount = prefs.getInt("ad_screen_skip_count", 0);
        return skipCount;
    }

    private int getSkipedCount() {
        int skipedCount = prefs.getInt("ad_screen_skiped_count", 0);
        return skipedCount;
    }

    private int getMaxCount() {
        int maxCount = prefs.getInt("ad_screen_show_max_count", 0);
        return maxCount;
    }

    private int getShowedCount() {
        int showedCount = prefs.getInt("ad_screen_showed_count", 0);
        return showedCount;
    }

    private int getShowInterval() {
        int showInterval = prefs.getInt("ad_screen_show_interval", 0);
        return showInterval;
    }

    private boolean isOutOfTimeRange() {
        boolean result = false;
        long now = System.currentTimeMillis();
        long startTime = getStartTime();
        long endTime = getEndTime();

        // The window is half-open, start inclusive and end exclusive. With no stored end time, the
        // default 0 puts every current time out of range.
        if (now < startTime || now >= endTime) {
            result = true;
        }

        return result;
    }

    private void downloadImage(String imageUrl) {
        // An empty URL yields a null path; then nothing is saved or downloaded.
        String imageLoalPath = buildLocalPath(imageUrl);
        if (!TextUtils.isEmpty(imageLoalPath)) {
            // Saved even when the file already exists, because clearPreferences removed the path
            // and lockUpdate reads it to find the image.
            saveImageLocalPath(imageLoalPath);
            File file = new File(imageLoalPath);
            if (!file.exists()) {
                downloading = true;
                ImageLoader.OnLoadedListener onLoadedListener = new ImageLoader.OnLoadedListener() {
                    private WeakReference<AdScreenMgr> mgrRef = new WeakReference<AdScreenMgr>(
                            AdScreenMgr.this);

                    @Override
                    public void onProgress(String url, int p, int total) {

                    }

                    @Override
                    public void onLoad(Object tag, String url, int result,
                            Bitmap bitmap) {
                        AdScreenMgr mgr = mgrRef.get();
                        if (mgr != null) {
                            // Cleared whatever the load result, so after a failed download the
                            // next lockUpdate can start another.
                            mgr.downloading = false;
                        }
                    }
                };
                ImageLoader imageLoader = BTEngine.singleton()
                        .getImageLoader();
                imageLoader.downloadFile(imageUrl, imageLoalPath,
                        onLoadedListener);
            }
        }
    }

    private String buildLocalPath(String url) {
        String result;
        String fileName;
        String extension;

        if (TextUtils.isEmpty(url)) {
            fileName = null;
            extension = null;
        } else {
            // The extension is everything from the last dot of the URL: img/pic.jpg gives .jpg,
            // and a URL with no dot gives an empty extension.
            int pos = url.lastIndexOf('.');
            if (pos >= 0) {
                extension = url.substring(pos);
            } else {
                extension = "";
            }

            fileName = Config.AD_SCREEN_DIR + File.separator;
            try {
                MD5Digest md5Digest = new MD5Digest();
                // Names the file after the MD5 of the URL, so each distinct URL maps to one file
                // in the ad directory. If MD5 is unavailable, the raw URL is appended instead.
                fileName += md5Digest.md5crypt(url);
                fileName += extension;
            } catch (NoSuchAlgorithmException e) {
                fileName += url;
            }
        }

        result = fileName;
        return result;
    }

    private void saveImageLocalPath(String path) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ad_screen_img_local_path", path);
        editor.commit();
    }
}
