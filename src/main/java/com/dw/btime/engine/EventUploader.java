/*
 * Queues locally stored event posts, uploads each post's pending item files, and then publishes
 * each post to the server once every item is uploaded. Each pass runs on an AsyncTask: it purges
 * posts flagged for deletion, loads local posts from EventPostDao when start() asked for it, and
 * copies pending files into a temp directory for FileUploaderPost until the uploader is full. It
 * then sends finished posts to "/event/post/new". All code that reads or changes the shared posts
 * queue holds lock. Upload callbacks update item status and post a Runnable to the Handler that
 * starts a new pass, or sets restartPending if a pass is running. stop() makes a running pass
 * return early and lets finishUpload empty the queue.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.event.api.EventPost;
import com.bravero.webser.event.api.EventPostItem;
import com.bravero.webser.event.api.EventTopic;
import com.bravero.webser.event.api.NewEventPostRes;
import com.bravero.webser.file.api.FileDataRes;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.EventPostDao;
import com.dw.btime.engine.dao.EventTopicDao;
import com.dw.btime.tv.Flurry;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as the listener for every file handed to fileUploader, so the upload callbacks below
 * come back here with the LocalFileData that nextPendingFile built.
 */
public class EventUploader implements FileUploaderPost.FileUploadListener {
    /**
     * Message names sent through the engine's message looper; MSG_EVENT_UPLOAD carries
     * event_topic_id, event_post_id and status in the message bundle, while the progress message
     * carries the raw LocalFileData in msg.obj.
     */
    public static final String MSG_EVENT_UPLOAD = "MSG.EVENT.UPLOAD";
    public static final String MSG_EVENT_UPLOAD_FILE_NOT_EXIST = "MSG.EVENT.UPLOAD.FILE.NOT.EXIST";
    public static final String MSG_EVENT_UPLOAD_CREATE_TEMP_FAIL = "MSG.EVENT.UPLOAD.CREATE.TEMP.FAIL";
    public static final String MSG_EVENT_UPLOAD_PROGRESS = "MSG.EVENT.UPLOAD.PROGRESS";

    /**
     * Posts currently being processed; null until the first load and again after a stopped pass is
     * cleared, guarded by lock, with newly loaded posts placed at the front.
     */
    private ArrayList<EventPost> posts;
    private FileUploaderPost fileUploader;
    private Context context;
    private Object lock = null;
    /**
     * Set by start() and cleared by loadLocalPosts after it queries the DAO; while it stays true,
     * finishUpload starts another pass so that a start() made during a pass is not lost.
     */
    private volatile boolean pendingLoad = false;
    /**
     * Read between the steps of a pass so that stop() takes effect at the next checkpoint rather
     * than interrupting work in progress.
     */
    private volatile boolean stopped = false;

    /**
     * The block-upload DB adapter is initialised with the engine's context, while the context
     * given here is kept for notifications and app-state checks.
     */
    public EventUploader(Context context) {
        this.context = context;
        BlockUploadDBAdapter.Instance(BTEngine.singleton().getContext());
        fileUploader = new FileUploaderPost();
        lock = new Object();
    }

    /**
     * When the post is still queued, it is only flagged (local 4) and the next pass removes it and
     * its uploading files, so the list is never changed behind an iteration; when it is not
     * queued, its local items' temp files are deleted right away.
     */
    public void deletePost(EventPost sourcePost) {
        EventPost post = null;
        synchronized (lock) {
            if (posts != null) {
                for (EventPost p : posts) {
                    if (p != null && p.getPid() != null && p.getPid().longValue() == sourcePost.getPid().longValue()) {
                        post = p;
                        // 标记为删除, 由上传任务清理
                        post.setLocal(4);
                        // Returning here skips the temp-file cleanup below, because
                        // processDeletedPosts will remove this post's files through the uploader
                        // instead.
                        return;
                    }
                }
            }
        }

        List<EventPostItem> itemList = sourcePost.getItemList();
        if (itemList != null && itemList.size() > 0) {
            Gson gson = GsonUtil.createGson();
            for (EventPostItem item : itemList) {
                if (item != null && EventMgr.isLocal(item)) {
                    LocalFileData data = null;
                    try {
                        // Malformed item JSON leaves data null, and that null is passed to
                        // deleteTempFile unchanged.
                        data = gson.fromJson(item.getData(), LocalFileData.class);
                    } catch(Exception e) {

                    }
                    LargeFileUploadRunnable.deleteTempFile(data);
                }
            }
        }
    }

