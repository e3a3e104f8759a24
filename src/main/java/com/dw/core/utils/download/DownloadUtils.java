/*
 * Runs DownloadItem downloads either on the caller's thread or on a shared pool of four threads
 * that is created on first use. It also holds the process-wide OnDownloadActionListener that
 * IDownload reads on each start, error and result. All of its fields are static and shared by
 * every caller.
 */
package com.dw.core.utils.download;

import androidx.annotation.WorkerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadUtils {
    public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    public static ExecutorService executor = null;
    public static AtomicLong threadCounter = new AtomicLong();
    public static OnDownloadActionListener globalListener = null;

    public static class DownloadRunnable implements  Runnable{
        public final IDownload item;
        public DownloadRunnable(IDownload i_item){
            item = i_item;
        }

        @Override
        public void run() {
            if(item != null){
                item.download();
            }
        }
    }

    public static AtomicLong getThreadCounter(){
        return threadCounter;
    }

    public static void downloadAsync(DownloadItem item){
        // With four core and four maximum threads over an unbounded queue, at most four downloads
        // run at once and the rest wait in FIFO order. The 10-second keep-alive applies only to
        // threads above the core size, and there are none here.
        if(executor == null){
            executor = new ThreadPoolExecutor(
                    4,
                    4,
                    10,
                    TimeUnit.SECONDS,
                    workQueue,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            return new Thread(runnable, "BT-Download-Async"
                                    + getThreadCounter().getAndIncrement());
                        }
                    }
            );
        }
        try{
            executor.execute(new DownloadRunnable(item));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @WorkerThread
    public static void downloadSync(DownloadItem item){
        if(item != null){
            item.download();
        }
    }

    public static OnDownloadActionListener getGlobalDownloadActionListener() {
        return globalListener;
    }

    /**
     * Clears the listener only if it is still the given instance, so removing an old listener does
     * not drop one that was set later.
     */
    public static void removeGlobalDownlaodActionListener(OnDownloadActionListener listener) {
        if (DownloadUtils.globalListener == listener) {
            DownloadUtils.globalListener = null;
        }
    }


    public static void setGlobalDownloadActionListener(OnDownloadActionListener listener) {
        DownloadUtils.globalListener = listener;
    }

    /**
     * shutdownNow interrupts running downloads and discards queued ones, whose listeners are never
     * notified.
     */
    public void destroyAllAsyncTask(){
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
