package com.dw.player.cache;

import com.google.android.exoplayer2.C;

import java.util.TreeSet;

/**
 * What BTSimpleCache holds of one key: its spans, its full length once known, and whether a
 * writer has its hole locked.
 */
public class BTCachedContent {

    public final int id;
    public final String key;
    private long length = C.LENGTH_UNSET;
    private final TreeSet<BTSimpleCacheSpan> spans = new TreeSet<>();
    private boolean locked;

    public BTCachedContent(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public TreeSet<BTSimpleCacheSpan> getSpans() {
        return spans;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void addSpan(BTSimpleCacheSpan span) {
        spans.add(span);
    }

    public boolean removeSpan(BTSimpleCacheSpan span) {
        return spans.remove(span);
    }

    /** The cached span holding position, else the hole from position to the next span. */
    public BTSimpleCacheSpan getSpan(long position) {
        BTSimpleCacheSpan lookup = BTSimpleCacheSpan.createLookup(key, position);
        BTSimpleCacheSpan floor = spans.floor(lookup);
        if (floor != null && floor.position + floor.length > position) {
            return floor;
        }
        BTSimpleCacheSpan ceiling = spans.ceiling(lookup);
        return BTSimpleCacheSpan.createHole(key, position,
                ceiling == null ? C.LENGTH_UNSET : ceiling.position - position);
    }

    /** How many bytes from position on are cached without a gap, up to length. */
    public long getCachedBytes(long position, long length) {
        long end = position;
        BTSimpleCacheSpan span = getSpan(position);
        while (span.isCached && end < position + length) {
            end = span.position + span.length;
            span = getSpan(end);
        }
        return Math.min(end - position, length);
    }
}
