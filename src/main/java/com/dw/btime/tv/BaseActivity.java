package com.dw.btime.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.MediaStoreMgr;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.core.utils.download.DownloadItem;
import com.dw.core.utils.download.DownloadUtils;
import com.dw.core.utils.download.IDownload;
import com.dw.core.utils.download.OnDownloadListener;
import com.dw.player.activity.SimpleVideoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens: a screen registers in onRegisterMessageReceiver for the API paths whose
 * answers it shows, and is unregistered when it is destroyed.
 */
public class BaseActivity extends Activity {
    private final List<String> mMessageNames = new ArrayList<String>();
    private final List<BTMessageLooper.OnMessageListener> mMessageListeners = new ArrayList<BTMessageLooper.OnMessageListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRegisterMessageReceiver();
    }

    @Override
    protected void onDestroy() {
        BTMessageLooper looper = BTEngine.singleton().getMessageLooper();
        for (int i = 0; i < mMessageNames.size(); i++) {
            looper.unregisterReceiver(mMessageNames.get(i), mMessageListeners.get(i));
        }
        mMessageNames.clear();
        mMessageListeners.clear();
        super.onDestroy();
    }

    public void onRegisterMessageReceiver() {
    }

    public void registerMessageReceiver(String name, BTMessageLooper.OnMessageListener listener) {
        BTEngine.singleton().getMessageLooper().registerReceiver(name, listener);
        mMessageNames.add(name);
        mMessageListeners.add(listener);
    }

    public void unregisterMessageReceiver(BTMessageLooper.OnMessageListener listener) {
        BTEngine.singleton().getMessageLooper().unregisterReceiver(listener);
    }

    /** msg.arg1 holds the API's answer code; 0 is success. */
    public static boolean isMessageOK(Message msg) {
        return msg.arg1 == 0;
    }

    public static boolean isMessageError(Message msg) {
        return msg.arg1 != 0;
    }

    /**
     * The error text of a failed answer, for the screens that prefer it to the code. This API's
     * answers carry only their code (CommonRes.rc), so there is none and the code is shown.
     */
    public String getErrorInfo(Message msg) {
        return null;
    }

    /** The message text of an answer; as with getErrorInfo, this API's answers carry none. */
    public String getMsgInfo(Message msg) {
        return null;
    }

    /**
     * Plays a post's video: a local file (fileData a LocalFileData) from the device, else the
     * server's file (a FileData).
     */
    protected void playVideo(long actId, long bid, boolean local, Object fileData) {
        String url = null;
        if (local) {
            url = ((LocalFileData) fileData).getFilePath();
        } else {
            String[] urls = ImageUrlUtil.getFileUrl((FileData) fileData);
            if (urls != null) {
                url = urls[0];
            }
        }
        if (!TextUtils.isEmpty(url)) {
            startActivity(SimpleVideoActivity.buildIntent(this, url, false));
        }
    }

    /**
     * The post is on the server and the signed-in user posted it or may edit the baby (right 1).
     */
    protected boolean isAllowActivityDel(com.bravero.webser.activity.api.Activity activity) {
        return activity != null && !ActivityMgr.isLocal(activity) && (Utils.isActivityCreator(activity)
                || Utils.getBabyRight(BTEngine.singleton().getBabyMgr().getBaby(activity.getBID())) == 1);
    }

    /** Items of a post on the server can be favourites. */
    protected boolean isAllowActivityFavor(com.bravero.webser.activity.api.Activity activity) {
        return activity != null && !ActivityMgr.isLocal(activity);
    }

    /**
     * Takes a photo out of its post: the post goes ("/acti/del") when the photo is its only item,
     * else it is sent without it ("/acti/update"). True while the server's answer is awaited.
     */
    protected boolean deleteOrUpdatePhotoActivity(FileData fileData, long bid, long actId) {
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        com.bravero.webser.activity.api.Activity act = mgr.findActivity(bid, actId);
        if (act == null || act.getItemList() == null || fileData == null || fileData.getFid() == null) {
            return false;
        }
        List<ActivityItem> rest = new ArrayList<ActivityItem>();
        for (ActivityItem item : act.getItemList()) {
            if (!isItemOf(item, fileData.getFid())) {
                rest.add(item);
            }
        }
        if (rest.size() == act.getItemList().size()) {
            return false;
        }
        if (rest.isEmpty()) {
            return mgr.deleteActivity(act, 0, 0) != 0;
        }
        act.setItemList(rest);
        act.setItemNum(rest.size());
        mgr.editActivity(act);
        return true;
    }

    private static boolean isItemOf(ActivityItem item, long fid) {
        if (item == null || item.getType() == null || item.getType() != 0 || TextUtils.isEmpty(item.getData())) {
            return false;
        }
        FileData data = GsonUtil.createGson().fromJson(item.getData(), FileData.class);
        return data != null && data.getFid() != null && data.getFid() == fid;
    }

    /** Saves a post's photo to the device's gallery; fileData as for playVideo. */
    protected void savePhoto(boolean local, Object fileData) {
        saveMedia(local, fileData, false);
    }

    protected void saveVideo(boolean local, Object fileData) {
        saveMedia(local, fileData, true);
    }

    /** On a worker: the server's file is fetched to its cache path first; a tip tells the end. */
    private void saveMedia(final boolean local, final Object fileData, final boolean video) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    String path = local ? ((LocalFileData) fileData).getFilePath() : fetchFile((FileData) fileData);
                    if (path != null) {
                        saved = video ? MediaStoreMgr.saveVideoToMediaStore(path, null)
                                : MediaStoreMgr.saveImageToMediaStore(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int tip = saved ? R.string.str_media_saved : R.string.str_media_save_failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUI.showTipInfo(BaseActivity.this, tip);
                    }
                });
            }
        }).start();
    }

    /** The path of the server's original file, downloaded unless cached; null when it failed. */
    private static String fetchFile(FileData fileData) {
        String[] urls = ImageUrlUtil.getFileUrl(fileData);
        if (urls == null) {
            return null;
        }
        DownloadItem item = new DownloadItem(urls[0], urls[1], false, false, new OnDownloadListener() {
            @Override
            public void onProgress(String filename, int downloaded, int total) {
            }

            @Override
            public void onDownload(int errorCode, boolean decodeBitmap, Bitmap bitmap, String filename) {
            }

            @Override
            public void onError(String url, String msg) {
            }
        });
        DownloadUtils.downloadSync(item);
        return item.mStatus == IDownload.STATUS_OK ? urls[1] : null;
    }
}
