/*
 * Uploads local files with a plain HTTP PUT to the URL each LocalFileData carries, running up to
 * two at once on background threads. addFile calls isTaskFull, which prunes one finished task, and
 * then starts a FileUploadTask on a new thread. removeFile only flags matching tasks as cancelled.
 * Each task streams its file in 1 KiB chunks and reports 0 or 107 to its listener when it ends.
 */
package com.dw.btime.engine;

import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class FileUploaderPut {

    public interface FileUploadListener{
        public void onFileUploadDone(LocalFileData localFile, int errCode);
    }

    ArrayList<FileUploadTask> uploadTasks = new ArrayList<FileUploadTask>();

    /**
     * Same rule as the POST uploader: it drops the first finished task and returns false, and
     * otherwise returns true when two or more tasks are running.
     */
    public boolean isTaskFull(){
        Iterator<FileUploadTask> it = uploadTasks.iterator();
        int runningTaskSize = 0;
        while (it.hasNext()){
            FileUploadTask task = it.next();
            if(!task.isRunning()){
                uploadTasks.remove(task);
                return false;
            }
            runningTaskSize++;
        }

        if(runningTaskSize >= 2){
            return true;
        }else {
            return false;
        }
    }

    public boolean addFile(LocalFileData localFile,FileUploadListener listener){
        if(isTaskFull()){
            return false;
        }else{
            FileUploadTask task = new FileUploadTask(localFile,listener);
            uploadTasks.add(task);
            new Thread(task).start();
            return true;
        }
    }

    /**
     * Cancels every task whose fid equals localFile's; Objects.equals makes two null fids match as
     * well. The task stays listed until isTaskFull prunes it after its run ends.
     */
    public void removeFile(LocalFileData localFile){
        Iterator<FileUploadTask> it = uploadTasks.iterator();
        while (it.hasNext()){
            FileUploadTask task = it.next();
            if(Objects.equals(task.getFileData().getFid(), localFile.getFid())){
                task.cancel();
            }
        }
    }

    class FileUploadTask implements Runnable{

        private LocalFileData fileData;
        private FileUploadListener listener;
        private volatile boolean running;
        private volatile boolean canceled = false;

        public FileUploadTask(LocalFileData fileData, FileUploadListener lstener){
            this.listener = lstener;
            this.fileData = fileData;
            running = true;
        }

        public LocalFileData getFileData(){
            return fileData;
        }

        public void cancel(){
            canceled = true;
        }

        public boolean isRunning(){
            return running;
        }

        @Override
        public void run() {
            if(fileData != null){
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                File f = new File(fileData.getFilePath());
                // Any failure, including a cancel, is reported as 107; 0 is sent only when upload
                // returns true.
                int errCode = 107;
                if(upload(fileData.getUploadUrl(), f)){
                    errCode = 0;
                }
                if(listener != null){
                    listener.onFileUploadDone(fileData,errCode);
                }
                running = false;
            }
        }

        /**
         * Returns true only when the server answered 200 and no cancel was seen. The cancel flag
         * is checked after each written chunk, so at most one more 1024-byte buffer goes out after
         * a cancel, and the response code is still read. Any exception leaves rc at -1, so the
         * result is false.
         */
        public Boolean upload(String sUrl, File file) {
          int rc=-1;
          try {
            URL url = new URL(sUrl);
            HttpURLConnection urlc=(HttpURLConnection)url.openConnection();
            urlc.setDoOutput(true);
            urlc.setRequestMethod("PUT");
            urlc.setRequestProperty("Content-Type","");
            OutputStream os=urlc.getOutputStream();
            InputStream is = null;
            try {
              is = new FileInputStream(file);
              byte[] buffer=new byte[1024];
              int i=0;
              while((i=is.read(buffer))>0){
                os.write(buffer, 0, i);
                if(canceled)
                  break;
              }
            } finally {
              try {
                if(is != null)
                  is.close();
              } finally {
                os.close();
              }
            }
            rc = urlc.getResponseCode();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          return (!canceled && rc == 200);
        }
    }
}
