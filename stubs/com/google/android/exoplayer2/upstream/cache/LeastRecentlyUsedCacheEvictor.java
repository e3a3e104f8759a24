// Stands in for ExoPlayer (not served): removes the least recently used spans above a size.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;

import java.util.Comparator;
import java.util.TreeSet;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor, Comparator<CacheSpan> {

    private final long maxBytes;
    private final TreeSet<CacheSpan> leastRecentlyUsed = new TreeSet<>(this);
    private long currentSize;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        if (length != C.LENGTH_UNSET) {
            evictCache(cache, length);
        }
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        leastRecentlyUsed.add(span);
        currentSize += span.length;
        evictCache(cache, 0);
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        if (leastRecentlyUsed.remove(span)) {
            currentSize -= span.length;
        }
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    @Override
    public int compare(CacheSpan a, CacheSpan b) {
        if (a.lastAccessTimestamp != b.lastAccessTimestamp) {
            return Long.compare(a.lastAccessTimestamp, b.lastAccessTimestamp);
        }
        return a.compareTo(b);
    }

    private void evictCache(Cache cache, long requiredSpace) {
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            CacheSpan oldest = leastRecentlyUsed.first();
            // Calls onSpanRemoved itself after removeSpan; ExoPlayer's evictor only calls
            // removeSpan and relies on the cache to report the removal back.
            cache.removeSpan(oldest);
            onSpanRemoved(cache, oldest);
        }
    }
}
