package com.dw.player.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.File;
import java.util.Map;

/**
 * A span of BTSimpleCache. A cached span is the file "id.position.v3.exo" in the cache folder; its
 * last access time is the file's modification time.
 */
public final class BTSimpleCacheSpan extends CacheSpan {

    private static final String SUFFIX = ".v3.exo";

    private BTSimpleCacheSpan(String key, long position, long length, long lastAccessTimestamp, File file) {
        super(key, position, length, lastAccessTimestamp, file);
    }

    public static File getCacheFile(File cacheDir, int id, long position) {
        return new File(cacheDir, id + "." + position + SUFFIX);
    }

    /** A key for looking spans up by position. */
    public static BTSimpleCacheSpan createLookup(String key, long position) {
        return new BTSimpleCacheSpan(key, position, C.LENGTH_UNSET, C.TIME_UNSET, null);
    }

    /** A hole from position, C.LENGTH_UNSET long when nothing is cached after it. */
    public static BTSimpleCacheSpan createHole(String key, long position, long length) {
        return new BTSimpleCacheSpan(key, position, length, C.TIME_UNSET, null);
    }

    /**
     * The span a cache file holds, or null when the file is no span file or its content id is
     * unknown.
     */
    public static BTSimpleCacheSpan createCacheEntry(File file, Map<Integer, BTCachedContent> contentsById) {
        String name = file.getName();
        if (!name.endsWith(SUFFIX)) {
            return null;
        }
        String[] parts = name.substring(0, name.length() - SUFFIX.length()).split("\\.");
        if (parts.length != 2) {
            return null;
        }
        try {
            BTCachedContent content = contentsById.get(Integer.parseInt(parts[0]));
            if (content == null) {
                return null;
            }
            return new BTSimpleCacheSpan(content.key, Long.parseLong(parts[1]), file.length(), file.lastModified(), file);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** This span, read now. */
    public BTSimpleCacheSpan copyWithUpdatedLastAccessTime() {
        long now = System.currentTimeMillis();
        file.setLastModified(now);
        return new BTSimpleCacheSpan(key, position, length, now, file);
    }
}
