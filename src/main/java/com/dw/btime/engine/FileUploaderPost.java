/*
 * Uploads local files to the server on background threads and allows at most two running uploads
 * at once. addFile first calls isTaskFull, which drops one finished task if it finds one. It then
 * wraps the file in a LargeFileUploadRunnable, lists it in uploadTasks and starts it on a new
 * thread. removeFile and switchNetworkType act on the listed tasks under the same list lock. Each
 * runnable posts the file as a multipart body and adds scaled byte counts to static per-id
 * progress maps that all runnables share. Progress and the parsed result go back through
 * FileUploadListener, and the maps' totals are set beforehand with setFileSize and read back with
 * the static getters.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.bravero.webser.file.api.FileDataRes;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.TableBlockUpload;
import com.dw.btime.tv.Flurry;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.cloudcommand.upload.FileBodyEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FileUploaderPost {
    public static final int PROGRESS_TYPE_ACT = 0;//update activity progress
    public static final int PROGRESS_TYPE_EVENT = 1;//update event progress
    public static final int PROGRESS_TYPE_PRE_ACT = 2;//in case addAct pre upload progress int file process
    /**
     * Tasks started by addFile. A task stays in this list after it finishes until isTaskFull drops
     * it, and every method here that touches the list locks on the list itself.
     */
    ArrayList<FileUploadRunnable> uploadTasks = new ArrayList<FileUploadRunnable>();

    /**
     * Reports whether two or more listed tasks are still running. On reaching the first finished
     * task it removes only that one and returns false at once, so one call prunes at most one
     * entry and the iterator is never advanced after the list has changed. Example: [running,
     * finished, running] gives false and drops the middle task; [running, running] gives true.
     */
    public boolean isTaskFull() {
        synchronized (uploadTasks) {
            Iterator<FileUploadRunnable> it = uploadTasks.iterator();
            int runningTaskSize = 0;
            while (it.hasNext()) {
                FileUploadRunnable task = it.next();
                if (!task.isRunning()) {
                    uploadTasks.remove(task);
                    return false;
                }
                runningTaskSize++;
            }

            if (runningTaskSize >= 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns false without starting anything when the limit is reached, so the caller has to try
     * again later. Otherwise it returns true, which means only that the upload thread started, not
     * that the upload succeeded. id and actId key the shared progress maps, and progressType
     * selects which of those maps the progress callback updates.
     */
    public boolean addFile(Context context, LocalFileData localFile, FileUploadListener listener, float fileScale, long id, long actId, int progressType) {
        if (isTaskFull()) {
            return false;
        } else {
            FileUploadRunnable runnable = null;

            // the block uploader is always used
            boolean largeFile = true;
            localFile.getFilePath();

            String path = localFile.getSrcFilePath();
            BlockUploadDBAdapter blockUploadDB = BlockUploadDBAdapter.Instance();
            TableBlockUpload instance = TableBlockUpload.Instance();
            if (instance.haveBlocks(blockUploadDB, path)) {
                largeFile = true;
            }

            if (largeFile) {
                runnable = new LargeFileUploadRunnable(localFile, listener, id, actId, progressType);

                // fileScale is the multiplier applied to every progress increment this task
                // reports.
                runnable.setFileScale(fileScale);
            } else {
                runnable = new FileUploadRunnable(localFile, listener, id, actId, progressType);
                runnable.setFileScale(fileScale);
            }
            // An analytics event is sent only when Utils.getMediaType returns 3 for the source
            // path.
            if (Utils.getMediaType(localFile.getSrcFilePath()) == 3) {
                Flurry.logEvent("Video Uploader Start");
            }

            // The task is listed before its thread starts, so a task that finishes quickly is
            // still visible to isTaskFull and removeFile.
            synchronized (uploadTasks) {
                uploadTasks.add(runnable);
            }

            new Thread(runnable).start();

            return true;
        }
    }

    /**
     * Cancels every listed task whose LocalFileData has the same actid and item index as
     * localFile. A file whose actid is null or 0, or whose item index is null or negative, matches
     * nothing, because 0 and -1 are the fallback values here. The listener is detached first, so a
     * cancelled run makes no further callbacks. The task stays in the list until isTaskFull prunes
     * it after its run ends.
     */
    public void removeFile(LocalFileData localFile) {
        long actId = localFile.getActid() != null ? localFile.getActid() : 0;
        int itemIndex = localFile.getItemIndex() != null ? localFile.getItemIndex() : -1;
        if (actId != 0 && itemIndex >= 0) {
            synchronized (uploadTasks) {
                Iterator<FileUploadRunnable> it = uploadTasks.iterator();
                while (it.hasNext()) {
                    FileUploadRunnable task = it.next();
                    if (Long.valueOf(actId).equals(task.getLocalFileData().getActid()) && Integer.valueOf(itemIndex).equals(task.getLocalFileData().getItemIndex())) {
                        task.mListener = null;
                        // The matching task also gets its actid zeroed, is cancelled, and
                        // has its block temp file deleted.
                        task.getLocalFileData().setActid(Long.valueOf(0));
                        task.cancel();
                        if (task instanceof LargeFileUploadRunnable) {
                            LargeFileUploadRunnable.deleteTempFile(task.getLocalFileData());
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes every listed task shut down and discard its HTTP client; that task builds a fresh
     * client the next time its createHttpClient runs.
     */
    public void switchNetworkType() {
        synchronized (uploadTasks) {
            Iterator<FileUploadRunnable> it = uploadTasks.iterator();
            while (it.hasNext()) {
                FileUploadRunnable task = it.next();
                task.switchNetworkType();
            }
        }
    }

    /**
     * The calls made in this file happen on the upload thread. onProgress gets the total and
     * uploaded counts for id, and onActProgress gets them for actId; the uploaded part is already
     * multiplied by fileScale. The FileDataRes variant of onFileUploadDone receives null after a
     * failure or a cancel.
     */
    public interface FileUploadListener {
        public void onFileUploadDone(LocalFileData localFile, FileDataRes res);

        public void onFileUploadDone(LocalFileData localFile, int errCode);

        public void onProgress(LocalFileData localFile, long total, long current, float fileScale, long id);

        public void onActProgress(LocalFileData localFile, long actTotal, long actCurrent, float fileScale, long actId);
    }

    /**
     * Uploads one file in a single multipart POST. The constructor calls MD5Digest.getFileMD5 on
     * the caller's thread. mRunning starts true and is cleared only at the end of run, and
     * isTaskFull relies on that flag.
     */
    public static class FileUploadRunnable implements Runnable {
        protected LocalFileData mLocalFile;
        protected FileUploadListener mListener;
        protected long mId;
        protected long mActId;
        protected int mProgressType;
        protected FileBodyEx mFileBody;
        protected String md5String;
        protected volatile boolean mRunning;

        /**
         * Weight applied to each appended byte count before it is added to the shared progress
         * maps.
         */
        private float fileScale;

        /**
         * Progress maps shared by every runnable. The plain pair serves PROGRESS_TYPE_ACT, the Act
         * pair serves PROGRESS_TYPE_PRE_ACT and also collects per-actId progress during ACT
         * uploads, and the Event pair serves PROGRESS_TYPE_EVENT. The static synchronized methods
         * and the progress callback all lock FileUploadRunnable.class, so they share one monitor.
         */
        public static HashMap<Long, Long> mTotalFileSize = new HashMap<Long, Long>();
        public static HashMap<Long, Long> mUploadedSize = new HashMap<Long, Long>();
        public static HashMap<Long, Long> mActTotalFileSize = new HashMap<Long, Long>();
        public static HashMap<Long, Long> mActUploadedSize = new HashMap<Long, Long>();
        public static HashMap<Long, Long> mEventTotalFileSize = new HashMap<Long, Long>();
        public static HashMap<Long, Long> mEventUploadedSize = new HashMap<Long, Long>();

        /**
         * Guards httpClient between the upload thread and switchNetworkType called from another
         * thread.
         */
        private Object lock = new Object();
        private HttpClient httpClient;
        /**
         * Once set, it stays set; run then reports null even if the server answered.
         */
        private volatile boolean canceled = false;

        public FileUploadRunnable(LocalFileData localFile, FileUploadListener listener, long id, long actId, int progressType) {
            mListener = listener;
            mLocalFile = localFile;
            mFileBody = null;

            md5String = MD5Digest.getFileMD5(localFile.getFilePath());
            mRunning = true;

            mId = id;
            mActId = actId;
            mProgressType = progressType;
        }

        /**
         * Returns the stored total for id in the maps chosen by progressType. It returns 0 when
         * the id is absent, when the map is null, or when the type is none of the three constants.
         */
        public static synchronized long getTotalFileSize(long id, int progressType) {
            if (progressType == PROGRESS_TYPE_EVENT) {
                if (mEventTotalFileSize != null && mEventTotalFileSize.containsKey(id)) {
                    return mEventTotalFileSize.get(id);
                }
            } else if (progressType == PROGRESS_TYPE_ACT) {
                if (mTotalFileSize != null && mTotalFileSize.containsKey(id)) {
                    return mTotalFileSize.get(id);
                }
            } else if (progressType == PROGRESS_TYPE_PRE_ACT) {
                if (mActTotalFileSize != null && mActTotalFileSize.containsKey(id)) {
                    return mActTotalFileSize.get(id);
                }
            }
            return 0;
        }

        /**
         * Overwrites both the total and the uploaded count for id in the pair chosen by
         * progressType, recreating any map that has been set to null. An unknown type changes
         * nothing. Passing uploadSize 0 before an upload restarts that id's progress, because the
         * progress callback only adds to the stored value.
         */
        public static synchronized void setFileSize(long totalFileSize, long uploadSize, long id, int progressType) {
            if (progressType == PROGRESS_TYPE_EVENT) {
                if (mEventTotalFileSize == null) {
                    mEventTotalFileSize = new HashMap<Long, Long>();
                }
                if (mEventTotalFileSize.containsKey(id)) {
                    mEventTotalFileSize.remove(id);
                }
                mEventTotalFileSize.put(id, totalFileSize);
                if (mEventUploadedSize == null) {
                    mEventUploadedSize = new HashMap<Long, Long>();
                }
                if (mEventUploadedSize.containsKey(id)) {
                    mEventUploadedSize.remove(id);
                }
                mEventUploadedSize.put(id, uploadSize);
            } else if (progressType == PROGRESS_TYPE_ACT) {
                if (mTotalFileSize == null) {
                    mTotalFileSize = new HashMap<Long, Long>();
                }
                if (mTotalFileSize.containsKey(id)) {
                    mTotalFileSize.remove(id);
                }
                mTotalFileSize.put(id, totalFileSize);
                if (mUploadedSize == null) {
                    mUploadedSize = new HashMap<Long, Long>();
                }
                if (mUploadedSize.containsKey(id)) {
                    mUploadedSize.remove(id);
                }
                mUploadedSize.put(id, uploadSize);
            } else if (progressType == PROGRESS_TYPE_PRE_ACT) {
                if (mActTotalFileSize == null) {
                    mActTotalFileSize = new HashMap<Long, Long>();
                }
                if (mActTotalFileSize.containsKey(id)) {
                    mActTotalFileSize.remove(id);
                }
                mActTotalFileSize.put(id, totalFileSize);
                if (mActUploadedSize == null) {
                    mActUploadedSize = new HashMap<Long, Long>();
                }
                if (mActUploadedSize.containsKey(id)) {
                    mActUploadedSize.remove(id);
                }
                mActUploadedSize.put(id, uploadSize);
            }
        }

        /**
         * Empties both maps of one progress type for all ids; the other types are left untouched.
         */
        public static synchronized void clearFileSize(int progressType) {
            if (progressType == PROGRESS_TYPE_EVENT) {
                if (mEventTotalFileSize != null) {
                    mEventTotalFileSize.clear();
                }
                if (mEventUploadedSize != null) {
                    mEventUploadedSize.clear();
                }
            } else if (progressType == PROGRESS_TYPE_ACT) {
                if (mTotalFileSize != null) {
                    mTotalFileSize.clear();
                }
                if (mUploadedSize != null) {
                    mUploadedSize.clear();
                }
            } else if (progressType == PROGRESS_TYPE_PRE_ACT) {
                if (mActTotalFileSize != null) {
                    mActTotalFileSize.clear();
                }
                if (mActUploadedSize != null) {
                    mActUploadedSize.clear();
                }
            }
        }

        /**
         * Same lookup as getTotalFileSize but reads the uploaded count, returning 0 when nothing
         * is stored.
         */
        public static synchronized long getUploadedSize(long id, int progressType) {
            if (progressType == PROGRESS_TYPE_EVENT) {
                if (mEventUploadedSize != null && mEventUploadedSize.containsKey(id)) {
                    return mEventUploadedSize.get(id);
                }
            } else if (progressType == PROGRESS_TYPE_ACT) {
                if (mUploadedSize != null && mUploadedSize.containsKey(id)) {
                    return mUploadedSize.get(id);
                }
            } else if (progressType == PROGRESS_TYPE_PRE_ACT) {
                if (mActUploadedSize != null && mActUploadedSize.containsKey(id)) {
                    return mActUploadedSize.get(id);
                }
            }
            return 0;
        }

        public void setFileScale(float scale) {
            fileScale = scale;
        }

        public LocalFileData getLocalFileData() {
            return mLocalFile;
        }

        /**
         * Sets the flag and forwards the cancel to the current FileBodyEx. Before run has created
         * that body only the flag is set, so the request is still sent, but its result is reported
         * as null.
         */
        public void cancel() {
            this.canceled = true;
            if (mFileBody != null) {
                mFileBody.cancel();
            }
        }

        public boolean isCanceled() {
            return canceled;
        }

        public boolean isRunning() {
            return mRunning;
        }

        /**
         * 30 s to connect, 90 s of read inactivity, and an 8 KiB socket buffer.
         */
        private HttpParams createHttpParams() {
            final HttpParams params = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 90 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            return params;
        }

        /**
         * Builds the client under lock, and only when none exists, so a client discarded by
         * switchNetworkType is replaced here. Only the http scheme on port 80 is registered, and
         * requests from this client carry a Connection: close header through DEFAULT_HEADERS.
         */
        protected void createHttpClient() {
            synchronized (lock) {
                if (httpClient == null) {
                    final HttpParams params = createHttpParams();

                    final SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http",
                            PlainSocketFactory.getSocketFactory(), 80));
                    ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                            registry);

                    DefaultHttpClient hc = new DefaultHttpClient(cm, params);
                    ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
                    headers.add(new BasicHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE));
                    hc.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, headers);
                    httpClient = hc;
                }
            }
        }

        protected HttpClient getHttpClient() {
            return httpClient;
        }

        /**
         * Shutting down the manager releases its connections. Setting the field to null makes the
         * next createHttpClient build a new client.
         */
        public void switchNetworkType() {
            synchronized (lock) {
                if (httpClient != null) {
                    ClientConnectionManager cm = httpClient.getConnectionManager();
                    cm.shutdown();
                    httpClient = null;
                }
            }
        }

        /**
         * Sends the file's duration, farm and MD5, when present, as URL parameters, streams the
         * file through FileBodyEx, parses the JSON reply into FileDataRes and passes it to the
         * listener. Any exception, and also NoClassDefFoundError, is printed and leaves res null,
         * so failures and cancels both reach onFileUploadDone as null. mRunning is cleared after
         * the callback, and also when mLocalFile is null.
         */
        @Override
        public void run() {
            FileDataRes res = null;
            if (mLocalFile != null) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("type", "file");
                    if (mLocalFile.getDuration() != null) {
                        params.put("duration", mLocalFile.getDuration().toString());
                    }
                    if (mLocalFile.getFarm() != null) {
                        params.put("farm", mLocalFile.getFarm());
                    }
                    if (!TextUtils.isEmpty(md5String)) {
                        params.put("md5", md5String);
                    }
                    // CloudCommand.getAPIUrl combines the /file/upload path with these parameters
                    // to form the request URL.
                    String url = CloudCommand.getAPIUrl("/file/upload", params);
                    HttpPost postRequest = new HttpPost(url);
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    File f = new File(mLocalFile.getFilePath());
                    mFileBody = new FileBodyEx(f);
                    // Each chunk adds appendSize * fileScale, truncated to long, to the stored
                    // uploaded count for mId. Example: with fileScale 0.5 and a 1000-byte chunk,
                    // an id at 2000 moves to 2500. ACT also adds the same amount under mActId in
                    // the Act maps. EVENT sends zeros to onActProgress, and PRE_ACT updates no map
                    // and reports zeros to both callbacks.
                    mFileBody.setProgressListener(new FileBodyEx.ProgressListener() {
                        @Override
                        public void onProgress(long appendSize, long totalSize) {
                            long uploaded = 0;
                            long total = 0;
                            long actUploaded = 0;
                            long actTotal = 0;
                            // Same monitor as the static synchronized size methods, so reads and
                            // updates here cannot interleave with setFileSize or clearFileSize.
                            synchronized (FileUploadRunnable.class) {
                            if (mProgressType == PROGRESS_TYPE_EVENT) {
                                if (mEventUploadedSize == null) {
                                    mEventUploadedSize = new HashMap<Long, Long>();
                                }
                                if (mEventTotalFileSize == null) {
                                    mEventTotalFileSize = new HashMap<Long, Long>();
                                }
                                if (mEventUploadedSize.containsKey(mId)) {
                                    uploaded = mEventUploadedSize.get(mId);
                                }
                                uploaded = (long) (uploaded + appendSize * fileScale);
                                mEventUploadedSize.put(mId, uploaded);
                                if (mEventTotalFileSize.containsKey(mId)) {
                                    total = mEventTotalFileSize.get(mId);
                                }
                            } else if (mProgressType == PROGRESS_TYPE_ACT) {
                                if (mUploadedSize == null) {
                                    mUploadedSize = new HashMap<Long, Long>();
                                }
                                if (mTotalFileSize == null) {
                                    mTotalFileSize = new HashMap<Long, Long>();
                                }
                                if (mUploadedSize.containsKey(mId)) {
                                    uploaded = mUploadedSize.get(mId);
                                }
                                uploaded = (long) (uploaded + appendSize * fileScale);
                                mUploadedSize.put(mId, uploaded);
                                if (mTotalFileSize.containsKey(mId)) {
                                    total = mTotalFileSize.get(mId);
                                }

                                if (mActUploadedSize == null) {
                                    mActUploadedSize = new HashMap<Long, Long>();
                                }
                                if (mActTotalFileSize == null) {
                                    mActTotalFileSize = new HashMap<Long, Long>();
                                }
                                if (mActUploadedSize.containsKey(mActId)) {
                                    actUploaded = mActUploadedSize.get(mActId);
                                }
                                actUploaded = (long) (actUploaded + appendSize * fileScale);
                                mActUploadedSize.put(mActId, actUploaded);
                                if (mActTotalFileSize.containsKey(mActId)) {
                                    actTotal = mActTotalFileSize.get(mActId);
                                }
                            }
                            }
                            // The listener is called outside the class lock, with values read
                            // while the lock was held.
                            if (mListener != null) {
                                mListener.onProgress(mLocalFile, total, uploaded, fileScale, mId);
                                mListener.onActProgress(mLocalFile, actTotal, actUploaded, fileScale, mActId);
                            }
                        }
                    });
                    reqEntity.addPart("file", mFileBody);
                    postRequest.setEntity(reqEntity);
                    postRequest.setHeader("Accept", "application/json");

                    BasicResponseHandler response = new BasicResponseHandler();
                    createHttpClient();
                    HttpClient client ;
                    // Reads the field under the same lock that switchNetworkType uses to replace
                    // it.
                    synchronized (lock) {
                        client = httpClient;
                    }
                    // BasicResponseHandler returns the body as a string and throws
                    // HttpResponseException for status codes of 300 and above; that exception is
                    // caught below and leaves res null.
                    String json = client.execute(postRequest, response);
                    res = GsonUtil.createGson().fromJson(json, FileDataRes.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
                if (mListener != null) {
                    // A cancelled task reports null even when the server returned a result.
                    mListener.onFileUploadDone(mLocalFile, canceled ? null : res);
                }
                mRunning = false;
            } else {
                mRunning = false;
            }
        }
    }
}
