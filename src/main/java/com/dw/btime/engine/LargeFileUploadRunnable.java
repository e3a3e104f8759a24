/*
 * Uploads a large local file to the server in resumable blocks. On a first run it asks the start
 * endpoint for a file id and secret, copies the file into block files under a per-id cache folder
 * and stores them in the block table. Later runs reuse those stored blocks. Each pending block is
 * posted with up to three attempts and its new state is saved on success. When every block is
 * uploaded, the end endpoint is called and its response goes to the listener. Cancellation, a lost
 * block file or a failed block copy tells the server to cancel and drops the local blocks.
 */
package com.dw.btime.engine;

import android.text.TextUtils;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.TableBlockUpload;
import com.dw.btime.engine.dao.TableBlockUpload.FileBlock;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.cloudcommand.upload.FileBodyEx;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * A block is in state 0 (still to upload), 1 (uploaded) or 2 (failed in this run). run() turns
 * state 2 back into 0 when it resumes stored blocks.
 */
public class LargeFileUploadRunnable extends FileUploaderPost.FileUploadRunnable {

    /**
     * 131072 bytes. After at least one full block, a remainder of up to 1000 bytes is folded into
     * the last block instead of becoming its own block; see splitFile.
     */
    static int BLOCK_SIZE = 128 * 1024;
    /**
     * The number of attempts per block when rc is below 1000 and the block file still exists. An
     * rc of 1000 or more stops after the first attempt.
     */
    static int MAX_RETRY = 3;

    /**
     * secret and fileId come from the start endpoint or, on resume, from the stored blocks. Both
     * are sent with every block request and end request.
     */
    private String secret;  //fid + secret
    private long fileId;

    private long totalSize = 0; //文件总长度
    private long uploadedSize = 0;  //已上传的，包含已存在的数据块

    /**
     * Each progress callback multiplies its byte count by this factor before adding it to the
     * running total. It is set through setFileScale.
     */
    private float fileScale2;

    @Override
    public void setFileScale(float scale) {
        fileScale2 = scale;
    }

    public LargeFileUploadRunnable(LocalFileData localfile, FileUploaderPost.FileUploadListener fileListener,
                                   long msgId, long id, int type) {
        super(localfile, fileListener, msgId, id, type);
    }

    /**
     * Removes the block folder and the table rows stored under this source path. The folder id is
     * taken from the first stored block. Nothing happens when localfile is null or no blocks are
     * stored.
     */
    public static void deleteTempFile(LocalFileData localfile) {
        if (localfile != null) {
            String path = localfile.getSrcFilePath();
            TableBlockUpload table = TableBlockUpload.Instance();
            BlockUploadDBAdapter adapter = BlockUploadDBAdapter.Instance();
            ArrayList<TableBlockUpload.FileBlock> blockList = table.getFileBlocks(adapter, path);
            if (blockList.size() > 0) {
                long fileId = blockList.get(0).fileId;

                Utils.deleteFolder(new File(getBlockDir(fileId)));
                table.delete(adapter, path);
            }
        }
    }

    /**
     * For example, fileId 42 gives the absolute path of CACHE_DIR/block_upload/42.
     */
    private static String getBlockDir(long fileId) {
        File dir = new File(Config.CACHE_DIR, "block_upload");
        dir = new File(dir, Long.toString(fileId));
        return dir.getAbsolutePath();
    }

