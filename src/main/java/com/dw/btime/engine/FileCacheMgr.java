package com.dw.btime.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the files cache (Config.getFilesCachePath()) under a size limit. Files are known oldest
 * first; when a new file takes the total past the limit, the oldest ones are deleted.
 */
public class FileCacheMgr {
    private static final long MAX_CACHE_SIZE = 200L * 1024 * 1024;

    private static FileCacheMgr sInstance;

    private final LinkedHashMap<String, Long> mFiles = new LinkedHashMap<String, Long>();
    private long mTotalSize = 0;

    public static synchronized FileCacheMgr Instance() {
        if (sInstance == null) {
            sInstance = new FileCacheMgr();
        }
        return sInstance;
    }

    /** Starts from the files already in the cache, oldest first. */
    private FileCacheMgr() {
        List<File> files = new ArrayList<File>();
        collectFiles(new File(Config.getFilesCachePath()), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        for (File file : files) {
            mFiles.put(file.getAbsolutePath(), file.length());
            mTotalSize += file.length();
        }
    }

    private static void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /** Records a file just written to the cache as the newest, then trims the oldest. */
    public synchronized void addFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        String key = file.getAbsolutePath();
        Long oldSize = mFiles.remove(key);
        if (oldSize != null) {
            mTotalSize -= oldSize;
        }
        mFiles.put(key, file.length());
        mTotalSize += file.length();

        Iterator<Map.Entry<String, Long>> it = mFiles.entrySet().iterator();
        while (mTotalSize > MAX_CACHE_SIZE && it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getKey().equals(key)) {
                break;
            }
            new File(entry.getKey()).delete();
            mTotalSize -= entry.getValue();
            it.remove();
        }
    }
}
