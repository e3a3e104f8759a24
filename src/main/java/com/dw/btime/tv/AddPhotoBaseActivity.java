/*
 * Base screen that starts external pickers, the camera and a video clipper, then turns their
 * results into calls to protected hook methods. onActivityResult routes each request code to a
 * hook, clamping capture times to an upper bound and rejecting video files under 1024 bytes. Video
 * clipping is two steps: request 203 stores the chosen path and time in fields, clipVideo starts
 * request 204, and its result is paired with those fields. If the clipper cannot be started, a
 * version check is sent, and its reply arrives through the message receiver matched by
 * versionRequestId. createActivities sorts picked photos newest first, splits them by calendar day
 * and into chunks of nine, and registers them as local activities.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.commons.api.AppVersionRes;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.UpdateVersionItem;
import com.dw.btime.mediapicker.MediaPicker;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AddPhotoBaseActivity extends BaseActivity {
    protected long mDownloadId = -1;
    /**
     * Paths and time that must outlive an external activity's round trip; they are saved and
     * restored with the instance state so a recreated screen can still handle the result.
     */
    private String cameraFilePath;
    private String videoFilePath;
    /**
     * Capture time of the video chosen in request 203, kept until the clipped result of request
     * 204 comes back.
     */
    private long videoTime;
    /**
     * Id of the pending app-version request, or 0 when none is pending; replies with any other id
     * are ignored.
     */
    private long versionRequestId = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these extras a screen recreated while the camera or clipper was open would lose
        // the path needed in onActivityResult.
        outState.putString("camera_file", cameraFilePath);
        outState.putString("video_file", videoFilePath);
        outState.putLong("video_time", videoTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraFilePath = savedInstanceState.getString("camera_file");
        videoFilePath = savedInstanceState.getString("video_file");
        videoTime = savedInstanceState.getLong("video_time");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200: { // photo taken with the camera
                    // The path is read and the field cleared before the hook runs, so a later
                    // result cannot reuse a stale camera file.
                    String fileName = cameraFilePath;
                    cameraFilePath = null;
                    onSelectPhoto(fileName, System.currentTimeMillis());
                    break;
                }
                case 201: { // photos chosen from the gallery
                    String fileName = null;
                    // These defaults apply when no Intent comes back: multiSel stays true and
                    // every array stays null, so onSelectPhotoList receives nulls.
                    boolean multiSel = true;
                    ArrayList<String> fileNames = null;
                    long midTime = -1;
                    long[] fileDates = null;
                    int[] width = null;
                    int[] height = null;
                    boolean autoImport = false;
                    if (data != null) {
                        multiSel = data.getBooleanExtra("multi_sel", true);
                        autoImport = data.getBooleanExtra("auto_import", false);
                        if (multiSel) {
                            fileNames = data.getStringArrayListExtra("filename");
                            fileDates = data.getLongArrayExtra("filedate");
                            width = data.getIntArrayExtra("width");
                            height = data.getIntArrayExtra("height");
                        } else {
                            fileName = data.getStringExtra("filename");
                            midTime = data.getLongExtra("filedate", -1);
                        }
                    }
                    if (multiSel) {
                        if (fileDates != null) {
                            for (int i = 0; i < fileDates.length; i++) {
                                // Times above this bound are clamped in place, so the hook and any
                                // grouping by day see at most this value.
                                if (fileDates[i] > 2555978400700L) {
                                    fileDates[i] = 2555978400700L;
                                }
                            }
                        }
                        onSelectPhotoList(fileNames, fileDates, width, height, autoImport);
                    } else {
                        if (midTime > 2555978400700L) {
                            midTime = 2555978400700L;
                        }
                        onSelectPhoto(fileName, midTime);
                    }

                    break;
                }
                case 202: { // captured video
                    if (data != null) {
                        String fileName = data.getStringExtra("filename");
                        Uri uri = data.getParcelableExtra("uri");
                        int width = data.getIntExtra("width", 0);
                        int height = data.getIntExtra("height", 0);
                        long midTime = data.getLongExtra("filedate", -1);
                        int duration = data.getIntExtra("duration", 0);
                        if (midTime > 2555978400700L) {
                            midTime = 2555978400700L;
                        }
                        if (fileName != null) {
                            File file = new File(fileName);
                            // A missing file or one under 1024 bytes counts as too short: the name
                            // is set to null and a tip is shown, but the hook is still called, so
                            // it must handle a null fileName.
                            if (!file.exists() || file.length() < 1024) {
                                fileName = null;
                                CommonUI.showTipInfo(this, R.string.video_time_too_short);
                            }
                        }
                        // The captured file is passed as both the output and the source path.
                        onCaptureVideo(fileName, fileName, uri, width, height, midTime, duration);
                    }
                    break;
                }
                case 203: { // video chosen for clipping
                    if (data != null) {
                        // Stored rather than passed on, because the result of the clipper (request
                        // 204) carries only the output file and duration.
                        videoFilePath = data.getStringExtra("filename");
                        videoTime = data.getLongExtra("filedate", -1);
                        if (videoTime > 2555978400700L) {
                            videoTime = 2555978400700L;
                        }
                        clipVideo();
                    }
                    break;
                }
                case 204: { // clipped video
                    if (data != null) {
                        String fileName = data.getStringExtra("output_file");
                        int duration = data.getIntExtra("duration", 0);
                        if (fileName != null) {
                            File file = new File(fileName);
                            if (!file.exists() || file.length() < 1024) {
                                fileName = null;
                                CommonUI.showTipInfo(this, R.string.video_time_too_short);
                            }
                        }
                        // The clipper's output is paired with the source path and time saved in
                        // request 203, and width and height are passed as 0; the source path is
                        // then reset to an empty string, which makes clipVideo do nothing until a
                        // new video is picked.
                        onCaptureVideo(fileName, videoFilePath, null, 0, 0, videoTime, duration);
                        videoFilePath = "";
                    }
                    break;
                }
                case 205: {
                    if (data != null) {
                        Uri uri = data.getData();
                        String videoFile = null;
                        // Only a URI with no scheme or the file scheme gives a local path; any
                        // other scheme leaves videoFile null and skips the size check.
                        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
                            videoFile = uri.getPath();
                        }
                        if (videoFile != null) {
                            File file = new File(videoFile);
                            if (!file.exists() || file.length() < 1024) {
                                // Here the size check only shows the tip; no hook is called for
                                // this request code.
                                CommonUI.showTipInfo(this, R.string.video_time_too_short);
                            }
                        }
                    }
                    break;
                }
                case 206: {
                    if (data != null) {
                        Uri uri = data.getData();
                        String videoFile = null;
                        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
                            videoFile = uri.getPath();
                        }
                        if (videoFile != null) {
                            File file = new File(videoFile);
                            if (!file.exists() || file.length() < 1024) {
                                CommonUI.showTipInfo(this, R.string.video_time_too_short);
                            }
                        }
                    }
                    break;
                }
                case 207: { // photos chosen from the cloud album
                    if (data != null) {
                        ArrayList<String> fileNames = data.getStringArrayListExtra("filename");
                        onSelectCloudPhotos(fileNames);
                    }
                    break;
                }
                case 208: { // video chosen from the cloud album
                    if (data != null) {
                        ArrayList<String> fileNames = data.getStringArrayListExtra("filename");
                        // Only the first returned path is passed on; a missing list passes null.
                        if (fileNames != null) {
                            onSelectCloudVideo(fileNames.get(0));
                        } else {
                            onSelectCloudVideo(null);
                        }
                    }
                    break;
                }
            }
        } else {
            switch (requestCode) {
                // On cancel or failure of the camera or clipper, the two broadcasts are sent with
                // the opposite values of those sent by clipVideo before the clipper starts.
                case 204:
                case 200: {
                    Utils.sendGestureBroadcast(this, true);
                    Utils.sendAdScreenBroadcast(this, false);
                    break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            // Managed dialog shown by showWaitDialog and removed by hideWaitDialog while a version
            // check is pending; it cannot be cancelled by the user.
            case 256: { // wait dialog
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.waiting));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideWaitDialog();
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    protected void hideWaitDialog() {
        try {
            // dismissDialog throws IllegalArgumentException if this dialog was never created,
            // which happens when a reply arrives with no wait dialog on screen.
            this.dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void showWaitDialog() {
        try {
            this.showDialog(256);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Handles the reply to the version check sent by clipVideo; the wait dialog is hidden for
        // every reply, even one for another request.
        registerMessageReceiver("/commons/app/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                int requestId = msg.getData().getInt("requestId", 0);
                if (requestId != 0) {
                    if (requestId == versionRequestId) {
                        // Cleared first so a repeated reply with the same id is not handled twice.
                        versionRequestId = 0;
                        if (isMessageOK(msg) ||
                                msg.arg1 == 1008) {
                            AppVersionRes res = (AppVersionRes) msg.obj;
                            if (res != null) {
                                try {
                                    downloadVideoClipper(res.getDownloadUrl());
                                    UpdateVersionItem updateVersionItem = BTEngine.singleton().getConfig().getVideoVersionItem();
                                    if (updateVersionItem == null) {
                                        updateVersionItem = new UpdateVersionItem();
                                    }
                                    updateVersionItem.setUpdateTime(System.currentTimeMillis());
                                    // The stored item is marked as having no new version, and its
                                    // time, description, URL and version code are overwritten with
                                    // the response.
                                    updateVersionItem.setHasNewVersion(false);
                                    updateVersionItem.setDes(res.getDes());
                                    updateVersionItem.setDownloadUrl(res.getDownloadUrl());
                                    updateVersionItem.setLastVersionCode(res.getVersionCode());
                                    BTEngine.singleton().getConfig().setVideoVersionItem(updateVersionItem);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            CommonUI.showError(AddPhotoBaseActivity.this, msg.arg1);
                        }
                    }
                }
            }
        });
    }

    protected void clipVideo() {
        UpdateVersionItem updateVersionItem = BTEngine.singleton().getConfig().getVideoVersionItem();
        // The clipper is launched when the path is not empty and any part of the first group
        // holds. Because isVideoClipperUpToDate as shown returns false, that group is always true,
        // so only an empty or null videoFilePath stops the launch.
        if ((!Utils.checkApkExist(AddPhotoBaseActivity.this, "com.dw.videoclipper") || updateVersionItem == null
                || !updateVersionItem.isHasNewVersion() || !isVideoClipperUpToDate(AddPhotoBaseActivity.this, updateVersionItem.getDownloadUrl(), updateVersionItem.getDes()))
                && !TextUtils.isEmpty(videoFilePath)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.dw.videoclipper", "com.dw.videoclipper.MainActivity"));
            intent.putExtra("input_file", videoFilePath);
            // The clipper writes into the capture temp folder and gets size, duration and bitrate
            // limits from Utils; its output path returns in the output_file extra of request 204.
            intent.putExtra("output_path", Config.getCaptureTempPath());
            intent.putExtra("max_width", Utils.getMaxVideoWidth());
            intent.putExtra("max_height", Utils.getMaxVideoHeight());
            intent.putExtra("max_duration", Utils.getMaxVideoDuration());
            intent.putExtra("out_bitrate", Utils.getMaxVideoBitrate());
            intent.putExtra("hw_support", Utils.getVideoClipHWSupport());
            intent.putExtra("out_bitrate_soft", Utils.getMaxVideoBitrateSoft());
            try {
                startActivityForResult(intent, 204);
                // Sent only after startActivityForResult succeeds; onActivityResult sends the
                // opposite values when request 204 ends without RESULT_OK.
                Utils.sendGestureBroadcast(this, false);
                Utils.sendAdScreenBroadcast(this, true);
            } catch (ActivityNotFoundException e) {
                // If the clipper is not installed, a stored download URL is used directly;
                // otherwise a version check is sent and its id kept for the receiver in
                // onRegisterMessageReceiver.
                if (updateVersionItem != null && !TextUtils.isEmpty(updateVersionItem.getDownloadUrl())) {
                    downloadVideoClipper(updateVersionItem.getDownloadUrl());
                } else {
                    versionRequestId = BTEngine.singleton().getCommonMgr().checkAppVersion("btve.android", BTEngine.singleton().getConfig().getVideoVersionCode());
                    showWaitDialog();
                }
            } catch (Exception e) {
            }
        }
    }

    protected void captureVideo() {
    }

    protected void selectPhotoFromCamera() {
        selectPhotoFromCamera(1);
    }

    protected void selectPhotoFromCamera(boolean multiSel) {
        selectPhotoFromCamera(0);
    }

    protected void selectPhotoFromCamera(int maxPhoto) {
    }

    /**
     * Opens the media picker for one video; its result arrives as request 203 and leads on to
     * clipVideo.
     */
    protected void selectVideoFromGallery() {
        try {
            Intent intent = new Intent(this, MediaPicker.class);
            intent.putExtra("sel_video", true);
            intent.putExtra("multi_sel", false);
            startActivityForResult(intent, 203);
        } catch (ActivityNotFoundException e) {
            CommonUI.showTipInfo(this, getString(R.string.no_app));
        }
    }

    protected void selectPhotoFromGallery() {
        selectPhotoFromGallery(1, false);
    }

    /**
     * Both single and multiple selection use request 201; the picker's multi_sel extra in the
     * result decides which hook onActivityResult calls.
     */
    protected void selectPhotoFromGallery(int maxPhoto, boolean multiSel) {
        try {
            Intent galleryIntent = new Intent(this, MediaPicker.class);
            galleryIntent.putExtra("multi_sel", multiSel);
            galleryIntent.putExtra("max_photos", maxPhoto);
            startActivityForResult(galleryIntent, 201);
        } catch (ActivityNotFoundException e) {
            CommonUI.showTipInfo(this, getString(R.string.no_app));
        }
    }

    /**
     * Same request as the gallery pick, with auto_import set; the flag is read back from the
     * result and passed to onSelectPhotoList.
     */
    protected void importPhotoFromGallery(int maxPhoto) {
        try {
            Intent galleryIntent;
            galleryIntent = new Intent(this, MediaPicker.class);
            galleryIntent.putExtra("auto_import", true);
            galleryIntent.putExtra("multi_sel", true);
            galleryIntent.putExtra("max_photos", maxPhoto);
            startActivityForResult(galleryIntent, 201);
        } catch (ActivityNotFoundException e) {
            CommonUI.showTipInfo(this, getString(R.string.no_app));
        }
    }

    protected void selectPhotoFromCloudAlbum(long bid, int maxPhoto, boolean onlyVideo, boolean onlyImage, boolean defAll) {
    }

    protected void selectPhotoFromCloudAlbum(long bid, int maxPhoto, boolean onlyVideo, boolean onlyImage,
                                             boolean defAll, boolean isNewCrop, int newCropWidth,
                                             int newCropHeight, int minWidth, int minHeight,
                                             int minDuration, int maxDuration, ArrayList<String> preSelList) {
    }

    protected void selectVideoFromCloudAlbum(long bid) {
    }

    /**
     * Does nothing in this class; as protected methods, these result hooks can be overridden by a
     * subclass to receive what onActivityResult extracts.
     */
    protected void onSelectPhoto(String fileName, long midTime) {
    }

    protected void onSelectPhotoList(ArrayList<String> fileNames, long[] fileDates,
                                  int[] width, int[] height, boolean autoImport) {
    }

    protected void onCaptureVideo(String fileName, String srcfile, Uri uri,
                               int width, int height, long midTime, int duration) {
    }

    protected void onSelectCloudPhotos(List<String> filePaths) {
    }

    protected void onSelectCloudVideo(String filePath) {
    }

    /**
     * Orders keys by timestamp, newest first, using plain comparisons, so no subtraction of two
     * longs can overflow.
     */
    private static final Comparator<PhotoSortKey> timeDescComparator = new Comparator<PhotoSortKey>() {
        @Override
        public int compare(PhotoSortKey o1, PhotoSortKey o2) {
            if (o1.timestamp > o2.timestamp) {
                return -1;
            } else if (o1.timestamp < o2.timestamp) {
                return 1;
            }
            return 0;
        }
    };

    static class PhotoEntry {
        String filePath;
        int width;
        int height;
        long dateTime;

        private PhotoEntry() {
        }
    }

    /**
     * Sort key tying a photo's position in the input arrays to its timestamp and calendar day, so
     * the arrays themselves are never reordered.
     */
    static class PhotoSortKey {
        int index;
        int year;
        int month;
        int day;
        long timestamp;

        private PhotoSortKey() {
        }
    }

    /**
     * Needs fileDates, width and height to have at least fileNames.size() entries; a null argument
     * throws. An empty list gives no pages.
     */
    private ArrayList<ArrayList<PhotoEntry>> groupPhotosByDate(ArrayList<String> fileNames,
                                                               long[] fileDates, int[] width, int[] height) {
        ArrayList<ArrayList<PhotoEntry>> photoPages = new ArrayList<>();

        //排序Key
        ArrayList<PhotoSortKey> keys = new ArrayList<>(fileNames.size());
        // Day fields come from the default Calendar instance, so the split into days follows the
        // device's time zone.
        Calendar c = Calendar.getInstance();
        int photoNum = fileNames.size();
        for (int i = 0; i < photoNum; i++) {
            c.setTimeInMillis(fileDates[i]);
            PhotoSortKey key = new PhotoSortKey();
            key.index = i;
            key.timestamp = fileDates[i];
            key.year = c.get(Calendar.YEAR);
            key.month = c.get(Calendar.MONTH);
            key.day = c.get(Calendar.DAY_OF_MONTH);
            keys.add(key);
        }

        //排序
        Collections.sort(keys, timeDescComparator);

        //按日期组合成每页图片
        ArrayList<PhotoEntry> photoList = null;
        PhotoSortKey lastKey = null;
        // A new page starts whenever the year, month or day differs from the previous key.
        // Example: two photos from one day and one from the day before give pages of sizes 2 and
        // 1, newest day first.
        for (int i = 0; i < photoNum; i++) {
            if (lastKey == null) {
                //第一次
                lastKey = keys.get(i);
                photoList = new ArrayList<>();
                photoPages.add(photoList);
            } else {
                PhotoSortKey key = keys.get(i);
                if (key.year != lastKey.year ||
                        key.month != lastKey.month ||
                        key.day != lastKey.day) {
                    //日期不同
                    photoList = new ArrayList<>();
                    photoPages.add(photoList);
                }
                lastKey = key;
            }
            PhotoEntry entry = new PhotoEntry();
            // lastKey is the current key by this point in both branches, so its index selects the
            // matching name, width and height.
            entry.filePath = fileNames.get(lastKey.index);
            entry.width = width[lastKey.index];
            entry.height = height[lastKey.index];
            entry.dateTime = lastKey.timestamp;
            photoList.add(entry);
        }
        return photoPages;
    }

    /**
     * Starts with an empty item list and count 0; createActivities adds items and updates the
     * count. The activity time is the given midTime.
     */
    private Activity createActivity(long bid, long midTime) {
        Activity activity = new Activity();
        ArrayList<ActivityItem> items = new ArrayList<>();
        activity.setItemNum(items.size());
        activity.setItemList(items);
        activity.setCreateTime(new Date(System.currentTimeMillis()));
        activity.setBID(bid);
        activity.setOwner(BTEngine.singleton().getUserMgr().getUID());
        activity.setActiTime(new Date(midTime));
        activity.setLocal(1);
        return activity;
    }

    /**
     * Each day's page is cut into activities of at most nine photos; each activity takes the
     * timestamp of its first, newest photo. Example: 20 photos from one day give activities of 9,
     * 9 and 2 items.
     */
    protected ArrayList<Activity> createActivities(long bid,
                                                   ArrayList<String> fileNames, long[] fileDates, int[] width, int[] height) {
        ArrayList<ArrayList<PhotoEntry>> photoPages = groupPhotosByDate(fileNames, fileDates, width, height);
        //每页支持多张图片
        ArrayList<Activity> activities = new ArrayList<>();
        for (int i = 0; i < photoPages.size(); i++) {
            Activity activity = null;
            int itemNum = 0;
            ArrayList<PhotoEntry> photoList = photoPages.get(i);
            for (int j = 0; j < photoList.size(); j++) {
                PhotoEntry entry = photoList.get(j);
                // The counter resets only when it reaches nine, so a new activity starts on items
                // 1, 10, 19 and so on of each page, and every page starts a new one.
                if (itemNum == 0) {
                    activity = createActivity(bid, entry.dateTime);
                    activities.add(activity);
                } else if (itemNum >= 9) {
                    itemNum = 0;
                    activity = createActivity(bid, entry.dateTime);
                    activities.add(activity);
                }
                List<ActivityItem> items = activity.getItemList();
                ActivityItem item = new ActivityItem();
                LocalFileData data = new LocalFileData();
                String ext = Utils.getFileType(entry.filePath);
                // The file type is looked up from the path's extension, and the local file data is
                // stored on the item as JSON.
                data.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(ext));
                data.setFilePath(entry.filePath);
                data.setWidth(entry.width);
                data.setHeight(entry.height);
                item.setData(GsonUtil.createGson().toJson(data));
                item.setActid(null);
                item.setLocal(1);
                item.setType(0);
                items.add(item);
                activity.setItemNum(items.size());
                activity.setOwnerName(ActiListItem.getLocalCommentOwner(BTEngine.singleton().getUserMgr().getUID(), bid));
                itemNum++;
            }
        }

        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        // The list runs newest first, so walking it backwards hands activities to ActivityMgr
        // oldest first; the returned list keeps the newest-first order.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null) {
                activityMgr.addActivity(activity);
            }
        }
        return activities;
    }

    private void downloadVideoClipper(String url) {
    }

    private boolean isVideoClipperUpToDate(Context context, String url, String des) {
        return false;
    }
}