    /**
     * Calls the start endpoint, whose FileDataRes carries the fid and secret used by every later
     * call. duration and farm are sent only when they are set. Any exception, including a status
     * of 300 or above from BasicResponseHandler, gives null.
     */
    private FileDataRes createHttpParams() {
        FileDataRes list = null;
        try {
            HttpPost request = null;
            createHttpClient();
            HashMap<String, Object> params = new HashMap<>();
            params.put("type", "file");
            if (mLocalFile.getDuration() != null) {
                params.put("duration", mLocalFile.getDuration().toString());
            }
            if (mLocalFile.getFarm() != null) {
                params.put("farm", mLocalFile.getFarm());
            }
            String url = CloudCommand.getAPIUrl("/file/block/upload/start", params);
            request = new HttpPost(url);
            request.setHeader("Accept", "application/json");
            ResponseHandler<String> rh = new BasicResponseHandler();
            String resp = getHttpClient().execute(request, rh);
            Gson gson = GsonUtil.createGson();
            list = gson.fromJson(resp, FileDataRes.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Closes the server-side upload: cancel true discards it and false completes it. count is the
     * number of blocks and ext is the file type. md5 is added only when md5String is non-empty.
     * Returns null on any exception.
     */
    private FileDataRes endUpload(boolean cancel, int count, String ext) {
        FileDataRes list = null;
        try {
            HttpPost request = null;
            createHttpClient();
            HashMap<String, Object> params = new HashMap<>();
            params.put("fid", fileId);
            params.put("secret", secret);
            params.put("cancel", cancel);
            params.put("count", count);
            params.put("ext", ext);
            if (!TextUtils.isEmpty(md5String))
                params.put("md5", md5String);
            String url = CloudCommand.getAPIUrl("/file/block/upload/end", params);
            request = new HttpPost(url);
            request.setHeader("Accept", "application/json");
            ResponseHandler<String> rh = new BasicResponseHandler();
            String resp = getHttpClient().execute(request, rh);
            Gson gson = GsonUtil.createGson();
            list = gson.fromJson(resp, FileDataRes.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Copies size bytes, starting at byte start of file, into outFile using 1 KiB reads. If the
     * source ends first, fewer bytes are written. Returns false on any exception, after trying to
     * close both streams.
     */
    private static boolean copyChunk(File file, File outFile, long totals, long start, int size) {
        boolean result = true;
        RandomAccessFile accessFile = null;
        FileOutputStream fos = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            fos = new FileOutputStream(outFile);

            long seekSize = start;
            accessFile.seek(seekSize);
            int copysize = size;

            byte[] data = new byte[1024];
            int len = 0;
            int readSize = 0;
            while ((len = accessFile.read(data)) > 0) {
                // Because the test is strict less-than, a read that reaches size exactly goes to
                // the else branch. That branch writes subLen = size - readSize bytes and stops.
                // For example, with size 131572 and 131072 bytes already copied, it writes 500
                // bytes of the next read.
                if ((readSize + len) < copysize) {
                    readSize += len;
                    fos.write(data, 0, len);
                } else {
                    int subLen = copysize - readSize;
                    fos.write(data, 0, subLen);
                    readSize += subLen;
                    break;
                }
            }
            fos.close();
            accessFile.close();
        } catch (Exception e) {
            result = false;
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }

        return result;
    }

    /**
     * Gets a fid and secret from the start endpoint, then cuts the file at filePath into blocks
     * tagged with srcFilePath. The list is not stored in the table here. Returns null when the
     * file is missing, the start call fails or lacks a fid or secret, a block copy fails, or the
     * file is empty.
     */
    private ArrayList<FileBlock> splitFile(String filePath, String srcFilePath) {
        ArrayList<FileBlock> list = null;
        File file = new File(filePath);
        if (!file.exists() || !file.isFile())
            return null;
        //获取secret（和fid）
        FileDataRes res = createHttpParams();
        if (null == res) {
            return null;
        }
        FileData data = res.getFileData();
        if (null == data || null == data.getSecret() || null == data.getFid()) {
            return null;
        }
        secret = data.getSecret();
        fileId = data.getFid();
        long totals = file.length();
        // For example, 131572 bytes gives count 1 and last 500, which is not above 1000, so there
        // is one block of 131572 bytes. 131072 + 1500 bytes gives two blocks. A 300-byte file
        // gives count 0, which is raised to 1.
        long count = totals / BLOCK_SIZE;
        long last = totals % BLOCK_SIZE;
        if (last != 0) {
            if (last > 1000 || count <= 0 && last > 0) {
                count++;
            }
        }
        // A zero-length file takes the else branch: it cancels on the server and returns null
        // because list was never created.
        if (count > 0) {
            String blockDir = getBlockDir(fileId);
            File dir = new File(blockDir);
            dir.mkdirs();
            list = new ArrayList<>((int) count);
            for (int i = 0; i < count; i++) {
                File blockFile = new File(blockDir, Integer.toString(i) + ".tmp");
                long blockSize = BLOCK_SIZE;
                if (i == (count - 1)) { //最后一block不满
                    // The last block takes what is left after count - 1 full blocks, so it can be
                    // up to BLOCK_SIZE + 1000 bytes when a small remainder was folded in.
                    blockSize = totals - (count - 1) * BLOCK_SIZE;
                }
                // i is cast to long before multiplying, so offsets past the int range don't
                // overflow.
                long start = (long) i * BLOCK_SIZE;
                if (copyChunk(file, blockFile, blockSize, start, (int) blockSize)) {
                    FileBlock block = new FileBlock();
                    block.srcPath = srcFilePath;
                    block.secret = this.secret;
                    block.fileId = this.fileId;
                    block.index = i;
                    block.indexPath = blockFile.getAbsolutePath();
                    block.state = 0;
                    block.size = blockFile.length();
                    list.add(block);
                } else { //若在中途失败则直接放弃整个上传过程，所有block清掉，同时通知服务器，丢弃掉
                    Utils.deleteFolder(new File(blockDir));
                    endUpload(true, (int) count,
                            Utils.getFileType(filePath));
                    return null;
                }
            }
        } else {    //文件长度为0的情况
            //中断上传
            endUpload(true, 0, Utils.getFileType(filePath));
        }
        return list;
    }

    /**
     * Called on cancellation. The folder comes from the current fileId, while the table rows and
     * file type are keyed by path.
     */
    private void abortUpload(int count, String path) {
        //清除本地分块文件夹、通知服务器、删除数据块
        Utils.deleteFolder(new File(getBlockDir(fileId)));
        endUpload(true, count, Utils.getFileType(path));
        TableBlockUpload.Instance().delete(
                BlockUploadDBAdapter.Instance(), path);
    }

    /**
     * Posts one block file as the multipart part "file", with fid, secret and index in the query.
     * Returns the server rc, or 100 when no response was parsed (an exception or a status of 300
     * or above); run treats 100 like a network error and retries. mFileBody is cleared on both
     * paths.
     */
    private int uploadBlock(int index, final String indexPath) {
        CommonRes commonRes = null;
        try {
            HttpPost request = null;
            createHttpClient();
            HashMap<String, Object> params = new HashMap<>();
            params.put("fid", fileId);
            params.put("secret", secret);
            params.put("index", index);

            String url = CloudCommand.getAPIUrl("/file/block/upload", params);
            request = new HttpPost(url);

            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(indexPath);
            mFileBody = new FileBodyEx(file);
            mFileBody.setProgressListener(new FileBodyEx.ProgressListener() {
                @Override
                public void onProgress(long bytesWri, long totalSize) {
                    long currentSize = 0;
                    long totalFileSize = 0;
                    // Every instance locks the same class object, so these read-modify-write
                    // updates of the per-mId maps are serialized across all runnables.
                    synchronized (FileUploaderPost.FileUploadRunnable.class) {
                    // totalFileSize stays 0 when no total was registered for mId. The listener is
                    // still called, outside the lock.
                    if (mProgressType == 1) {
                        if (mEventUploadedSize == null) {
                            mEventUploadedSize = new HashMap<>();
                        }
                        if (mEventTotalFileSize == null) {
                            mEventTotalFileSize = new HashMap<>();
                        }
                        currentSize = mEventUploadedSize.containsKey(mId)
                                ? mEventUploadedSize.get(mId) : 0;
                        // Progress grows by fileScale2 × bytesWri on every callback. Totals are
                        // kept per mId in the event or normal maps, chosen by mProgressType.
                        currentSize += ((fileScale2) * bytesWri);
                        mEventUploadedSize.put(mId, currentSize);
                        if (mEventTotalFileSize.containsKey(mId)) {
                            totalFileSize = mEventTotalFileSize.get(mId);
                        }
                    } else if (mProgressType == 0) {
                        if (mUploadedSize == null) {
                            mUploadedSize = new HashMap<>();
                        }
                        if (mTotalFileSize == null) {
                            mTotalFileSize = new HashMap<>();
                        }
                        currentSize = mUploadedSize.containsKey(mId)
                                ? mUploadedSize.get(mId) : 0;
                        currentSize += ((fileScale2) * bytesWri);
                        mUploadedSize.put(mId, currentSize);
                        if (mTotalFileSize.containsKey(mId)) {
                            totalFileSize = mTotalFileSize.get(mId);
                        }
                    }
                    }
                    if (mListener != null) {
                        mListener.onProgress(mLocalFile, totalFileSize, currentSize, fileScale2, mId);
                    }
                }
            });
            entity.addPart("file", mFileBody);
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            ResponseHandler<String> rh = new BasicResponseHandler();
            String resp = getHttpClient().execute(request, rh);

            mFileBody = null;
            Gson gson = GsonUtil.createGson();
            commonRes = gson.fromJson(resp, CommonRes.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFileBody = null;
        return commonRes == null ? 100 : commonRes.getRc();
    }

    @Override
    public void run() {
        if (null == mLocalFile) {
            mRunning = false;
            return;
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        String srcFilePath = mLocalFile.getSrcFilePath();
        String path = mLocalFile.getFilePath();
        //先看数据库中有无记录
        TableBlockUpload table = TableBlockUpload.Instance();
        BlockUploadDBAdapter adapter = BlockUploadDBAdapter.Instance();
        // Stored blocks are keyed by the source path, while the bytes are read from path. A
        // non-empty result means this run is a resume.
        ArrayList<FileBlock> blockList = table.getFileBlocks(adapter, srcFilePath);
        if (blockList.size() <= 0) {    //如之前没有分块
            //对文件进行分块，获取所有分块并存入数据库
            blockList = splitFile(path, srcFilePath);
            if (null == blockList) {
                mRunning = false;
                if (mListener != null) {
                    mListener.onFileUploadDone(mLocalFile, null);
                }
                return;
            }
            table.insert(adapter, blockList);
        } else { //若之前已经切过数据块，则直接续传
            for (int i = 0; i < blockList.size(); i++) {
                FileBlock block = blockList.get(i);
                // Blocks that failed in an earlier run get another try. splitFile gave every block
                // the same fid and secret, so the last assignment gives the same values as any
                // other.
                if (block.state == 2) {
                    block.state = 0;
                }
                secret = block.secret;
                fileId = block.fileId;
            }
        }
        int size = blockList.size();
        if (isCanceled()) {
            abortUpload(size, srcFilePath);
            mRunning = false;
            return;
        }
        File file = new File(path);
        // totalSize is the length of the file at path. uploadedSize starts again from the blocks
        // already in state 1.
        totalSize = file.length();
        uploadedSize = 0;
        //统计数据库中有的已上传数据块
        for (int i = 0; i < size; i++) {
            FileBlock block = blockList.get(i);
            if (block.size <= 0) {  //在未写入时会0，此时需要修正
                File f = new File(block.indexPath);
                block.size = f.length();
            }
            if (block.state == 1)
                uploadedSize += block.size;
        }
        //开始上传尚未上传的数据块
        for (int i = 0; i < size; i++) {
            int rc = 0;
            boolean writeFail = false;
            FileBlock block = blockList.get(i);
            if (block.state == 0) {
                // Outcome by rc: 0 saves state 1 to the table. 1000 or more stops at once. Any
                // other value retries only while the block file still exists; if the file is gone,
                // the loop ends with writeFail.
                for (int j = 0; j < MAX_RETRY; j++) {
                    int retRc = uploadBlock(block.index, block.indexPath);
                    rc = retRc;
                    if (retRc == 0) {   //完成上传，则标识已上传
                        uploadedSize += block.size;
                        block.state = 1;
                        table.updateBlockState(adapter, fileId, block.index, block.state);
                        break;
                    } else if (retRc >= 1000) {   //服务器错误
                        break;
                    } else {      //外界干扰或网络异常
                        File f = new File(block.indexPath);
                        if (f != null && !f.exists()) {
                            writeFail = true;
                            break;
                        } else {    //网络问题导致上传失败，重试
                            continue;
                        }
                    }
                }
                if (writeFail) {    //数据块文件丢失，取消本次上传
                    //删除相应文件、通知后台、删除数据块数据
                    Utils.deleteFolder(new File(getBlockDir(fileId)));
                    table.delete(adapter, srcFilePath);
                    endUpload(true, size, Utils.getFileType(path));
                    if (mListener != null) {
                        mListener.onFileUploadDone(mLocalFile, null);
                    }
                    mRunning = false;
                    return;
                } else if (rc != 0) {   //服务器或网络问题，标记为失败
                    block.state = 2;
                    if (mListener != null) {
                        mListener.onFileUploadDone(mLocalFile, null);
                    }
                    mRunning = false;
                    return;
                }
            }
            // Cancellation is checked between blocks, so a block that is being posted finishes
            // before abortUpload runs.
            if (isCanceled()) {
                abortUpload(size, srcFilePath);
                mRunning = false;
                return;
            }
        }
        //判断所有数据块是否已经成功
        boolean failBlock = false;
        // After the loop, every block is in state 1 unless a stored state other than 0, 1 or 2 was
        // loaded. In that case nothing is ended or reported.
        for (int i = 0; i < size; i++) {
            FileBlock block = blockList.get(i);
            if (block.state != 1) { //存在未成功上传的数据块
                failBlock = true;
                break;
            }
        }
        if (!failBlock) {    //所有数据块均上传成功
            //删除相应文件夹
            Utils.deleteFolder(new File(getBlockDir(fileId)));
            //通知服务器数据块都成功了
            table.delete(adapter, srcFilePath);
            FileDataRes resp = endUpload(false, size, Utils.getFileType(path));
            if (mListener != null) {
                mListener.onFileUploadDone(mLocalFile, resp);
            }
        }
        mRunning = false;
    }
}
