/*
 * Keeps a queue of activities saved locally and uploads their media files. It then creates each
 * activity on the server, or updates it there. Each cycle is an AsyncTask that runs its steps in a
 * fixed order: drop cancelled entries, load or merge local activities from the database, hand
 * WAITING items to a FileUploaderPost until its task list is full, then post every activity whose
 * items are all done to /acti/new or /acti/update. Upload results come back through the listener
 * callbacks. These mark items done or failed, save the activity and schedule another cycle. One
 * lock object guards the shared activities list, and the running, rerunRequested and needsReload
 * flags decide whether a new cycle starts.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.NewActivityRes;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileDataRes;
import com.dw.btime.engine.dao.ActivityDao;
import com.dw.btime.engine.dao.BabyDao;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.CloudFileDao;
import com.dw.btime.engine.dao.LocalActCommentDao;
import com.dw.btime.engine.dao.LocalActQuickLikeDao;
import com.dw.btime.engine.dao.RefreshTimeDao;
import com.dw.btime.tv.Flurry;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance owns both the activities queue and the file uploader, and it passes itself to the
 * uploader as the listener for every file it adds.
 */
public class ActivityUploader implements FileUploaderPost.FileUploadListener {
    /**
     * Keys for messages sent through the engine message looper: the status of an activity, upload
     * progress reported by bid or by actid, and two failure cases shown to the user.
     */
    public final static String MSG_ACTIVITY_UPLOAD = "MSG.ACTIVITY.UPLOAD";
    public static final String MSG_ACTIVITY_UPLOAD_PROGRESS = "MSG.ACTIVITY.UPLOAD.PROGRESS";
    public static final String MSG_ACTIVITY_UPLOAD_PROGRESS_PRE_ACT = "MSG.ACTIVITY.UPLOAD.PROGRESS.PRE.ACT";
    public static final String MSG_ACTIVITY_UPLOAD_FILE_NOT_EXIST = "MSG.ACTIVITY.UPLOAD.FILE.NOT.EXIST";
    public static final String MSG_ACTIVITY_UPLOAD_CREATE_TEMP_FAIL = "MSG.ACTIVITY.UPLOAD.CREATE.TEMP.FAIL";
    /**
     * Message code the handler below reacts to by cancelling the failure notification with id
     * 1000. postActivityNotification sends it 5000 ms after showing a failure while
     * Utils.isAppResume reports true.
     */
    public static final int CANCEL_FAIL_NOTI = 1;
    public static final int EDIT_TYPE = 10000;
    private Context context;
    /**
     * In-memory queue of local activities. It is null until the first load and becomes null again
     * after a stopped cycle finishes. Every read and write of it in this class happens while
     * holding lock.
     */
    private ArrayList<Activity> activities;
    private FileUploaderPost fileUploader;
    /**
     * Monitor for the queue and for the status fields of queued activities and items. Java
     * monitors are reentrant, so methods that already hold it can still call findActivityById,
     * which takes it again.
     */
    private Object lock = null;
    /**
     * Set by start. loadLocalActivities reads the database only while it is true and clears it
     * afterwards, and finishUpload starts another cycle if it was set again meanwhile.
     */
    private volatile boolean needsReload = false;
    /**
     * Checked between the steps of a cycle. When it is set, finishUpload cancels the uploads of
     * every queued activity and discards the queue.
     */
    private volatile boolean stopped = false;
    /**
     * True from onPreExecute until finishUpload, and startUpload launches no new task while it is
     * set.
     */
    boolean running = false;
    /**
     * Set when a file result arrives while a cycle is running, so finishUpload starts one more
     * cycle instead of leaving the freed queue idle. onPreExecute clears it.
     */
    boolean rerunRequested = false;
    /**
     * Bound to the looper of the thread that builds this object. Status, progress and failure
     * runnables are posted to it, and it receives the delayed CANCEL_FAIL_NOTI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CANCEL_FAIL_NOTI:
                    // Uses the same id, 1000, that showUploadFailNotification is given throughout
                    // this class, so only the failure notice is removed.
                    BTEngine.singleton().getNotifyMgr().cancelAll(context, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prepares the block-upload database adapter with the engine's context, creates the file
     * uploader and the lock, and leaves the queue null until the first cycle loads it.
     */
    public ActivityUploader(Context context) {
        this.context = context;
        BlockUploadDBAdapter.Instance(BTEngine.singleton().getContext());
        fileUploader = new FileUploaderPost();
        lock = new Object();
    }

    // Marks a queued local activity as cancelled so the next upload cycle removes it.
    // An activity that is not queued only has its temporary files deleted.
    public void deleteActivity(Activity act) {
        // If the activity is queued, it is only flagged CANCEL and the method returns. The next
        // cycle's removeCancelledActivities then cancels its uploads and removes it, and the
        // temp-file cleanup below is skipped.
        synchronized (lock) {
            if (activities != null) {
                for (Activity activity : activities) {
                    if (activity == null) continue;
                    // Matched by id value, not by reference, so the caller may pass a different
                    // instance of the same activity.
                    if (activity.getActid().longValue() == act.getActid().longValue()) {
                        // Only the in-memory status changes here. Nothing is written to the
                        // database.
                        activity.setLocal(LocalObjectStatus.CANCEL);
                        return;
                    }
                }
            }
        }
        // For an activity that is not queued, each item still marked local has its JSON data
        // parsed as LocalFileData and its temp file deleted. A parse failure leaves data null, and
        // that null is passed on unchanged.
        List<ActivityItem> itemList = act.getItemList();
        if (itemList != null && itemList.size() > 0) {
            Gson gson = GsonUtil.createGson();
            for (ActivityItem item : itemList) {
                if (item == null) continue;
                if (ActivityMgr.isLocal(item)) {
                    LocalFileData data = null;
                    try {
                        data = gson.fromJson(item.getData(), LocalFileData.class);
                    } catch (Exception e) {
                    }
                    LargeFileUploadRunnable.deleteTempFile(data);
                }
            }
        }
    }

    /**
     * Forces the next cycle to reread local activities from the database and clears an earlier
     * stop before launching a cycle.
     */
    public void start() {
        needsReload = true;
        stopped = false;
        startUpload();
    }

    public void switchNetworkType() {
        fileUploader.switchNetworkType();
    }

    /**
     * Interrupts nothing directly. runUploadCycle returns at its next check, and finishUpload then
     * cancels the queued uploads and drops the queue until start is called again.
     */
    public void stop() {
        // We set this flag to indicate that activity upload should be
        // stopped.
        stopped = true;
    }

