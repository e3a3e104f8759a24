/*
 * Queues file downloads and runs them one at a time on a single background worker thread, handing
 * each task to a DownloadFileThread and passing progress on to the task's own OnDownloadListener.
 * add puts tasks into pendingTasks; the worker moves one into activeTasks when that list is empty,
 * and the download callback removes it again and wakes the worker for the next one. Both lists,
 * the stopped flag and activeDownload are changed under lock, which is also the monitor the worker
 * waits on. pause and delete stop the running download by url and target path, and stop ends and
 * joins the worker.
 */
package com.dw.btime.engine;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dw.btime.base_library.utils.BTLog;
import com.dw.btime.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MusicDownloadMgr {

	public interface OnDownloadListener {
		public void onChanged(int taskId, int groupId, boolean hasMore, int type);
		public void onProgress(int taskId, int groupId, boolean hasMore, String url, int percent, int total);
		public void onDownload(int taskId, int groupId, boolean hasMore, int type, int result);
	}
	
	static class DownloadTask {
		int taskId;
		int groupId;
		String url;
		String filePath;
		OnDownloadListener listener;
		boolean keepOriginal;
		
		DownloadTask(int taskId, int groupId, String url, String filePath, boolean keepOriginal, OnDownloadListener listener) {
			this.taskId = taskId;
			this.groupId = groupId;
			this.url = url;
			this.filePath = filePath;
			this.listener = listener;
			this.keepOriginal = keepOriginal;
		}
	}
	
	class DownloadWorker implements Runnable {
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				synchronized(lock) {
					if (stopped) {
						break;
					}
					// At most one download runs: a task is taken only while activeTasks is empty,
					// otherwise the worker falls through to wait(), which releases lock until a
					// callback, startDownload, pause, delete or stop calls notifyAll.
					if (!pendingTasks.isEmpty() && activeTasks.size() < 1) {
						DownloadTask task = pendingTasks.poll();
						if (task != null) {
							File file = new File(task.filePath);
							// A target that already exists is not downloaded again; the task
							// leaves the queue without entering activeTasks, and the loop takes
							// the next one at once.
							if (file.exists()) {
								int result = computeResult(task.taskId, task.groupId, 0, task.keepOriginal);
								if (result >= 0) {
									task.listener.onDownload(task.taskId, task.groupId, task.keepOriginal, result, 0);
								}
								continue;
							}
							String parent = file.getParent();
							if (parent != null) {
								File dir = new File(parent);
								if (!dir.exists()) {
									if (!dir.mkdirs()) {
									}
								}
							}
							// DownloadFileThread reports only url and filePath, so each callback
							// finds its task again by that pair.
							DownloadFileThread.OnDownloadListener listener = new DownloadFileThread.OnDownloadListener(){
								@Override
								public void onDownload(
										int status,
										final Bitmap bitmap, 
										final String url, 
										final String filePath) {
									// Removing the task frees the single slot and notifyAll wakes
									// the worker for the next pending task; if pause or delete
									// already removed it, task is null and no wake-up happens
									// here.
									DownloadTask task = removeTask(url, filePath);
									if (task != null) {
										int result = computeResult(task.taskId, task.groupId, status, task.keepOriginal);
										if (result >= 0) {
											task.listener.onDownload(task.taskId, task.groupId, task.keepOriginal, result, status);
										}
										synchronized(lock) {
											lock.notifyAll();
										}
									}
								}

								@Override
								public void onProgress(String url,
										String filePath, int downloadedsize,
										int totalsize) {
									if(totalsize > 0){
										DownloadTask task = findTask(url, filePath);
										if (task != null) {
											task.listener.onProgress(task.taskId, task.groupId, task.keepOriginal, filePath, downloadedsize, totalsize);
										}
									}
								}
							};
							DownloadFileThread thread = new DownloadFileThread(task.url, task.filePath, false, listener);
							thread.start();
							// The last started thread is kept so pause and delete can cancel it;
							// it is not cleared when that download ends.
							activeDownload = thread;
							activeTasks.add(task);
						}
						continue;
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
	}
	
	private Thread workerThread;
	private boolean stopped;
	private List<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
	private Queue<DownloadTask> pendingTasks = new LinkedList<DownloadTask>();
	private Object lock = new Object();
	private DownloadFileThread activeDownload;
	
	public MusicDownloadMgr()
	{
		startWorker();
	}

	private void startWorker() {
		if (workerThread == null) {
			stopped = false;
			DownloadWorker worker = new DownloadWorker();
			Thread thread = new Thread(worker);
			thread.setName("download-manager");
			workerThread = thread;
			thread.start();
		}
	}
	
	/**
	 * notifyAll wakes a waiting worker so it sees stopped and leaves its loop, then join waits for
	 * it. Pending tasks stay queued, and if the join is interrupted workerThread stays set, so a
	 * later startDownload will not start a new worker.
	 */
	public void stop()
	{
		synchronized(lock) {
			stopped = true;
			lock.notifyAll();
		}
		
		if (workerThread != null) {
			try {
				workerThread.join();
				workerThread = null;
			} catch (InterruptedException e) {
			
			}
		}
	}
	
	/**
	 * Duplicates are checked only against the running download, since findTask searches
	 * activeTasks, so the same url and path added twice while pending are queued twice. With no
	 * valid SD card the task is dropped after a log line; with startNow false it waits for the
	 * next notifyAll.
	 */
	public void add(int taskId, int groupId, boolean keepOriginal, boolean startNow, String filePath, String url, OnDownloadListener listener) {
		if(filePath == null || url == null || listener == null){
			return;
		}
		if(!Utils.isSDCardValid()){
			BTLog.e("MusicDownLoadMgr", "sdcard invaild");
		}else{
			synchronized(lock) {
				if (findTask(url, filePath) == null) {
					DownloadTask task = new DownloadTask(taskId, groupId, url, filePath, keepOriginal, listener);
					pendingTasks.add(task);
				}
			}
			if (startNow) {
				startDownload();
			}
		}
	}
	
	public void startDownload() {
		if (workerThread == null) {
			startWorker();
		}
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * The argument is compared with each pending task's url, and only the first match is removed;
	 * the running download is not touched.
	 */
	public boolean cancel(String filePath) {
		boolean result = false;
		if (filePath != null) {
			synchronized(lock) {
				for (Iterator<DownloadTask> iterator = pendingTasks.iterator(); iterator.hasNext();) {
					DownloadTask task = iterator.next();
					if (filePath.equals(task.url)) {
						iterator.remove();
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The first argument is a url, the second a target path. The running download is cancelled
	 * whatever its url, then the matching task leaves both lists and one file in the target's
	 * directory is deleted. Because lock is held throughout, the callback's removeTask no longer
	 * finds a matching task, so the notifyAll here is what wakes the worker.
	 */
	public void pause(String filePath, String path) {
		synchronized(lock) {
			if (activeDownload != null) {
				activeDownload.cancel();
			}
			removeTask(filePath, path);
			cancel(filePath);
			if(activeDownload != null){
				activeDownload.resetDownLoadedSize();
			}
			deleteMatchingFile(path);
			lock.notifyAll();
		}
	}
	
	/**
	 * Unlike pause, this cancels the running download only when url and path match the active
	 * task, and it leaves files on disk.
	 */
	public void delete(String filePath, String path)
	{
		synchronized(lock) {
			if (removeTask(filePath, path) != null && activeDownload != null) {
				activeDownload.cancel();
				lock.notifyAll();
			}
			cancel(filePath);
			if(activeDownload != null){
				activeDownload.resetDownLoadedSize();
			}
		}
	}
	
	public void cancelAll()
	{
		synchronized(lock) {
			pendingTasks.clear();
			activeTasks.clear();
		}
	}
	
	/**
	 * Matches on url and target path together; a null path never matches, and filePath must be
	 * non-null because equals is called on it.
	 */
	private DownloadTask removeTask(String filePath, String path) {
		synchronized(lock) {
			for (int i = 0; i < activeTasks.size(); i++) {
				DownloadTask task = activeTasks.get(i);
				if (filePath.equals(task.url) && path != null && path.equals(task.filePath)) {
					activeTasks.remove(i);
					return task;
				}
			}
		}
		return null;
	}

	private DownloadTask findTask(String filePath, String path) {
		synchronized(lock) {
			for (int i = 0; i < activeTasks.size(); i++) {
				DownloadTask task = activeTasks.get(i);
				if (filePath.equals(task.url) && path != null && path.equals(task.filePath)) {
					return task;
				}
			}
		}
		return null;
	}
	
	private int computeResult(int taskId, int groupId, int status, boolean keepOriginal) {
		return -1;
	}

	// Deletes the first file in the same directory whose path contains the given path
	private void deleteMatchingFile(String filePath){
		try{
			if(TextUtils.isEmpty(filePath)){
				return;
			}
			File file = new File(filePath);
			if(file == null){
				return;
			}
			String dir = file.getParent();
			file = new File(dir);
			if(file == null){
				return;
			}
			File[] fles = file.listFiles();
			if(fles == null){
				return;
			}
			for(int i = 0; i < fles.length; i++){
				File currentFile = fles[i];
				if(currentFile == null || TextUtils.isEmpty(currentFile.getAbsolutePath())){
					continue;
				}
				if(currentFile.getAbsolutePath().contains(filePath)){
					currentFile.delete();
					break;
				}
			}
		}catch(Exception e){
			
		}
	}
}
