/*
 * Opens a CacheDataSource over a plain BTHttpDataSourceFactory and reads the DataSpec to its end,
 * or until cancel is called. The bytes are thrown away, so only the cache keeps them. The shared
 * task map holds running tasks by cache key, and run removes its own entry when it ends, however
 * it ends.
 */
package com.dw.player.component;

import com.dw.player.Logger;
import com.dw.player.cache.BTSimpleCache;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the bytes of a DataSpec through the cache, so they are cached before playback asks.
 * Leaves the task map when done or cancelled.
 */
public class PreCacheRunnable implements Runnable {

    private final ConcurrentHashMap<String, PreCacheRunnable> tasks;
    private final DataSpec dataSpec;
    private final BTSimpleCache cache;
    private final String userAgent;
    /**
     * Volatile, so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean cancelled;

    public PreCacheRunnable(ConcurrentHashMap<String, PreCacheRunnable> tasks, DataSpec dataSpec,
                            BTSimpleCache cache, String userAgent) {
        this.tasks = tasks;
        this.dataSpec = dataSpec;
        this.cache = cache;
        this.userAgent = userAgent;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        DataSource source = new CacheDataSourceFactory(cache, new BTHttpDataSourceFactory(userAgent)).createDataSource();
        try {
            source.open(dataSpec);
            byte[] buffer = new byte[16 * 1024];
            // Checked before each read, so after a cancel the loop stops once any read in progress
            // returns.
            while (!cancelled && source.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                // the cache keeps what passes
            }
        } catch (IOException e) {
            // Failures are logged and end the task; they are not rethrown from run.
            Logger.e("PreCacheRunnable", "pre-cache of " + dataSpec.uri + " stopped: " + e);
        } finally {
            try {
                source.close();
            } catch (IOException e) {
                Logger.e("PreCacheRunnable", "closing " + dataSpec.uri + ": " + e);
            }
            if (tasks != null) {
                // The two-argument remove drops the entry only while it still maps to this
                // runnable, so a newer task under the same key survives.
                tasks.remove(CacheUtil.getKey(dataSpec), this);
            }
        }
    }
}