    /**
     * Returns 0 when editing may begin, 108 when the stored activity is still CREATING, and 102
     * when no local activity has this id. A queued activity is pulled from the queue with its
     * uploads cancelled.
     */
    public int requestEditLocalActivity(long lactid) {
        int ret = 0;
        synchronized (lock) {
            if (activities != null) {
                for (Activity activity : activities) {
                    if (activity == null) continue;
                    if (activity.getActid().longValue() == lactid) {
                        cancelFileUploads(activity);
                        // The return right after the removal ends the for-each before its iterator
                        // is used again, which would otherwise throw
                        // ConcurrentModificationException.
                        activities.remove(activity);
                        // Stored as EDITING, and loadLocalActivities skips that status, so a later
                        // reload does not queue the activity again while it is being edited.
                        activity.setLocal(LocalObjectStatus.EDITING);
                        ActivityDao.Instance().update(activity);
                        return 0;
                    }
                }
            }

            // For an activity that is not queued, the database copy decides. A stored CREATING
            // gives 108 and is left unchanged, while any other status, null included, is
            // overwritten with EDITING.
            Activity act = ActivityDao.Instance().queryActivity(lactid);
            if (act != null) {
                Integer local = act.getLocal();
                if (local != null && local == LocalObjectStatus.CREATING) {
                    ret = 108;
                } else {
                    act.setLocal(LocalObjectStatus.EDITING);
                    ActivityDao.Instance().update(act);
                }
            } else {
                ret = 102;
            }
        }
        return ret;
    }

