/*
 * Downloads one URL either to a file or into a decoded Bitmap by filling the hooks that
 * IDownload.download() calls in order: isPrepared, preData, parseData, postData, then recycle and
 * downloadNotify. In file mode, bytes stream into a uniquely named temp file beside the target,
 * and postData renames that file onto mFilename. In bitmap mode, the stream is decoded in memory
 * and nothing is written to disk. The fields tempFilename and raf carry state from preData through
 * parseData to postData and recycle. The status set by cancel() is polled between steps and
 * between chunks.
 */
package com.dw.core.utils.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadItem extends IDownload {

    public OnDownloadListener mListener;
    public String mFilename;

    public String tempFilename;
    public boolean decodeBitmap;

    public Bitmap bitmap;
    /**
     * When true, the download runs even if mFilename already exists; only when false does an
     * existing regular file end the run early in isPrepared. The four-argument constructor leaves
     * this true.
     */
    public boolean checkExists = true;

    public DownloadItem(String url, String filename, boolean decodeBitmap, boolean checkExists, @NonNull OnDownloadListener mListener){
        this.mUrl = url;
        this.mFilename = filename;
        this.mListener = mListener;
        this.decodeBitmap = decodeBitmap;
        this.checkExists = checkExists;
    }

    public DownloadItem(String url, String filename, boolean decodeBitmap, @NonNull OnDownloadListener mListener){
        this.mUrl = url;
        this.mFilename = filename;
        this.mListener = mListener;
        this.decodeBitmap = decodeBitmap;
    }

    /**
     * Appends nanoTime and .tmp, so /d/a.jpg becomes something like /d/a.jpg_123456789.tmp. Two
     * runs for the same target get separate temp files, and the temp file stays in the target's
     * directory for the rename in postData.
     */
    public final String makeTempName(String filename){
        return filename + "_"+System.nanoTime()+ ".tmp";
    }


    /**
     * Sets the status to cancelled (-1 as an int) and disconnects, which can make a read blocked
     * in parseData fail. download() does not report such an IOException or general exception as an
     * error while the status is cancelled.
     */
    public void cancel() {
        mStatus = STATUS_CANCELLED;
        if(mConnection != null){
            try {
                this.mConnection.disconnect();
            }catch (Exception e){}
        }
    }

    @Override
    public void downloadNotify() {
        if ( mListener != null) {
            mListener.onDownload(mStatus, decodeBitmap, bitmap, mFilename);
        }
    }

    @Override
    public boolean isCancelled() {
        return mStatus == STATUS_CANCELLED;
    }

    /**
     * Returning false makes download() skip the network and call downloadNotify at once with the
     * status set here. That is the parameter error when the url, filename or listener is missing,
     * or 0 (STATUS_OK) when checkExists is false and the target is an existing regular file.
     */
    @Override
    public boolean isPrepared() {
        if(mUrl == null || mFilename == null || mListener == null){
            mStatus = STATUS_DOWNLOAD_PARAMS_ERROR;
            return false;
        }
        File dstFile = new File(mFilename);
        if(checkExists || !dstFile.exists() || !dstFile.isFile()){
            return true;
        }
        //对于已存在的文件，直接回调成功
        mStatus = 0;
        if(decodeBitmap){
            BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(false);
            try{
                bitmap =  BitmapFactory.decodeFile(mFilename, options);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                mStatus = STATUS_DOWNLOAD_OUT_OF_MEMORY;
            }
        }
        return false;
    }

    @Override
    public void onError(String url,String msg) {
        if(mListener != null){
            mListener.onError(url, msg);
        }
    }

    @Override
    public boolean parseData(InputStream in) throws IOException {
        if(in == null){
            return false;
        }
        //判断SDCard上的空余空间
        if(!decodeBitmap){
            long availableStore = StorageUtils.getSDAvailableStore();
            if(availableStore < 52428800L){
                if(!StorageUtils.isSDCardValid()){
                    throw new IOException("SDCard is invalid");
                }
                long newFileSize = mTotalSize + DOWNLOAD_MAX_BUFFER_SIZE * 520;
                if(newFileSize > availableStore){
                    throw new IOException("SDCard is full");
                }
            }
        }

        //创建文件流
        if(!decodeBitmap){
            File tempFile = new File(tempFilename);
            String parent = tempFile.getParent();
            if(parent != null){
                File file = new File(parent);
                if(!file.exists() && !file.mkdirs()){
                    Log.w("DownloadItem","makeDir failed:" + file.getAbsolutePath());
                }
            }
            tempFile.createNewFile();
            raf = new RandomAccessFile(tempFile, "rw");
            raf.seek(0);
        }
        if (isCancelled()) {
            return false;
        }
        if(!decodeBitmap){
            int byteRead = 0, offset = 0;
            byte[] buffer = new byte[DOWNLOAD_MAX_BUFFER_SIZE];

            // Start reading the stream.
            while ((byteRead = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return false;
                }
                if(raf != null){
                    raf.write(buffer, 0, byteRead);
                }
                offset += byteRead;
                if(mListener != null){
                    mListener.onProgress(mFilename, offset, mTotalSize);
                }
                int left_byte = in.available();
                if (left_byte == 0) {
                    SystemClock.sleep(2);
                }
            }
        }else{
            BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(false);
            try{
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                mStatus = STATUS_DOWNLOAD_OUT_OF_MEMORY;
            }
            if(bitmap != null && mListener != null){
                mListener.onProgress(mFilename, mTotalSize, mTotalSize);
            }
        }
        return true;
    }

    /**
     * Runs only in file mode. A close failure returns false, which download() reports as "postData
     * failed". After the rename the temp path is gone, so recycle finds nothing to delete.
     */
    @Override
    public boolean postData() {
        if(raf != null){
            try{
                raf.close();
                raf = null;
            }catch (Exception e){
                return false;
            }
            new File(tempFilename).renameTo(new File(mFilename));
        }
        return true;
    }

    /**
     * The temp name is chosen here, before parseData creates the file. Any response code other
     * than 200 ends the run with a "preData failed" error.
     */
    @Override
    public boolean preData() throws IOException{
        tempFilename = makeTempName(mFilename);
        if(mConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
            return false;
        }
        return true;
    }

    /**
     * download() calls this in its finally block after every run that passed isPrepared. It closes
     * a temp file that is still open and deletes a temp file that was never renamed, as after a
     * failure or a cancel.
     */
    @Override
    public void recycle() {
        if(raf != null){
            try{
                raf.close();
                raf = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(this.tempFilename != null){
            File file = new File(tempFilename);
            if(file.exists()){
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    public RandomAccessFile raf = null;

    public void setHttpConnectTimeOut(int http_connect_timeout) {
        super.http_connect_timeout = http_connect_timeout;
    }

    public void setHttpReadTimeOut(int http_read_timeout) {
        super.http_read_timeout = http_read_timeout;
    }
}
