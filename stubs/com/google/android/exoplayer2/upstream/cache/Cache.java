// Stands in for ExoPlayer (not served): a cache of media bytes, kept as spans of a key's content.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;

public interface Cache {

    class CacheException extends IOException {
        public CacheException(String message) {
            super(message);
        }
    }

    /**
     * The cached span at position, or a hole span locked for this caller to fill; waits while
     * another caller holds the key's hole.
     */
    CacheSpan startReadWrite(String key, long position) throws InterruptedException, CacheException;

    /** A file to write the bytes of a locked hole into, from position. */
    File startFile(String key, long position, long maxLength) throws CacheException;

    /** Adds a file written after startFile as a cached span. */
    void commitFile(File file) throws CacheException;

    void releaseHoleSpan(CacheSpan holeSpan);

    void removeSpan(CacheSpan span);

    void setContentLength(String key, long length) throws CacheException;

    /** The content's full length, or C.LENGTH_UNSET. */
    long getContentLength(String key);
}
