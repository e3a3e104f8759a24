/*
 * Keeps per-URL registries of BTCacheUtil objects and reference-counted BTSimpleCache objects,
 * plus a list of recorded cache file paths saved in SharedPreferences and pruned of entries older
 * than three days. autoCacheMgr has to run first: it starts a background HandlerThread, loads the
 * saved path list and queues a cleanup, and recordCache then hands new paths to that same thread
 * to be appended and saved. putSimpleCache raises a URL's count and releaseSimpleCache lowers it,
 * releasing the cache at zero. The SimpleCache put, remove and release methods hold lock, while
 * getSimpleCache, getCacheUtil and putCacheUtil do not.
 */
package com.dw.player.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dw.player.cache.BTSimpleCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * description：video cache manager which manages video caches
 */
public class BTCacheManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    public static volatile BTCacheManager instance;
    public ArrayMap<String/* url */, BTCacheUtil> cacheUtils;
    /**
     * Counts putSimpleCache calls per URL that have not yet been matched by non-forced releases.
     */
    public ArrayMap<String/* url */, AtomicInteger> refCounts;
    public ArrayMap<String/* url */, BTSimpleCache> simpleCaches;
    public HandlerThread cacheThread;
    public Handler handler;
    /**
     * Stays null if the saved text is not valid JSON, and then neither the cleanup nor
     * persistCacheFile changes anything.
     */
    public JSONArray cacheFileList;
    public SharedPreferences prefs;

    /**
     * Guards simpleCaches and refCounts across the put, remove and release methods; Java monitors
     * are reentrant, so the nested removeSimpleCache calls inside releaseSimpleCache take it again
     * without blocking.
     */
    public final Object lock = new Object();

    public BTCacheManager() {
        cacheUtils = new ArrayMap<>();
        simpleCaches = new ArrayMap<>();
        refCounts = new ArrayMap<>();
    }

    public static BTCacheManager getInstance() {
        if (instance == null) {
            synchronized (BTCacheManager.class) {
                if (instance == null) {
                    instance = new BTCacheManager();
                }
            }
        }
        return instance;
    }

    public void autoCacheMgr(@NonNull Context context) {
        cacheThread = new HandlerThread("bt-video-cache-mgr");
        cacheThread.start();
        // Both message kinds run one at a time on cacheThread, so the cleanup and path appends
        // never interleave on that thread.
        handler = new Handler(cacheThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // clean up expired cache files
                case 170:
                    // The cleaner removes expired entries from this same JSONArray in place, so
                    // the list written back afterwards no longer contains them; any failure is
                    // ignored and nothing is saved.
                    try {
                        ExpiredCacheCleaner cleaner = new ExpiredCacheCleaner
                            (BTCacheManager.this.cacheFileList);
                        cleaner.run();
                        if (BTCacheManager.this.cacheFileList != null && BTCacheManager.this.prefs != null) {
                            BTCacheManager.this.prefs.edit().putString("key_cache_file_list",
                                BTCacheManager.this.cacheFileList.toString()).apply();
                        }
                    } catch (Exception e) {

                    }
                    break;
                // record a new cache file path
                case 187:
                    // The path to record travels as the message's obj, as posted by recordCache.
                    if (msg.obj instanceof String) {
                        BTCacheManager.this.persistCacheFile((String) msg.obj);
                    }
                    break;
                default:
                    break;
                }
            }
        };


        prefs = context.getSharedPreferences("BTVideo_Cache", Context.MODE_PRIVATE);

        // An absent or empty stored value gives a fresh empty list.
        String jsonCachedPath = prefs.getString("key_cache_file_list", null);
        if (!TextUtils.isEmpty(jsonCachedPath)) {
            try {
                cacheFileList = new JSONArray(jsonCachedPath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            cacheFileList = new JSONArray();
        }
        // Queued only after prefs and cacheFileList are set, so the cleanup sees the loaded list
        // and can write it back.
        handler.sendEmptyMessage(170);
    }

    /**
     * Returns early until autoCacheMgr has set prefs. The path is appended even if it is already
     * present, and the whole list is rewritten each time with apply, which saves asynchronously.
     */
    public final void persistCacheFile(final String filePath) {
        if (TextUtils.isEmpty(filePath) || prefs == null) {
            return;
        }

        if (cacheFileList != null) {
            cacheFileList.put(filePath);
            String newFileList = cacheFileList.toString();
            if (!TextUtils.isEmpty(newFileList)) {
                prefs.edit().putString("key_cache_file_list", newFileList).apply();
            }
        }
    }

    /**
     * Does nothing before autoCacheMgr, because handler is still null; otherwise the append
     * happens on the cache thread, serialized with the cleanup.
     */
    public void recordCache(String filepath) {
        if (handler != null && !TextUtils.isEmpty(filepath)) {
            handler.sendMessage(Message.obtain
                (handler, 187, filepath));
        }
    }

    public BTCacheUtil getCacheUtil(String url) {
        return cacheUtils != null ? cacheUtils.get(url) : null;
    }

    public BTCacheUtil removeCacheUtil(String url) {
        if (cacheUtils != null) {
            return cacheUtils.remove(url);
        }
        return null;
    }

    public BTSimpleCache getSimpleCache(String url) {
        return simpleCaches != null ? simpleCaches.get(url) : null;
    }

    /**
     * Replaces any cache already stored for the URL, yet still increments the count: two puts for
     * one URL give a count of 2, so two non-forced releases are needed before the cache is
     * released.
     */
    public void putSimpleCache(String url, BTSimpleCache simpleCache) {
        synchronized (lock) {
            if (simpleCaches != null) {
                simpleCaches.put(url, simpleCache);
                if (refCounts != null) {
                    AtomicInteger refCount = getRefCount(url);
                    if (refCount == null) {
                        refCount = new AtomicInteger(0);
                    }
                    refCount.incrementAndGet();
                    refCounts.put(url, refCount);
                }
            }
        }
    }

    public void putCacheUtil(String url, BTCacheUtil cacheUtil) {
        if (cacheUtils != null) {
            cacheUtils.put(url, cacheUtil);
        }
    }

    /**
     * Finds the entry by identity, scanning from the end and removing only the first match found;
     * refCounts is left as is, and the result is always null.
     */
    public BTSimpleCache removeSimpleCache(BTSimpleCache cache) {
        synchronized (lock) {
            if (simpleCaches != null) {
                for (int i = simpleCaches.size() - 1; i >= 0; i--) {
                    try {
                        BTSimpleCache simpleCache = simpleCaches.valueAt(i);
                        if (simpleCache == cache) {
                            simpleCaches.removeAt(i);
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            return null;
        }

    }

    /**
     * Drops the URL's count as well and returns the removed cache without releasing it.
     */
    public BTSimpleCache removeSimpleCache(String url) {
        synchronized (lock) {
            if (refCounts != null) {
                refCounts.remove(url);
            }
            if (simpleCaches != null) {
                return simpleCaches.remove(url);
            }
            return null;
        }
    }

    /**
     * Each value is overwritten with null instead of removed, so the URLs stay as keys and
     * getSimpleCache returns null for them; a failing release is ignored and the loop goes on to
     * the next entry.
     */
    public void releaseAllSimpleCache() {
        synchronized (lock) {
            if (simpleCaches != null) {
                for (int i = simpleCaches.size() - 1; i >= 0; i--) {
                    try {
                        String url = simpleCaches.keyAt(i);
                        BTSimpleCache simpleCache = simpleCaches.put(url, null);
                        if (simpleCache != null) {
                            simpleCache.release();
                        }
                    } catch (Exception e) {

                    }
                }
            }
            if (refCounts != null) {
                refCounts.clear();
            }
        }
    }

    /**
     * Forced release removes and releases at once, whatever the count. Otherwise the count is
     * decremented: 2 becomes 1 and the cache stays; 1 becomes 0 and the cache is removed and
     * released, but the AtomicInteger at 0 stays in refCounts, so a later putSimpleCache takes it
     * from 0 to 1. With no count present the cache is released immediately.
     */
    public void releaseSimpleCache(String url, boolean forced) {
        synchronized (lock) {
            BTSimpleCache simpleCache = this.getSimpleCache(url);
            if (simpleCache != null) {
                if (forced) {
                    this.removeSimpleCache(simpleCache);
                    try {
                        simpleCache.release();
                    } catch (Exception e) {

                    }
                    if (refCounts != null) {
                        refCounts.remove(url);
                    }
                } else {
                    AtomicInteger refCount = getRefCount(url);
                    if (refCount != null) {
                        int val = refCount.decrementAndGet();
                        if (val <= 0) {
                            this.removeSimpleCache(simpleCache);
                            try {
                                simpleCache.release();
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        this.removeSimpleCache(simpleCache);
                        try {
                            simpleCache.release();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    @Nullable
    public final AtomicInteger getRefCount(String url) {
        return refCounts != null ? refCounts.get(url) : null;
    }

    public static class CacheFileFilter implements FilenameFilter {
        public String prefix;

        public CacheFileFilter(String fullFile) {
            // The prefix is the name up to its first dot, so "abc.mp4" matches "abc.mp4.tmp" and
            // "abc.bi". A name without a dot is used whole as the prefix.
            prefix = fullFile.indexOf(".") >= 0 ? fullFile.substring(0, fullFile.indexOf(".")) : fullFile;
        }

        /**
         * Takes names that start with the prefix and end in .tmp or .bi: for "abc.mp4",
         * "abc.mp4.tmp" and "abcd.bi" match, but "abc.mp4" itself does not.
         */
        @Override
        public boolean accept(File dir, String name) {
            return !TextUtils.isEmpty(name)
                && name.startsWith(prefix) && (name.endsWith(".tmp") || name.endsWith(".bi"));
        }
    }

    public static class ExpiredCacheCleaner implements Runnable {
        public JSONArray paths;

        public ExpiredCacheCleaner(JSONArray paths) {
            this.paths = paths;
        }

        @Override
        public void run() {
            String path;
            File cacheFile, parentFile;
            List<Integer> indexList = new ArrayList<>();
            if (paths != null) {
                if (paths.length() > 0) {
                    // Walking from the end collects indexList in descending order, so removing the
                    // larger indexes first leaves the smaller ones still pointing at the same
                    // entries.
                    for (int i = paths.length() - 1; i >= 0; i--) {
                        try {
                            path = paths.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        if (!TextUtils.isEmpty(path)) {
                            cacheFile = new File(path);
                            parentFile = cacheFile.getParentFile();
                            // Entries whose directory is gone or which have no matching files are
                            // kept in the list.
                            if (parentFile != null && parentFile.exists()) {
                                File[] files = parentFile.listFiles
                                    (new CacheFileFilter(cacheFile.getName()));
                                if (files != null && files.length > 0) {
                                    // Age comes only from the first file listFiles returns;
                                    // 259200000 ms is 3 × 24 × 3600 × 1000, so a file modified 72
                                    // hours or more ago counts as expired.
                                    long lastModified = files[0].lastModified();
                                    // cache files expire after 3 days
                                    boolean isExpired = (System.currentTimeMillis()
                                        - lastModified) >= 259200000L;
                                    if (isExpired) {
                                        // Every matching non-directory file is deleted, and the
                                        // path is marked for removal whether or not each delete
                                        // succeeds.
                                        for (File f : files) {
                                            if (!f.isDirectory()) {
                                                try {
                                                    f.delete();
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                        indexList.add(i);
                                    }
                                }
                            }
                        }
                    }
                }
                if (indexList.size() > 0) {
                    for (Integer index : indexList) {
                        try {
                            // index is unboxed to JSONArray.remove(int), and a failing removal is
                            // skipped so the remaining ones still run.
                            paths.remove(index);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }
}