    /**
     * Each cycle needs a new UploadTask because an AsyncTask instance can be executed only once.
     * The Integer argument reaches doInBackground, but runUploadCycle ignores it.
     */
    final void startUpload() {
        // Starts an upload cycle unless one is already running.
        if (!running) {
            try {
                new UploadTask().execute((Integer) 0);
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method and the four below forward to static counters on
     * FileUploaderPost.FileUploadRunnable, keyed by type. The counters are shared by every
     * instance of this class.
     */
    public void resetFileSize(long total, int type) {
        // Resets by writing zero total and value, with total passed in the position that
        // setTotalFileSize uses for grpid.
        FileUploaderPost.FileUploadRunnable.setFileSize(0, 0, total, type);
    }

    public void clearFileSize(int type) {
        FileUploaderPost.FileUploadRunnable.clearFileSize(type);
    }

    public long getTotalFileSize(long total, int type) {
        return FileUploaderPost.FileUploadRunnable.getTotalFileSize(total, type);
    }

    public long getUploadedFileSize(long total, int type) {
        return FileUploaderPost.FileUploadRunnable.getUploadedSize(total, type);
    }

    public void setTotalFileSize(long total, long value, long grpid, int type) {
        FileUploaderPost.FileUploadRunnable.setFileSize(total, value, grpid, type);
    }

    // Removes the queued local activities marked for cancellation and
    // cancels their outstanding file uploads.
    private void removeCancelledActivities() {
        // Rescans from the start after each removal instead of removing inside a for-each, which
        // would break that loop's iterator.
        synchronized (lock) {
            if (activities != null) {
                Activity act = nextCancelledActivity();
                while (act != null) {
                    cancelFileUploads(act);
                    activities.remove(act);
                    act = nextCancelledActivity();
                }
            }
        }
    }

    /**
     * Only items still CREATING have a file handed to the uploader. Each is passed to removeFile
     * with the same actid and item index that nextPendingFile set before the upload began.
     */
    private void cancelFileUploads(Activity act) {
        Gson gson = GsonUtil.createGson();
        List<ActivityItem> itemList = act.getItemList();
        if (itemList != null && itemList.size() > 0) {
            for (ActivityItem item : itemList) {
                if (item == null || item.getLocal() == null) continue;
                if (item.getLocal() == LocalObjectStatus.CREATING) {
                    LocalFileData data = null;
                    try {
                        data = gson.fromJson(item.getData(), LocalFileData.class);
                    } catch (Exception e) {
                    }
                    if (data != null) {
                        data.setActid(act.getActid());
                        data.setItemIndex(itemList.indexOf(item));
                        fileUploader.removeFile(data);
                    }
                }
            }
        }
    }

    /**
     * The caller must hold lock. Returns the first CANCEL entry, or null when there is none or the
     * queue is empty.
     */
    private Activity nextCancelledActivity() {
        if (activities != null && activities.size() > 0) {
            for (Activity activity : activities) {
                if (activity == null) continue;
                if (activity.getLocal() == null) continue;
                if (activity.getLocal() == LocalObjectStatus.CANCEL) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Reads the database only when needsReload is set. If the queue is null or empty, the database
     * list replaces it. Otherwise only activities not already queued are added, so queued ones
     * keep their in-memory item statuses.
     */
    private void loadLocalActivities() {
        synchronized (lock) {
            if (activities == null || activities.size() <= 0) {
                if (needsReload) {
                    activities = ActivityDao.Instance().queryLocalActivityList();
                    if (activities != null && activities.size() > 0) {
                        // Drop failed, editing and creating activities from the queue.
                        for (int i = activities.size() - 1; i >= 0; i--) {
                            Activity act = activities.get(i);
                            if (act == null || act.getLocal() == null) continue;
                            if (act.getLocal() == LocalObjectStatus.FAILED || act.getLocal() == LocalObjectStatus.EDITING ||
                                    act.getLocal() == LocalObjectStatus.CREATING) {
                                activities.remove(i);
                            } else {
                                // Item types 6 and 7 are marked done; other unfinished items wait for upload
                                List<ActivityItem> itemList = act.getItemList();
                                if (itemList != null) {
                                    for (ActivityItem item : itemList) {
                                        if (item == null) continue;
                                        Integer local = item.getLocal();
                                        // Operator precedence makes this (local == DONE) || type
                                        // == null, so done items and items without a type are left
                                        // alone. Example: an item with local null and type 2
                                        // becomes WAITING, while one with type 6 gets 0, the DONE
                                        // value.
                                        if (local != null && local == LocalObjectStatus.DONE || item.getType() == null) continue;
                                        if (item.getType() == 6 || item.getType() == 7) {
                                            item.setLocal(0);
                                        } else {
                                            item.setLocal(LocalObjectStatus.WAITING);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Cleared even when the query returned nothing, so the database is not read
                    // again until start sets the flag.
                    needsReload = false;
                }
            } else {
                // Add the local activities that are not queued yet
                if (needsReload) {
                    // Iterates from the end and inserts each new activity at index 0, so the new
                    // ones keep the database order at the front of the queue. Example: [A, B, C]
                    // is added as C, then B, then A, giving A, B, C first.
                    ArrayList<Activity> newActList = ActivityDao.Instance().queryLocalActivityList();
                    if (newActList != null) {
                        for (int i = newActList.size() - 1; i >= 0; i--) {
                            Activity act = newActList.get(i);
                            // Unlike the first-load branch, an activity whose status is null is
                            // not taken.
                            if (act != null && act.getLocal() != null && act.getLocal() != LocalObjectStatus.FAILED &&
                                    act.getLocal() != LocalObjectStatus.EDITING && act.getLocal() != LocalObjectStatus.CREATING) {
                                // findActivityById takes lock again, which the reentrant monitor
                                // allows.
                                Activity queued = findActivityById(act.getActid().longValue());
                                if (queued == null) {
                                    // Item types 6 and 7 are marked done; other unfinished items wait for upload
                                    List<ActivityItem> items = act.getItemList();
                                    if (items != null) {
                                        for (ActivityItem item : items) {
                                            if (item == null) continue;
                                            Integer local = item.getLocal();
                                            if (local != null && local == LocalObjectStatus.DONE || item.getType() == null) continue;
                                            if (item.getType() == 6 || item.getType() == 7) {
                                                item.setLocal(0);
                                            } else {
                                                item.setLocal(LocalObjectStatus.WAITING);
                                            }
                                        }
                                    }
                                    activities.add(0, act);
                                }
                            }
                        }
                    }
                    needsReload = false;
                }
            }
        }
    }

    /**
     * Stops as soon as the uploader reports a full task list, so the remaining WAITING items wait
     * for a later cycle. nextPendingFile switches each item to CREATING before returning it, so
     * this loop never gets the same item twice.
     */
    private void uploadPendingFiles() {
        if (fileUploader.isTaskFull()) return;
        LocalFileData pendingFile = nextPendingFile();
        while (pendingFile != null) {
            prepareFileUpload(pendingFile);
            if (fileUploader.isTaskFull()) return;
            pendingFile = nextPendingFile();
        }
    }

    /**
     * Copies the source into a new temp file in the upload directory and hands the copy to the
     * uploader. Each failure marks the item failed, posts the status without a notice, and tells
     * the user. A source that does not exist, or an empty path, also deletes the activity through
     * ActivityMgr.
     */
    private void prepareFileUpload(LocalFileData fileData) {
        long uid = 0;
        long actid;
        String srcFilePath = fileData.getFilePath();
        if (srcFilePath != null && !srcFilePath.equals("")) {
            File srcFile = new File(srcFilePath);
            if (!srcFile.exists()) {
                // The activity may already have left the queue, and in that case nothing is marked
                // or reported.
                Activity act = findActivityById(fileData.getActid().longValue());
                if (act != null) {
                    markFileFailed(fileData, false);
                    postActivityNotification(act, false, false);
                    notifyFileNotExist(act);
                    BTEngine.singleton().getActivityMgr().deleteActivity(act, 0, 0);
                }
                return;
            }

            String tempDir = getTempDir();
            String fileType = Utils.getFileType(srcFilePath);
            File tempFile = null;
            try {
                // The file type becomes the suffix of the temp name, and File.createTempFile uses
                // .tmp when the suffix is null.
                tempFile = File.createTempFile("tmp", fileType, new File(tempDir));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // createTempFile threw, for example because the directory could not be written, so the
            // item fails with the media flag set.
            if (tempFile == null) {
                Activity act = findActivityById(fileData.getActid().longValue());
                if (act != null) {
                    markFileFailed(fileData, false);
                    postActivityNotification(act, false, false);
                    notifyTempFileFailed(act, true);
                }
                return;
            }

            // createTempFile leaves an empty file at the reserved name. It is removed, and only
            // the path is reused as the copy target.
            if (tempFile.exists()) tempFile.delete();
            boolean success = false;
            // Media type 1 files that are not GIFs are recompressed by copyPhoto with the
            // configured maximum size and width. GIFs and every other type are copied byte for
            // byte.
            if (Utils.getMediaType(fileData.getFilePath()) == 1 && !Utils.isGIF(fileData.getFilePath())) {
                try {
                    success = Utils.copyPhoto(srcFilePath, tempFile.getAbsolutePath(), Utils.getMaxPhotoSize(), Utils.getMaxPhotoWidth(), 85);
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                    success = false;
                }
                if (!success) {
                    Activity act = findActivityById(fileData.getActid().longValue());
                    if (act != null) {
                        markFileFailed(fileData, false);
                        postActivityNotification(act, false, false);
                        notifyTempFileFailed(act, false);
                    }
                    return;
                }
            } else {
                success = Utils.copyFile(new File(srcFilePath), tempFile);
                if (!success) {
                    Activity act = findActivityById(fileData.getActid().longValue());
                    if (act != null) {
                        markFileFailed(fileData, false);
                        postActivityNotification(act, false, false);
                        notifyTempFileFailed(act, false);
                    }
                    return;
                }
            }

            // An empty copy also counts as a failure, and this check guarantees a positive divisor
            // for the scale below.
            if (tempFile == null || tempFile.length() <= 0) {
                Activity act = findActivityById(fileData.getActid().longValue());
                if (act != null) {
                    markFileFailed(fileData, false);
                    postActivityNotification(act, false, false);
                    notifyTempFileFailed(act, true);
                }
                return;
            }

            // Ratio of source size to copy size. Example: a 4,000,000-byte source recompressed to
            // 1,000,000 bytes gives 4.0, and a plain copy gives 1.0. The value goes to the
            // uploader along with the file.
            float scale = 0;
            if (srcFile != null) {
                scale = (float) (srcFile.length()) / (float) (tempFile.length());
            }
            // From here the file path points at the temp copy. srcFilePath, set in
            // nextPendingFile, still holds the source path, which onFileUploadDone uses for the
            // video cleanup and the file-id update.
            fileData.setFilePath(tempFile.getAbsolutePath());
            // uid is the activity's BID, or 0 when the activity is gone or has none. actid falls
            // back to 0 only when the data carries no id.
            if (fileData.getActid() != null) {
                actid = fileData.getActid();
                Activity act = findActivityById(fileData.getActid().longValue());
                if (act != null && act.getBID() != null) {
                    uid = act.getBID();
                }
            } else {
                actid = 0;
            }
            // This instance is passed as the listener, so results come back through the
            // onFileUploadDone and onProgress methods below.
            fileUploader.addFile(context, fileData, this, scale, uid, actid, 0);
        } else {
            // An empty path is handled like a source that does not exist. Here the activity is
            // deleted before the user is told, the reverse of the order used above.
            Activity act = findActivityById(fileData.getActid().longValue());
            if (act != null) {
                markFileFailed(fileData, false);
                postActivityNotification(act, false, false);
                BTEngine.singleton().getActivityMgr().deleteActivity(act, 0, 0);
                notifyFileNotExist(act);
            }
        }
    }

    /**
     * Walks the queue in order and posts status changes as it goes. It returns the first WAITING
     * item as LocalFileData with status and retries reset and the source path saved, or null when
     * nothing waits. Because of the lock, only one caller can claim a given item.
     */
    private LocalFileData nextPendingFile() {
        synchronized (lock) {
            for (Activity activity : activities) {
                if (activity == null) continue;
                List<ActivityItem> itemList = activity.getItemList();
                if (itemList != null) {
                    // A WAITING activity whose items are all done, for example one whose item list
                    // is empty, moves to CREATING here, which makes it eligible for
                    // nextReadyActivity.
                    if (activity.getLocal() == LocalObjectStatus.WAITING && allItemsDone(activity)) {
                        activity.setLocal(LocalObjectStatus.CREATING);
                        ActivityDao.Instance().update(activity);
                        postActivityNotification(activity, false, true);
                    }
                    // An EDIT activity has its status posted on every scan. A failure notice still
                    // appears only for FAILED, so this just refreshes listeners.
                    if (activity.getLocal() == LocalObjectStatus.EDIT) {
                        postActivityNotification(activity, false, true);
                    }
                    Config config = BTEngine.singleton().getConfig();
                    // With Wi-Fi-only uploads configured and no Wi-Fi available, files are not
                    // picked, but the status steps above still run for every activity.
                    if (config.isUploadInWifi() && !Utils.networkIsAvailable(context, ConnectivityManager.TYPE_WIFI))
                        continue;
                    for (ActivityItem item : itemList) {
                        if (item == null) continue;
                        Integer local = item.getLocal();
                        // The first WAITING item is claimed by switching it to CREATING while lock
                        // is held, so later scans and uploadPendingFiles move on to the next one.
                        if (local != null && local == LocalObjectStatus.WAITING) {
                            item.setLocal(LocalObjectStatus.CREATING);
                            if (activity.getLocal() == LocalObjectStatus.WAITING) {
                                activity.setLocal(LocalObjectStatus.CREATING);
                                ActivityDao.Instance().update(activity);
                                postActivityNotification(activity, false, true);
                            }
                            ActivityItem ai = null;
                            ai = item;

                            Gson gson = GsonUtil.createGson();
                            // The item data is JSON for LocalFileData. actid and itemIndex are
                            // added so the callbacks can find this item again through
                            // findActivityById and getItem.
                            LocalFileData lfd = gson.fromJson(ai.getData(), LocalFileData.class);
                            lfd.setActid(activity.getActid());
                            lfd.setItemIndex(itemList.indexOf(item));
                            lfd.setStatus(0);
                            lfd.setUploadRetries(0);
                            lfd.setSrcFilePath(lfd.getFilePath());
                            return lfd;
                        }
                    }
                } else {
                    // With no item list, only the status steps run. A WAITING activity becomes
                    // CREATING, and allItemsDone then treats it as complete.
                    if (activity.getLocal() == LocalObjectStatus.WAITING) {
                        activity.setLocal(LocalObjectStatus.CREATING);
                        ActivityDao.Instance().update(activity);
                        postActivityNotification(activity, false, true);
                    }
                    if (activity.getLocal() == LocalObjectStatus.EDIT) {
                        postActivityNotification(activity, false, true);
                    }
                }
            }
            return null;
        }
    }

    /**
     * True while any item is CREATING, meaning its upload has not reported yet. The failure paths
     * use this to hold back the final status until the last in-flight file answers.
     */
    private boolean hasUploadingItem(Activity activity) {
        List<ActivityItem> itemList = activity.getItemList();
        if (itemList != null) {
            for (ActivityItem item : itemList) {
                if (item == null) continue;
                if (item.getLocal() != null && item.getLocal() == LocalObjectStatus.CREATING) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasFailedItem(Activity activity) {
        List<ActivityItem> itemList = activity.getItemList();
        if (itemList != null) {
            for (ActivityItem item : itemList) {
                if (item != null && item.getLocal() != null && item.getLocal() == LocalObjectStatus.FAILED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null items and items with a null status count as done, and a null or empty list is done.
     * Example: statuses [0, null] give true, and [0, 1] give false.
     */
    private boolean allItemsDone(Activity activity) {
        List<ActivityItem> itemList = activity.getItemList();
        if (itemList != null) {
            for (ActivityItem item : itemList) {
                if (item == null) continue;
                if (item.getLocal() != null && item.getLocal() != LocalObjectStatus.DONE) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the first CREATING or EDIT activity whose items are all done. WAITING activities are
     * promoted earlier in nextPendingFile, and a FAILED activity is never returned.
     */
    private Activity nextReadyActivity() {
        synchronized (lock) {
            for (Activity activity : activities) {
                if (activity == null) continue;
                if (activity.getLocal() == LocalObjectStatus.CREATING || activity.getLocal() == LocalObjectStatus.EDIT) {
                    if (allItemsDone(activity)) {
                        return activity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each submit call removes its activity from the queue before posting, so the next
     * nextReadyActivity call finds another one, and the loop ends once none is ready.
     */
    private void submitActivities() {
        Activity act = nextReadyActivity();
        while (act != null) {
            if (act.getLocal() != null && act.getLocal() == LocalObjectStatus.EDIT) {
                updateRemoteActivity(act);
            } else {
                createRemoteActivity(act);
            }
            act = nextReadyActivity();
        }
    }

    /**
     * Removes the activity from the queue first, so any later file callback for it finds nothing
     * and only deletes its temp copy. It then posts the whole local activity to /acti/new with the
     * listener below.
     */
    private void createRemoteActivity(final Activity localActivity) {
        synchronized (lock) {
            activities.remove(localActivity);
        }
        CloudCommand.OnResponseListener responseListener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestType, int responseCode, Object data) {
                // Database side of a success: the server copy is stored as DONE_LAST_RUN, the
                // local row is deleted, cloud-file rows move to the server id, and the baby's
                // media refresh time is reset. A failure stores the local activity as FAILED.
                synchronized (lock) {
                    if (responseCode == 0) {
                        BTEngine.singleton().getConfig().setActivityTextHistory("");
                        NewActivityRes res = (NewActivityRes) data;
                        if (res != null && res.getActi() != null) {
                            res.getActi().setLocal(LocalObjectStatus.DONE_LAST_RUN);
                            ActivityDao.Instance().insert(res.getActi());
                            ActivityDao.Instance().deleteAt(localActivity);
                            if (localActivity.getActid() != null && res.getActi().getActid() != null) {
                                // Re-keys the cloud-file rows from the local id to the server id,
                                // so the file ids written by onFileUploadDone stay attached to the
                                // activity.
                                CloudFileDao.Instance().updateActId(localActivity.getActid(), res.getActi().getActid());
                            }
                            long uid = 0;
                            if (res.getActi().getBID() != null) {
                                uid = res.getActi().getBID();
                            }

                            RefreshTimeDao.Instance().replaceMediaStatisRefreshTime(uid, 0);
                            BabyData babyData = BabyDao.Instance().queryBaby(uid);
                            if (babyData != null) {
                                // Example: a stored count of 12 becomes 13, and a null count
                                // counts as 0 and becomes 1. afterResponse raises the cached
                                // baby's count the same way.
                                int value = 0;
                                if (babyData.getActiNum() != null) {
                                    value = babyData.getActiNum();
                                }
                                value++;
                                babyData.setActiNum(value);
                                BabyDao.Instance().update(babyData);
                            }
                        }
                    } else {
                        if (localActivity != null) {
                            localActivity.setLocal(LocalObjectStatus.FAILED);
                            ActivityDao.Instance().update(localActivity);
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestType, int responseCode, Object data, android.os.Bundle extra) {
                synchronized (lock) {
                    // In-memory side: ActivityMgr and the baby cache are updated, comments and
                    // quick likes made against the local id move to the server id, and extra is
                    // filled for listeners. A failure marks the activity FAILED and posts it with
                    // a notice.
                    ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
                    Activity activity = null;
                    if (responseCode == 0) {
                        NewActivityRes res = (NewActivityRes) data;
                        if (res != null) {
                            activity = res.getActi();
                        }
                        // Year and month are passed as 0, 0 here, while updateRemoteActivity
                        // passes the year and month of the activity time.
                        actMgr.updateActivity(localActivity, activity, 0, 0);
                        long uid = 0;
                        if (activity != null && activity.getBID() != null) {
                            uid = activity.getBID();
                        }
                        BabyData babyData = BTEngine.singleton().getBabyMgr().getBabyFromCache(uid);
                        if (babyData != null) {
                            int value = 0;
                            if (babyData.getActiNum() != null) {
                                value = babyData.getActiNum();
                            }
                            value++;
                            babyData.setActiNum(value);
                            BTEngine.singleton().getBabyMgr().updateBabyInCache(babyData);
                        }
                        // The local rows are read before they are deleted, then reinserted with
                        // the server id. Deleting first would lose them.
                        List<ActiListItem.CommentEx> comments = LocalActCommentDao.Instance().queryCommentExs(localActivity.getActid());
                        if (comments != null && !comments.isEmpty()) {
                            // Move the local comments to the new activity id
                            LocalActCommentDao.Instance().deleteComment(localActivity.getActid().longValue());
                            for (int i = 0; i < comments.size(); i++) {
                                ActiListItem.CommentEx commentEx = comments.get(i);
                                if (commentEx == null) continue;
                                commentEx.setActivity(activity);
                                Comment comment = commentEx.getComment();
                                if (comment != null) {
                                    comment.setActid(activity.getActid());
                                }
                            }
                            LocalActCommentDao.Instance().insertComments(comments);
                        }
                        List<ActiListItem.QuickLikeEx> quickLikes = LocalActQuickLikeDao.Instance().queryQuickLikeExs(localActivity.getActid());
                        if (quickLikes != null && !quickLikes.isEmpty()) {
                            // Move the local quick likes to the new activity id
                            LocalActQuickLikeDao.Instance().deleteQuickLike(localActivity.getActid().longValue());
                            for (int i = 0; i < quickLikes.size(); i++) {
                                ActiListItem.QuickLikeEx quickLikeEx = quickLikes.get(i);
                                if (quickLikeEx == null) continue;
                                quickLikeEx.setActivity(activity);
                                QuickLike quickLike = quickLikeEx.getQuickLike();
                                if (quickLike != null) {
                                    quickLike.setActid(activity.getActid());
                                }
                            }
                            LocalActQuickLikeDao.Instance().insertQuickLikes(quickLikes);
                        }
                        // Started only after the comments carry the server id.
                        actMgr.startUploadLocalComment();
                    } else {
                        if (localActivity != null) {
                            // The creation failed; mark the local activity as failed.
                            localActivity.setLocal(LocalObjectStatus.FAILED);
                            // The local activity is passed as both the old and the new copy, so
                            // ActivityMgr gets it back with its FAILED status.
                            actMgr.updateActivity(localActivity, localActivity, 0, 0);
                            postActivityNotification(localActivity, false, true);
                        }
                    }
                    if (localActivity != null) {
                        // On success lactid, actid and bid are all set. On failure the activity
                        // stays null, so only lactid is put in the extra bundle.
                        extra.putLong("lactid", localActivity.getActid());
                    }
                    if (activity != null) {
                        extra.putLong("actid", activity.getActid());
                    }
                    if (activity != null) {
                        extra.putLong("bid", activity.getBID());
                    }
                }
            }

        };
        BTEngine.singleton().getCloudCommand().runPost("/acti/new", null, localActivity, NewActivityRes.class, responseListener);
    }

    /**
     * Same flow as createRemoteActivity, but it posts to /acti/update and leaves the baby's
     * activity count, the cloud-file ids and the text history alone. Its onResponse runs without
     * taking lock.
     */
    private void updateRemoteActivity(final Activity localActivity) {
        synchronized (lock) {
            activities.remove(localActivity);
        }
        CloudCommand.OnResponseListener responseListener = new CloudCommand.OnResponseListener() {

            @Override
            public void onResponse(int requestType, int responseCode, Object data) {
                NewActivityRes res = (NewActivityRes) data;
                if (responseCode == 0) {
                    if (res != null && res.getActi() != null) {
                        // Here the local row is deleted before the server copy is inserted, the
                        // reverse of the order in createRemoteActivity.
                        ActivityDao.Instance().deleteAt(localActivity);
                        res.getActi().setLocal(LocalObjectStatus.DONE_LAST_RUN);
                        ActivityDao.Instance().insert(res.getActi());
                        if (res.getActi().getBID() != null) {
                            RefreshTimeDao.Instance().replaceMediaStatisRefreshTime(res.getActi().getBID(), 0);
                        }
                    }
                } else {
                    if (localActivity != null) {
                        // The update failed; mark the local activity as failed.
                        localActivity.setLocal(LocalObjectStatus.FAILED);
                        ActivityDao.Instance().update(localActivity);
                    }
                }
            }

            @Override
            public void afterResponse(int requestType, int responseCode, Object data, android.os.Bundle extra) {
                synchronized (lock) {
                    NewActivityRes res = (NewActivityRes) data;
                    ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
                    Activity activity = null;
                    if (responseCode == 0) {
                        activity = res.getActi();
                        int year, month;
                        Calendar c = Calendar.getInstance();
                        c.setTime(activity.getActiTime());
                        year = c.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so one is added. An activity time in March
                        // gives month 3.
                        month = c.get(Calendar.MONTH) + 1;
                        actMgr.updateActivity(localActivity, activity, year, month);
                        List<ActiListItem.CommentEx> comments = LocalActCommentDao.Instance().queryCommentExs(localActivity.getActid());
                        if (comments != null && !comments.isEmpty()) {
                            // Move the local comments to the server activity id
                            LocalActCommentDao.Instance().deleteComment(localActivity.getActid().longValue());
                            for (int i = 0; i < comments.size(); i++) {
                                ActiListItem.CommentEx commentEx = comments.get(i);
                                if (commentEx == null) continue;
                                commentEx.setActivity(activity);
                                Comment comment = commentEx.getComment();
                                if (comment != null) {
                                    comment.setActid(activity.getActid());
                                }
                            }
                            LocalActCommentDao.Instance().insertComments(comments);
                        }
                        List<ActiListItem.QuickLikeEx> quickLikes = LocalActQuickLikeDao.Instance().queryQuickLikeExs(localActivity.getActid());
                        if (quickLikes != null && !quickLikes.isEmpty()) {
                            // Move the local quick likes to the server activity id
                            LocalActQuickLikeDao.Instance().deleteQuickLike(localActivity.getActid().longValue());
                            for (int i = 0; i < quickLikes.size(); i++) {
                                ActiListItem.QuickLikeEx quickLikeEx = quickLikes.get(i);
                                if (quickLikeEx == null) continue;
                                quickLikeEx.setActivity(activity);
                                QuickLike quickLike = quickLikeEx.getQuickLike();
                                if (quickLike != null) {
                                    quickLike.setActid(activity.getActid());
                                }
                            }
                            LocalActQuickLikeDao.Instance().insertQuickLikes(quickLikes);
                        }
                    } else {
                        if (localActivity != null) {
                            // The update failed; mark the local activity as failed.
                            localActivity.setLocal(LocalObjectStatus.FAILED);
                            int year, month;
                            Calendar c = Calendar.getInstance();
                            // On failure there is no server copy, so the year and month come from
                            // the local activity's time.
                            c.setTime(localActivity.getActiTime());
                            year = c.get(Calendar.YEAR);
                            month = c.get(Calendar.MONTH) + 1;
                            actMgr.updateActivity(localActivity, localActivity, year, month);
                            postActivityNotification(localActivity, false, true);
                        }
                    }
                    if (localActivity != null) {
                        extra.putLong("lactid", localActivity.getActid());
                    }
                    if (activity != null) {
                        extra.putLong("actid", activity.getActid());
                    }
                    if (activity != null) {
                        extra.putLong("bid", activity.getBID());
                    }
                }
            }

        };
        BTEngine.singleton().getCloudCommand().runPost("/acti/update", null, localActivity, NewActivityRes.class, responseListener);
    }

    /**
     * While the app is resumed the message goes out at once. Otherwise only a config flag is set.
     * The act argument is not read.
     */
    private void notifyFileNotExist(final Activity act) {
        // This method is called in order to notify the user through the UI
        // that an attempted file upload for a local activity could not be completed
        // because the requested file to be uploaded could not be found.
        handler.post(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.arg1 = 0;

                Config config = BTEngine.singleton().getConfig();
                if (Utils.isAppResume(context))
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_ACTIVITY_UPLOAD_FILE_NOT_EXIST, msg);
                else
                    config.setActHasFileNotExist(true);
            }

        });
    }

    /**
     * mediaFailed together with a resumed app selects the in-app message. Every other case shows
     * system notification 1000 with the temp-file failure text.
     */
    private void notifyTempFileFailed(final Activity act, final boolean mediaFailed) {
        // This method is called in order to notify the user through the UI
        // that an attempted file upload for a local activity could not be completed
        // because the temporary file to be uploaded could not be created.
        handler.post(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                if (Utils.isAppResume(context) && mediaFailed) {
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_ACTIVITY_UPLOAD_CREATE_TEMP_FAIL, msg);
                } else {
                    String message = context.getResources().getString(R.string.str_act_create_temp_file_fail);
                    BTEngine.singleton().getNotifyMgr().showUploadFailNotification(context, 1000, message);
                }
            }

        });
    }

    /**
     * Reads bid, id and status on the calling thread, so the posted runnable reports the values of
     * this moment even if the activity changes before it runs. The runnable updates ActivityMgr,
     * sends MSG_ACTIVITY_UPLOAD, and handles the failure notice.
     */
    public void postActivityNotification(final Activity activity, final boolean sendInviteUpdate, final boolean showNotification) {
        if (activity != null) {
            final long uid = activity.getBID();
            final long actid = activity.getActid();
            final int status = activity.getLocal();
            handler.post(new Runnable() {
                public void run() {
                    BTEngine.singleton().getActivityMgr().updateActivityStatus(uid, actid, status, 0, 0);
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    Bundle data = msg.getData();
                    data.putLong("actid", actid);
                    data.putInt("status", status);
                    if (sendInviteUpdate) {
                        data.putBoolean("update_invite_bar", true);
                    }
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_ACTIVITY_UPLOAD, msg);
                    // Example: a FAILED status with showNotification shows notification 1000
                    // naming the baby, or an empty name when the baby is unknown. If the app is
                    // resumed, CANCEL_FAIL_NOTI removes it 5000 ms later.
                    if (status == LocalObjectStatus.FAILED && showNotification) {
                        BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(uid);
                        String babyName = "";
                        if (baby != null) {
                            babyName = baby.getNickName();
                        }
                        String message = context.getResources().getString(R.string.str_act_fail_notification, babyName);
                        BTEngine.singleton().getNotifyMgr().showUploadFailNotification(context, 1000, message);
                        if (Utils.isAppResume(context) && handler != null) {
                            Message msg2 = handler.obtainMessage(CANCEL_FAIL_NOTI);
                            handler.sendMessageDelayed(msg2, 5000);
                        }
                    }
                }

            });
        }
    }

    /**
     * This takes lock, and activities must be non-null. It returns null once the activity
     * has been submitted or removed from the queue.
     */
    private Activity findActivityById(long lActId) {
        synchronized (lock) {
            for (Activity activity : activities) {
                if (activity == null || activity.getActid() == null) continue;
                if (activity.getActid().longValue() == lActId) return activity;
            }
        }

        return null;
    }

    /**
     * The index is the position recorded in nextPendingFile, so the lookup relies on the item list
     * keeping its order until the result comes back. No range check is done here.
     */
    private ActivityItem getItem(Activity activity, int index) {
        List<ActivityItem> itemList = activity.getItemList();
        return itemList.get(index);
    }

    @Override
    public void onFileUploadDone(LocalFileData data, int ret) {
    }

    @Override
    public void onFileUploadDone(LocalFileData data, FileDataRes ret) {
        // Does the item bookkeeping under lock and then schedules another cycle through the
        // handler. On success the temp copy is renamed to the path for the server file, and the
        // item takes the server file JSON and becomes DONE. On failure the item becomes FAILED and
        // the temp copy is deleted.
        Gson gson = GsonUtil.createGson();
        synchronized (lock) {
            Activity activity = findActivityById(data.getActid().longValue());
            if (activity != null) {
                ActivityItem item = getItem(activity, data.getItemIndex().intValue());
                // A response code of 6001 is logged as an event before the success check.
                if (ret != null && ret.getRc() == 6001) {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("From", "new or edit activity");
                    Flurry.logEvent("Error File Upload Fail", parameters);
                }
                if (ret != null && ret.getRc() == 0) {
                    String fileStr = gson.toJson(ret.getFileData());
                    String[] fileUrl;
                    // Media type 1 non-GIF files use the large image URL pair and everything else
                    // uses the file URL pair. Element 1 is the path the temp copy is renamed to
                    // and registered with FileCacheMgr.
                    if (Utils.getMediaType(data.getFilePath()) == 1 && !Utils.isGIF(data.getFilePath())) {
                        fileUrl = ImageUrlUtil.getLargeImageUrl(ret.getFileData());
                    } else {
                        fileUrl = ImageUrlUtil.getFileUrl(ret.getFileData());
                        if (Utils.getMediaType(data.getFilePath()) == 3) {
                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("Result", "successful");
                            Flurry.logEvent("Video Uploader End", param);
                            // For media type 3 the source file is deleted only when it lies under
                            // the capture temp path, so files picked from elsewhere are kept.
                            String videoPath = data.getSrcFilePath();
                            if (!TextUtils.isEmpty(videoPath) && videoPath.startsWith(Config.getCaptureTempPath())) {
                                File videoFile = new File(videoPath);
                                videoFile.delete();
                            }
                        }
                    }
                    if (fileUrl != null) {
                        File dstFile = new File(data.getFilePath());
                        dstFile.renameTo(new File(fileUrl[1]));

                        FileCacheMgr.Instance().addFile(fileUrl[1]);
                    }
                    long fileId = 0;
                    if (ret.getFileData() != null && ret.getFileData().getFid() != null) {
                        fileId = ret.getFileData().getFid().longValue();
                    }

                    // Type 0 items are matched in CloudFileDao by their source path and type 1
                    // items by their file name. Other types get no file-id update.
                    if (item.getType() != null) {
                        if (item.getType() == 0) {
                            CloudFileDao.Instance().updateFileId(data.getActid(), data.getSrcFilePath(), fileId);
                        } else if (item.getType() == 1) {
                            CloudFileDao.Instance().updateFileId(data.getActid(), data.getOriFilename(), fileId);
                        }
                    }
                    item.setData(fileStr);
                    item.setLocal(LocalObjectStatus.DONE);
                    ActivityDao.Instance().update(activity);
                    // A success can still finish an activity that has failed. Example: item A
                    // failed while B was uploading. When B succeeds, nothing is CREATING any more,
                    // so the activity leaves the queue and its status is posted now.
                    if ((activity.getLocal() == LocalObjectStatus.FAILED || hasFailedItem(activity)) && !hasUploadingItem(activity)) {
                        // We post the status change only when all the
                        // remaining in-flight uploads for this activity are done.
                        activities.remove(activity);
                        // The second argument is true only for an EDIT activity, which adds
                        // update_invite_bar to the message.
                        postActivityNotification(activity, activity.getLocal() != null && activity.getLocal() == LocalObjectStatus.EDIT, true);
                    }
                } else {
                    item.setLocal(LocalObjectStatus.FAILED);
                    // An activity in EDIT keeps that status when one of its items fails. Any other
                    // activity becomes FAILED and is saved.
                    if (activity.getLocal() == null || activity.getLocal() != LocalObjectStatus.EDIT) {
                        activity.setLocal(LocalObjectStatus.FAILED);
                        ActivityDao.Instance().update(activity);
                    }
                    File file = new File(data.getFilePath());
                    file.delete();

                    // We post the status change only when all the
                    // remaining in-flight uploads for this activity are done.
                    if (!hasUploadingItem(activity)) {
                        activities.remove(activity);
                        if (activity.getLocal() != null && activity.getLocal() == LocalObjectStatus.EDIT) {
                            postActivityNotification(activity, true, true);
                        } else {
                            postActivityNotification(activity, false, true);
                        }
                    }

                    if (Utils.getMediaType(data.getFilePath()) == 3) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("Result", "fail");
                        Flurry.logEvent("Video Uploader End", param);
                    }
                }
            } else {
                // The activity is no longer queued; delete the temporary copy.
                File tempFile = new File(data.getFilePath());
                tempFile.delete();
            }
        }

        // Start another upload cycle, or request a rerun if one is running.
        handler.post(new Runnable() {
            // If a cycle is running, rerunRequested makes finishUpload start one more, so the
            // queue change caused by this result is picked up either way.
            public void run() {
                if (!running) {
                    startUpload();
                } else {
                    rerunRequested = true;
                }
            }
        });
    }

    /**
     * fileData travels as msg.obj. preAct chooses the message key, and whether id is stored under
     * actid or bid.
     */
    private void postProgress(LocalFileData fileData, final long total, final long uploadedSize, final float scale, final long id, final boolean preAct) {
        handler.post(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.obj = fileData;
                String msgType;
                Bundle bundle = msg.getData();
                bundle.putLong("upload_progress_total", total);
                bundle.putLong("upload_progress_uploaded_size", uploadedSize);
                bundle.putFloat("upload_progress_scale", scale);
                if (preAct) {
                    msgType = MSG_ACTIVITY_UPLOAD_PROGRESS_PRE_ACT;
                    bundle.putLong("actid", id);
                } else {
                    msgType = MSG_ACTIVITY_UPLOAD_PROGRESS;
                    bundle.putLong("bid", id);
                }

                BTEngine.singleton().getMessageLooper().sendMessage(msgType, msg);
            }
        });
    }

    @Override
    public void onProgress(LocalFileData fileData, long total, long uploadedSize, float scale, long id) {
        // Called as the upload of fileData proceeds; the progress is
        // posted to the message looper.
        postProgress(fileData, total, uploadedSize, scale, id, false);
    }

    /**
     * Same as onProgress, but sent as MSG_ACTIVITY_UPLOAD_PROGRESS_PRE_ACT with id stored under
     * actid.
     */
    @Override
    public void onActProgress(LocalFileData fileData, long total, long uploadedSize, float scale, long id) {
        postProgress(fileData, total, uploadedSize, scale, id, true);
    }

    private void markFileFailed(LocalFileData data, boolean showNotification) {
        // Something has gone wrong in the course of attempting to upload
        // the file corresponding to the parameter data. We mark the item
        // and the activity as failed.
        synchronized (lock) {
            // Does nothing when the activity has already left the queue.
            Activity activity = findActivityById(data.getActid().longValue());
            if (activity != null) {
                ActivityItem item = getItem(activity, data.getItemIndex());
                if (item != null) {
                    item.setLocal(LocalObjectStatus.FAILED);
                    if (activity.getLocal() == null || activity.getLocal() != LocalObjectStatus.EDIT) {
                        activity.setLocal(LocalObjectStatus.FAILED);
                        ActivityDao.Instance().update(activity);
                    }
                    // we post the status change only when all the
                    // remaining in-flight uploads for this activity are done.
                    if (!hasUploadingItem(activity)) {
                        activities.remove(activity);
                        if (activity.getLocal() != null && activity.getLocal() == LocalObjectStatus.EDIT) {
                            // Callers in prepareFileUpload pass false here and post a status of
                            // their own afterwards.
                            postActivityNotification(activity, true, showNotification);
                        } else {
                            postActivityNotification(activity, false, showNotification);
                        }
                    }

                    // Media type 3 failures are logged with the same "fail" result that
                    // onFileUploadDone uses.
                    if (Utils.getMediaType(data.getFilePath()) == 3) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("Result", "fail");
                        Flurry.logEvent("Video Uploader End", param);
                    }
                }
            }
        }
    }

    /**
     * All temp copies live here. runUploadCycle creates the directory at the start of each cycle
     * and deletes it when the queue is empty at the end.
     */
    private String getTempDir() {
        return new File(Config.CACHE_DIR, "tmp_upload").getAbsolutePath();
    }

    /**
     * Status codes stored in the local field of activities and items. Server copies saved after a
     * create or update get DONE_LAST_RUN.
     */
    public static class LocalObjectStatus {
        public static final int DONE_LAST_RUN = -1;
        public static final int DONE_LAST = -2;
        public static final int DONE = 0; // The object has completed processing.
        public static final int WAITING = 1;// The object is waiting to be processed.
        public static final int CREATING = 2;// The object's still being processed.
        public static final int FAILED = 3;// The object could not be processed and created remotely, for any number of reasons.
        public static final int CANCEL = 4; // The object has been marked for cancellation. Requests to create the object may still be pending or in progress.
        public static final int EDIT = 5; // The local activity has been edited. The server-side activity is modified when all media items have been processed.
        public static final int EDITING = 6; // The local activity is being edited!
    }

    /**
     * One upload cycle. onPreExecute sets running, doInBackground runs the steps off the UI
     * thread, and onPostExecute calls finishUpload on the UI thread.
     */
    class UploadTask extends AsyncTask {

        private UploadTask() {
        }

        protected Integer doInBackground(Object... args) {
            return runUploadCycle(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishUpload((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            // Clearing rerunRequested here means requests made before this cycle are covered by
            // it, and only later ones cause a rerun.
            running = true;
            rerunRequested = false;
        }

        /**
         * The order matters. Cancelled entries go first so they get no new uploads, loading comes
         * before picking files, and submission comes last so activities whose files have all
         * finished are sent in the same cycle.
         */
        protected Integer runUploadCycle(Object... args) {
            try {
                String tPathStr = getTempDir();
                File tPath = new File(tPathStr);
                // A plain file at the temp path is replaced with a directory, so createTempFile
                // has somewhere to write.
                if (tPath.exists()) {
                    if (tPath.isFile()) {
                        tPath.delete();
                        tPath.mkdirs();
                    }
                } else {
                    tPath.mkdirs();
                }

                removeCancelledActivities();
                if (stopped) return 0;

                loadLocalActivities();
                if (stopped) return 0;

                uploadPendingFiles();
                if (stopped) return 0;

                submitActivities();
                // The directory is deleted only when the queue is null or empty at the end of the
                // cycle.
                synchronized (lock) {
                    if (activities == null || activities.size() <= 0) {
                        Utils.deleteFolder(tPath);
                    }
                }
            } catch (RuntimeException e) {
            }
            return 0;
        }

        /**
         * After a stop, every queued activity's uploads are cancelled and the queue is set to
         * null, so the next start reloads from the database. Otherwise a pending reload or rerun
         * request starts the next cycle at once.
         */
        protected void finishUpload(Integer result) {
            if (stopped) {
                synchronized (lock) {
                    if (activities != null) {
                        for (Activity activity : activities) {
                            cancelFileUploads(activity);
                        }
                        activities.clear();
                        activities = null;
                    }
                }
            }
            // Must be cleared before startUpload below, or that call would see a running cycle and
            // launch nothing.
            running = false;
            // needsReload can be true here only if start set it again after loadLocalActivities
            // cleared it during this cycle.
            if (!stopped && (needsReload || rerunRequested)) {
                startUpload();
            }
        }
    }
}