    /**
     * If a pass is already running, startUploadTask does nothing, but pendingLoad stays true, so
     * finishUpload starts a fresh pass that performs the reload.
     */
    public void start() {
        pendingLoad = true;
        stopped = false;
        startUploadTask();
    }

    public void switchNetworkType() {
        fileUploader.switchNetworkType();
    }

    /**
     * Only raises the flag; the running pass returns at its next check, and finishUpload then
     * drops the queue and does not restart.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * taskRunning is set in onPreExecute and cleared in finishUpload; restartPending records an
     * upload callback that arrived while a pass was running, so another pass follows it.
     */
    boolean taskRunning = false;
    boolean restartPending = false;
    /**
     * At most one pass is started at a time through this method; when a pass is running, the
     * caller relies on pendingLoad or restartPending to trigger the next one.
     */
    final void startUploadTask() {
        if (!taskRunning) {
            try {
                new UploadTask().execute(0);
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public void resetFileSize(long size, int type) {
        FileUploaderPost.FileUploadRunnable.setFileSize(0, 0, size, type);
    }

    public void clearFileSize(int type) {
        FileUploaderPost.FileUploadRunnable.clearFileSize(type);
    }

    /**
     * These size methods only forward to static methods of FileUploaderPost.FileUploadRunnable and
     * keep no state in this instance.
     */
    public long getTotalFileSize(long clientPostId, int type) {
        return FileUploaderPost.FileUploadRunnable.getTotalFileSize(clientPostId, type);
    }

    public long getUploadedFileSize(long postId, int type) {
        return FileUploaderPost.FileUploadRunnable.getUploadedSize(postId, type);
    }

    public void setTotalFileSize(long clientPostId, long totalSize, long postId, int type) {
        FileUploaderPost.FileUploadRunnable.setFileSize(clientPostId, totalSize, postId, type);
    }

    /**
     * Raw AsyncTask: doInBackground runs one full upload pass off the main thread, and
     * onPostExecute hands its Integer result to finishUpload.
     */
    class UploadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return doUpload(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doUpload returns 0 on every path, so this cast always receives an Integer.
            finishUpload((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            // Clearing restartPending before the pass begins is enough, because this pass will see
            // any item status that changed before it started.
            taskRunning = true;
            restartPending = false;
        }

        /**
         * Steps run in a fixed order: ensure the temp dir, purge flagged posts, load from the DAO,
         * start file uploads, then publish ready posts; a RuntimeException anywhere ends the pass
         * and is only printed.
         */
        protected Integer doUpload(Object... params) {
            try {

                String path = getTempUploadDir();
                File dir = new File(path);
                if (dir.exists()) {
                    // A plain file sitting at the directory path is deleted so mkdirs can create
                    // the directory that temp copies are written into.
                    if (dir.isFile()) {
                        dir.delete();
                        dir.mkdirs();
                    }
                } else {
                    dir.mkdirs();
                }

                // Purging first means a post flagged by deletePost never gets its files handed to
                // the uploader or published in this pass.
                processDeletedPosts();
                if (stopped) {
                    return 0;
                }
                loadLocalPosts();
                if (stopped) {
                    return 0;
                }
                uploadPendingFiles();
                if (stopped) {
                    return 0;
                }
                uploadReadyPosts();

                // With an empty queue, no file waits for upload, so the temp directory is removed;
                // the next pass recreates it at its start.
                synchronized (lock) {
                    if (posts == null || posts.size() <= 0) {
                        //posts为空表示没有文件处于等待上传状态.
                        //顺便把临时上传文件夹删除
                        Utils.deleteFolder(dir);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * On stop, files still marked uploading are withdrawn from fileUploader and the queue is
         * set to null, so the next start() reloads everything from the DAO through the empty-queue
         * branch of loadLocalPosts.
         */
        protected void finishUpload(Integer result) {
            if (stopped) {
                // 停止时清理队列中所有帖子的待上传文件
                synchronized (lock) {
                    if (posts != null) {
                        for (EventPost post : posts) {
                            removeItemFiles(post);
                        }
                        posts.clear();
                        posts = null;
                    }
                }
            }
            taskRunning = false;
            // Example: start() during a pass leaves pendingLoad true, or an upload callback during
            // a pass sets restartPending; either way, a new pass begins as soon as this one ends,
            // unless stop() was called.
            if (!stopped && (pendingLoad || restartPending)) {
                startUploadTask();
            }
        }
    }

    /**
     * After each removal the scan starts again from the head through findDeletedPost, so the list
     * is never changed while a for-each loop is iterating over it.
     */
    private void processDeletedPosts() {
        synchronized (lock) {
            if (posts != null) {
                EventPost post = findDeletedPost();
                while (post != null) {
                    removeItemFiles(post);
                    posts.remove(post);
                    post = findDeletedPost();
                }
            }
        }

    }

    /**
     * Only items at local 2 (handed to the uploader) are withdrawn; each LocalFileData is rebuilt
     * with the same pid and item index that nextPendingFile set on it, and indexOf returns the
     * position of the first equal item.
     */
    private void removeItemFiles(EventPost post) {
        Gson gson = GsonUtil.createGson();
        List<EventPostItem> itemList = post.getItemList();
        if (itemList != null && itemList.size() > 0) {
            for (EventPostItem item : itemList) {
                if (item != null && item.getLocal() != null && item.getLocal() == 2) {
                    LocalFileData data = null;
                    try {
                        data = gson.fromJson(item.getData(), LocalFileData.class);
                    } catch (Exception e) {

                    }
                    if (data != null) {
                        data.setPid(post.getPid());
                        data.setItemIndex(itemList.indexOf(item));
                        fileUploader.removeFile(data);
                    }
                }
            }
        }
    }

    /**
     * Caller must hold lock; returns the first post whose local status is 4, or null.
     */
    private EventPost findDeletedPost() {
        if (posts != null && posts.size() > 0) {
            for (EventPost post : posts) {
                if (post != null && post.getLocal() != null && post.getLocal() == 4) {
                    return post;
                }
            }
        }
        return null;
    }

    /**
     * Runs only while pendingLoad is set. With an empty queue, the DAO list becomes the queue;
     * otherwise, unseen posts are added at the front. Posts at local 3, 6 or 2 are skipped, and
     * item statuses are reset so interrupted uploads start over.
     */
    private void loadLocalPosts() {
        synchronized (lock) {
            if (posts == null || posts.size() <= 0) {
                if (pendingLoad) {
                    posts = EventPostDao.Instance().queryLocalPostList(0);
                    if (posts != null && posts.size() > 0) {
                        // Walking backwards keeps remove(i) from shifting entries that have not
                        // been visited yet.
                        for (int i = posts.size() - 1; i >= 0; --i) {
                            EventPost post = posts.get(i);
                            if (post != null && post.getLocal() != null) {
                                if (post.getLocal() == 3 || post.getLocal() == 6 || post.getLocal() == 2) {
                                    posts.remove(i);
                                    continue;
                                }
                                List<EventPostItem> itemList = post.getItemList();
                                if (itemList != null) {
                                    for (EventPostItem item : itemList) {
                                        if (item != null) {
                                            // Items already at 0 keep their data. Any other item
                                            // with a type is reset: for example, an item of type 1
                                            // at local 3 becomes 1 (pending), and an item of type
                                            // 6 at local 2 becomes 0. Items with a null type keep
                                            // their status.
                                            Integer local = item.getLocal();
                                            if (local != null && local == 0) {
                                                continue;
                                            }
                                            if (item.getType() != null) {
                                                // 类型6和7的条目视为已上传, 其余条目重新等待上传
                                                if (item.getType() == 6 || item.getType() == 7) {
                                                    item.setLocal(0);
                                                } else {
                                                    item.setLocal(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    pendingLoad = false;
                }
            } else {
                if (pendingLoad) {
                    // Queue already holds posts, so the DAO result is merged instead of replacing
                    // the queue; findPostByPid re-enters lock, which is allowed because
                    // synchronized locks are reentrant.
                    ArrayList<EventPost> _post = EventPostDao.Instance().queryLocalPostList(0);
                    if (_post != null) {
                        for (int i = _post.size() - 1; i >= 0; --i) {
                            EventPost post = _post.get(i);
                            if (post != null && post.getLocal() != null) {
                                if (post.getLocal() == 3
                                        || post.getLocal() == 6
                                        || post.getLocal() == 2) {
                                    continue;
                                }
                                // 已在队列中的帖子不再重复加入
                                if (findPostByPid(post.getPid().longValue()) != null) {
                                    continue;
                                }

                                List<EventPostItem> itemList = post.getItemList();
                                if (itemList != null) {
                                    for (EventPostItem item : itemList) {
                                        if (item != null) {
                                            Integer local = item.getLocal();
                                            if (local != null && local == 0) {
                                                continue;
                                            }
                                            if (item.getType() != null) {
                                                if (item.getType() == 6 || item.getType() == 7) {
                                                    item.setLocal(0);
                                                } else {
                                                    item.setLocal(1);
                                                }
                                            }
                                        }
                                    }
                                }
                                //  新加入的帖子放在队列前面
                                posts.add(0, post);
                            }
                        }
                    }
                    pendingLoad = false;
                }
            }
        }
    }

    /**
     * Each nextPendingFile call moves one item from 1 to 2, so the loop ends when no pending item
     * is left or when fileUploader reports that it cannot take more tasks.
     */
    private void uploadPendingFiles() {
        if (fileUploader.isTaskFull())
            return;

        LocalFileData data = nextPendingFile();
        while (data != null) {
            processFileUpload(data);
            if (fileUploader.isTaskFull())
                break;

            data = nextPendingFile();
        }
    }

    /**
     * Validates the source path, writes a temp copy into the upload dir, and hands the copy to
     * fileUploader. A missing path or file marks the item failed and deletes the post through
     * EventMgr; a temp-copy failure marks it failed and keeps the post.
     */
    private void processFileUpload(LocalFileData data) {
        String path = data.getFilePath();
        if (path == null || path.equals("")) {
            EventPost post = findPostByPid(data.getPid());
            if (post != null) {
                markItemFailed(data);
                notifyPostStatus(post);

                BTEngine.singleton().getEventMgr().deleteEventPost(post);
                notifyFileNotExist(post);
            }
        } else {
            File file = new File(path);
            if (!file.exists()) {
                EventPost post = findPostByPid(data.getPid());
                if (post != null) {
                    markItemFailed(data);
                    notifyPostStatus(post);
                    notifyFileNotExist(post);

                    BTEngine.singleton().getEventMgr().deleteEventPost(post);
                }
            } else {
                String path2 = getTempUploadDir();
                String ext = Utils.getFileType(path);
                File tmpFile = null;
                File origFile = new File(path);
                try {
                    // createTempFile reserves a unique name in the temp dir; the empty file it
                    // creates is deleted just below, so the copy step writes a fresh file at that
                    // path.
                    tmpFile = File.createTempFile("tmp", ext, new File(path2));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (tmpFile == null) {
                    EventPost post = findPostByPid(data.getPid());
                    if (post != null) {
                        markItemFailed(data);
                        notifyPostStatus(post);
                        notifyTempFileFailed(post);
                    }
                } else {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    //  Different logic if this is photo type
                    if (Utils.getMediaType(data.getFilePath()) == 1 && !Utils.isGIF(data.getFilePath())) {
                        boolean compress = false;
                        try {
                            compress = Utils.copyPhoto(path, tmpFile.getAbsolutePath(), 800, 800, 85);
                        } catch (OutOfMemoryException e) {
                            e.printStackTrace();
                        }
                        if (!compress) {
                            EventPost post = findPostByPid(data.getPid());
                            if (post != null) {
                                markItemFailed(data);
                                notifyPostStatus(post);
                                notifyTempFileFailed(post);
                            }
                            return;
                        }
                    } else {
                        boolean copied = Utils.copyFile(new File(path), tmpFile);
                        if (!copied) {
                            EventPost post = findPostByPid(data.getPid());
                            if (post != null) {
                                markItemFailed(data);
                                notifyPostStatus(post);
                                notifyTempFileFailed(post);
                            }
                            return;
                        }
                    }
                    // A zero-length copy is treated like a failed copy, because there is nothing
                    // to upload.
                    if (tmpFile == null || tmpFile.length() <= 0) {
                        EventPost post = findPostByPid(data.getPid());
                        if (post != null) {
                            markItemFailed(data);
                            notifyPostStatus(post);
                            notifyTempFileFailed(post);
                        }
                    } else {
                        // Ratio is the original size over the copy size: a 4,000,000-byte photo
                        // copied to 800,000 bytes gives 5.0, and a plain file copy of equal size
                        // gives 1.0.
                        float ratio;
                        if (origFile != null) {
                            ratio = (float) ((float) origFile.length() / (float) tmpFile.length());
                        } else {
                            ratio = 0;
                        }
                        // From here on, getFilePath is the temp copy while srcFilePath, set in
                        // nextPendingFile, still holds the original; onFileUploadDone uses both.
                        data.setFilePath(tmpFile.getAbsolutePath());
                        fileUploader.addFile(context, data, this, ratio, data.getPid(), 0, 1);
                    }
                }
            }

        }
    }

    /**
     * Returns one pending file per call, in queue order. On the way, a post at 1 with no item
     * list, or with all items at 0, is promoted to 2 and saved, and posts at 5 are re-announced on
     * every scan.
     */
    private LocalFileData nextPendingFile() {
        synchronized (lock) {
            for (EventPost post : posts) {
                if (post != null) {
                    long tid = 0;
                    if (post.getTid() != null) {
                        tid = post.getTid();
                    }
                    // Posts are stored under the "latest" key for their topic; a missing tid falls
                    // back to 0, matching the other key computations in this class.
                    int key = EventMgr.createPostKey("latest", tid);
                    List<EventPostItem> itemList = post.getItemList();
                    if (itemList == null) {
                        // A post at 1 with no items needs no file uploads; promoting it to 2 makes
                        // findReadyPost accept it, since allItemsUploaded treats a null list as
                        // done.
                        if (post.getLocal() == 1) {
                            post.setLocal(2);

                            EventPostDao.Instance().updatePost(key, post);
                            notifyPostStatus(post);
                        }
                        if (post.getLocal() == 5) {
                            notifyPostStatus(post);
                        }
                        continue;
                    }
                    if (post.getLocal() == 1 && allItemsUploaded(post)) {
                        post.setLocal(2);

                        EventPostDao.Instance().updatePost(key, post);
                        notifyPostStatus(post);
                    }

                    if (post.getLocal() == 5) {
                        notifyPostStatus(post);
                    }

                    for (EventPostItem item : itemList) {
                        if (item != null) {
                            Integer local = item.getLocal();
                            if (local != null && local == 1) {
                                //  先把条目状态设为上传中
                                item.setLocal(2);
                                //  Set parent post to uploading since there is a child item in uploading
                                if (post.getLocal() == 1) {
                                    post.setLocal(2);
                                    EventPostDao.Instance().updatePost(key, post);
                                    notifyPostStatus(post);
                                }

                                // The data carries pid and item index so callbacks can find the
                                // post and item again; status and retries start at 0, and the
                                // original path is saved before processFileUpload replaces it with
                                // the temp copy.
                                Gson gson = GsonUtil.createGson();
                                LocalFileData data = gson.fromJson(item.getData(), LocalFileData.class);
                                data.setPid(post.getPid());
                                data.setItemIndex(itemList.indexOf(item));
                                data.setStatus(0);
                                data.setUploadRetries(0);
                                data.setSrcFilePath(data.getFilePath());
                                return data;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True while any item is at local 2, meaning a callback for that item is still expected.
     */
    private boolean hasUploadingItem(EventPost post) {
        List<EventPostItem> itemList = post.getItemList();
        if (itemList != null) {
            for (EventPostItem item : itemList) {
                if (item != null && item.getLocal() != null) {
                    if (item.getLocal() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Items that are null or have a null status are ignored, so [0, null, 0] counts as uploaded,
     * [0, 1] does not, and an empty or null list counts as uploaded.
     */
    private boolean allItemsUploaded(EventPost post) {
        List<EventPostItem> itemList = post.getItemList();
        if (itemList != null) {
            for (EventPostItem item : itemList) {
                if (item != null && item.getLocal() != null) {
                    //  Any status other than uploaded (0) counts as not uploaded
                    if (item.getLocal() != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the first queued post at local 2 or 5 whose items are all at 0, which is the
     * condition for publishing it.
     */
    private EventPost findReadyPost() {
        synchronized (lock) {
            for (EventPost post : posts) {
                if (post != null
                        && (post.getLocal() == 2 || post.getLocal() == 5)
                        && allItemsUploaded(post)) {
                    return post;
                }
            }
        }
        return null;
    }

    /**
     * The loop ends because uploadNewPost removes each post from the queue before sending it, so
     * findReadyPost cannot return the same post twice.
     */
    private void uploadReadyPosts() {
        EventPost post = findReadyPost();
        while (post != null) {
            uploadNewPost(post);

            post = findReadyPost();
        }
    }

    /**
     * Removing the post first means a later pass cannot publish it a second time while the request
     * is in flight; the response listener then updates either the stored data or the caches.
     */
    private void uploadNewPost(final EventPost post) {
        synchronized (lock) {
            posts.remove(post);
        }
        CloudCommand.OnResponseListener respListener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestID, int rc, Object response) {
                synchronized (lock) {
                    NewEventPostRes res = (NewEventPostRes) response;

                    // On success, the server's post is stored as uploaded (local 0) and the local
                    // copy is deleted, and the topic, found in the "all" list or else the "owned"
                    // list, is marked as joined.
                    if (rc == 0) {
                        if (res != null && res.getPost() != null) {
                            res.getPost().setLocal(0);
                            int key = EventMgr.createPostKey("latest", post.getTid());
                            EventPostDao.Instance().insertPost(key, res.getPost());
                            EventPostDao.Instance().deleteAt(post);
                        }
                        long tid = 0;
                        if (post.getTid() != null) {
                            tid = post.getTid();
                        }
                        EventTopic topic = EventTopicDao.Instance().queryTopic(tid, "all");
                        if (topic == null) {
                            topic = EventTopicDao.Instance().queryTopic(tid, "owned");
                        }
                        if (topic != null) {
                            topic.setHasJoin(true);
                            EventTopicDao.Instance().updateAllTopic(topic);
                        }

                    } else {
                        // On failure, the post is saved at local 3, which the next load skips.
                        if (post != null) {
                            post.setLocal(3);
                            int key = EventMgr.createPostKey("latest", post.getTid());
                            EventPostDao.Instance().updatePost(key, post);
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestID, int rc, Object response, Bundle rspData) {
                synchronized (lock) {
                    EventPost resultPost = null;
                    NewEventPostRes res = (NewEventPostRes) response;
                    EventMgr eventMgr = BTEngine.singleton().getEventMgr();
                    if (rc == 0) {
                        resultPost = res.getPost();
                        eventMgr.updateEventPost("latest", post, resultPost);
                        long tid = 0;
                        if (post.getTid() != null) {
                            tid = post.getTid();
                        }
                        // Cached topic state is updated here, not in the database: the topic is
                        // marked as joined and its post count is raised by one, starting from 1
                        // when the count is null.
                        EventTopic topic = eventMgr.getEventTopicFromCache(tid);
                        if (topic == null) {
                            //  缓存中没有时从跳过缓存中取
                            topic = eventMgr.getSkipEventTopic(tid);
                        }
                        if (topic != null) {
                            topic.setHasJoin(true);
                            if (topic.getPostNum() != null) {
                                topic.setPostNum(topic.getPostNum() + 1);
                            } else {
                                topic.setPostNum(1);
                            }
                            eventMgr.updateTopicInCache(topic);
                            eventMgr.updateEventTopicInSkipCache(topic);
                        }
                    } else {
                        if (post != null) {
                            post.setLocal(3);
                            eventMgr.updateEventPost("latest", post, post);
                            notifyPostStatus(post);
                        }
                    }

                    // The local pid is always put in rspData; server post and topic ids are added
                    // only when the server returned a post.
                    if (post != null) {
                        rspData.putLong("local_event_post_id", post.getPid());
                    }

                    if (resultPost != null) {
                        rspData.putLong("event_post_id", resultPost.getPid());
                        rspData.putLong("event_topic_id", resultPost.getTid());
                    }
                }
            }
        };
        CloudCommand cloudCommand = BTEngine.singleton().getCloudCommand();
        cloudCommand.runPost("/event/post/new", null, post,
                NewEventPostRes.class, respListener);
    }

    /**
     * tid, pid and status are read now, under the caller's lock, so the message reports the state
     * at call time even if the post changes before the Runnable runs on the handler thread.
     */
    private void notifyPostStatus(EventPost post) {
        if (post != null) {
            final long tid = post.getTid();
            final long pid = post.getPid();
            final int status = post.getLocal();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EventMgr eventMgr = BTEngine.singleton().getEventMgr();
                    eventMgr.updateEventPostStatus("latest", tid, pid, status);
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    Bundle bd = msg.getData();
                    bd.putLong("event_topic_id", tid);
                    bd.putLong("event_post_id", pid);
                    bd.putInt("status", status);
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_EVENT_UPLOAD, msg);
                }
            });
        }
    }

    /**
     * When the app is in the foreground a message is sent; otherwise a flag is stored in Config
     * instead.
     */
    private void notifyFileNotExist(EventPost post) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                Config config = BTEngine.singleton().getConfig();
                if (Utils.isAppResume(context)) {
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_EVENT_UPLOAD_FILE_NOT_EXIST, msg);
                } else {
                    config.setActHasFileNotExist(true);
                }
            }
        });
    }

    /**
     * When the app is in the foreground a message is sent; otherwise a system notification with a
     * string from resources is shown.
     */
    private void notifyTempFileFailed(EventPost post) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                if (Utils.isAppResume(context)) {
                    BTEngine.singleton().getMessageLooper().sendMessage(MSG_EVENT_UPLOAD_CREATE_TEMP_FAIL, msg);
                } else {
                    String info = context.getResources().getString(R.string.str_act_create_temp_file_fail);
                    BTEngine.singleton().getNotifyMgr().showUploadFailNotification(context, 1000, info);
                }
            }
        });
    }


    /**
     * Takes the lock; a null queue gives null. The first post with a matching pid wins.
     */
    private EventPost findPostByPid(long pid) {
        synchronized (lock) {
            if (posts == null) {
                return null;
            }
            for (EventPost post : posts) {
                if (post != null) {
                    if (post.getPid() != null) {
                        // The Long from getPid() is unboxed before comparing, so this is a numeric
                        // comparison, not a reference comparison.
                        if (post.getPid() == pid) {
                            return post;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * No bounds check; the index comes from indexOf in nextPendingFile, so it stays valid only
     * while the post's item list is not reordered.
     */
    private EventPostItem getItemAt(EventPost post, int index) {
        return post.getItemList().get(index);
    }

    /**
     * A no-arg Handler binds to the Looper of the thread that constructs this object, so that
     * thread must have a Looper; every notification and restart Runnable runs on it.
     */
    private Handler handler = new Handler();

    /**
     * Called when one file finishes. On rc 0 the item takes the server's file data and is saved at
     * 0, and the temp copy is moved into the file cache. Otherwise the item and post are marked 3
     * and the temp copy is deleted. Either way, another pass is scheduled.
     */
    @Override
    public void onFileUploadDone(LocalFileData data, FileDataRes fileData) {
        Gson gson = GsonUtil.createGson();
        synchronized (lock) {
            EventPost post = findPostByPid(data.getPid());
            if (post != null) {
                EventPostItem item = getItemAt(post, data.getItemIndex());
                // An rc of 6001 also logs an analytics event; since it is not 0, it then takes the
                // failure branch below.
                if (fileData != null && fileData.getRc() == 6001) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("From", "new post");
                    Flurry.logEvent("Error File Upload Fail", map);
                }
                if (fileData != null && fileData.getRc() == 0) {

                    String str = gson.toJson(fileData.getFileData());
                    String[] urls = null;

                    // URL choice follows the same photo test as the copy step in
                    // processFileUpload.
                    if (Utils.getMediaType(data.getFilePath()) == 1 && !Utils.isGIF(data.getFilePath())) {
                        urls = ImageUrlUtil.getLargeImageUrl(fileData.getFileData());
                    } else {
                        urls = ImageUrlUtil.getFileUrl(fileData.getFileData());
                        if (Utils.getMediaType(data.getFilePath()) == 3) {
                            HashMap<String, String> props = new HashMap<String, String>();
                            props.put("Result", "successful");
                            Flurry.logEvent("Video Uploader End", props);
                            // For media type 3, the original source file is deleted only when it
                            // lies under the capture temp path, so files stored elsewhere are
                            // never removed.
                            String srcFilePath = data.getSrcFilePath();
                            if (!TextUtils.isEmpty(srcFilePath) &&
                                    srcFilePath.startsWith(Config.getCaptureTempPath())) {
                                File file = new File(srcFilePath);
                                file.delete();
                            }
                        }
                    }
                    // Renaming moves the uploaded temp copy to the cache path from urls[1] and
                    // registers it with FileCacheMgr; if urls is null, the temp copy is left in
                    // the temp dir.
                    if (urls != null) {
                        File file = new File(data.getFilePath());
                        File dest = new File(urls[1]);
                        file.renameTo(dest);
                        FileCacheMgr.Instance().addFile(urls[1]);
                    }
                    item.setData(str);
                    item.setLocal(0);
                    long tid = 0;
                    if (post.getTid() != null) {
                        tid = post.getTid();
                    }
                    int key = EventMgr.createPostKey("latest", tid);
                    EventPostDao.Instance().updatePost(key, post);

                    //  还有条目未完成则不能发出事件
                    if (post.getLocal() == 3 && !hasUploadingItem(post)) {
                        posts.remove(post);

                        notifyPostStatus(post);
                    }
                } else {
                    long tid = 0;
                    if (post.getTid() != null) {
                        tid = post.getTid();
                    }
                    //  Once an item upload fails, mark the whole post as failed
                    item.setLocal(3);

                    // A post at 5 keeps its status; any other post is saved as failed.
                    if (post.getLocal() == null || post.getLocal() != 5) {
                        post.setLocal(3);
                        int key = EventMgr.createPostKey("latest", tid);
                        EventPostDao.Instance().updatePost(key, post);
                    }
                    File file = new File(data.getFilePath());
                    file.delete();

                    //  还有条目未完成则不能发出事件
                    if (!hasUploadingItem(post)) {
                        posts.remove(post);

                        if (post.getLocal() != null && post.getLocal() == 5) {
                            notifyPostStatus(post);
                        } else {
                            notifyPostStatus(post);
                        }
                    }
                }
            } else {
                //  删除临时文件
                File file = new File(data.getFilePath());
                file.delete();
            }
        }

        // Runs on the handler thread: an idle uploader starts a pass at once, and a busy one sets
        // restartPending so finishUpload starts another pass; this way, freed uploader slots and
        // finished posts are picked up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!taskRunning) {
                    startUploadTask();
                } else {
                    restartPending = true;
                }
            }
        });
    }

    /**
     * Forwards progress on the handler thread; param is stored under event_post_id and the
     * LocalFileData travels in msg.obj.
     */
    private void postUploadProgress(final LocalFileData data, final long total, final long uploadedSize, final float scale, final long param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = data;
                Bundle bd = msg.getData();
                bd.putLong("upload_progress_total", total);
                bd.putLong("upload_progress_uploaded_size", uploadedSize);
                bd.putLong("event_post_id", param);
                bd.putFloat("upload_progress_scale", scale);
                BTEngine.singleton().getMessageLooper().sendMessage(MSG_EVENT_UPLOAD_PROGRESS, msg);
            }
        });
    }

    /**
     * This overload is empty, so only the FileDataRes overload changes item or post state.
     */
    @Override
    public void onFileUploadDone(LocalFileData data, int rc) {

    }

    @Override
    public void onProgress(LocalFileData data, long total, long uploadedSize, float scale, long param) {
        postUploadProgress(data, total, uploadedSize, scale, param);
    }

    /**
     * Empty, so these progress reports are dropped.
     */
    @Override
    public void onActProgress(LocalFileData data, long total, long uploadedSize, float scale, long postItemId) {

    }

    /**
     * Same failure handling as in onFileUploadDone, but no temp file is deleted. Example: a post
     * with items [2, 2] whose first copy fails becomes [3, 2] at post status 3, and stays queued
     * until the second item's callback arrives.
     */
    private void markItemFailed(LocalFileData data) {
        synchronized (lock) {
            EventPost post = findPostByPid(data.getPid());
            if (post != null) {
                long tid = 0;
                if (post.getTid() != null) {
                    tid = post.getTid();
                }
                EventPostItem item = getItemAt(post, data.getItemIndex());
                if (item != null) {
                    //  Once an item upload fails, mark the whole post as failed
                    item.setLocal(3);

                    if (post.getLocal() == null || post.getLocal() != 5) {
                        post.setLocal(3);
                        int key = EventMgr.createPostKey("latest", tid);
                        EventPostDao.Instance().updatePost(key, post);
                    }
                    //  还有条目未完成则不能发出事件
                    if (!hasUploadingItem(post)) {
                        posts.remove(post);

                        if (post.getLocal() != null && post.getLocal() == 5) {
                            notifyPostStatus(post);
                        } else {
                            notifyPostStatus(post);
                        }
                    }
                }
            }
        }
    }

    /**
     * Temp copies live in this directory under Config.CACHE_DIR; doUpload creates it at the start
     * of each pass and deletes it when the queue ends empty.
     */
    private String getTempUploadDir() {
        File directory = new File(Config.CACHE_DIR, "tmp_event_upload");
        return directory.getAbsolutePath();
    }
}
