/*
 * Implements ExoPlayer's Cache over one folder. The contents map (by key) and contentsById map (by
 * id) hold the same BTCachedContent objects. The instance methods synchronize on this:
 * startReadWrite waits while a content is locked, and commitFile, releaseHoleSpan and release call
 * notifyAll. A writer calls startReadWrite, which returns either a touched cached span or a hole
 * after locking the content. The writer then calls startFile to get the file name and commitFile
 * to register the written file, and releaseHoleSpan unlocks the content.
 */
package com.dw.player.cache;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * The player's media cache in one folder, which only one instance may use at a time. Each key
 * (a media url) gets a content id; its bytes are span files named by id and position. The index
 * file keeps each id's key and full length, so a new instance finds the spans again.
 */
public class BTSimpleCache implements Cache {

    private static final String TAG = "BTSimpleCache";
    private static final String INDEX_FILE = "cached_content_index.bt";
    /**
     * Shared by all instances and guarded by the class lock in the static synchronized methods. It
     * holds absolute paths, so a relative path and an absolute path to the same folder collide.
     */
    private static final HashSet<File> lockedCacheDirs = new HashSet<>();

    private final File cacheDir;
    private final CacheEvictor evictor;
    private final HashMap<String, BTCachedContent> contents = new HashMap<>();
    private final HashMap<Integer, BTCachedContent> contentsById = new HashMap<>();
    /**
     * Total bytes of all spans: addSpan adds to it and removeSpan subtracts from it.
     */
    private long totalSpace;
    /**
     * Once set, most calls throw through checkNotReleased, while commitFile returns quietly.
     */
    private boolean released;

    public BTSimpleCache(File cacheDir, CacheEvictor evictor) {
        // The folder is claimed before any state is built; a second instance on the same folder
        // throws and holds nothing.
        if (!lockFolder(cacheDir)) {
            throw new IllegalStateException("Another BTSimpleCache uses the folder " + cacheDir);
        }
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        // Runs initialize under the same monitor that later calls use, including the evictor
        // callbacks it triggers.
        synchronized (this) {
            initialize();
        }
    }

    public static synchronized boolean isCacheFolderLocked(File cacheFolder) {
        return lockedCacheDirs.contains(cacheFolder.getAbsoluteFile());
    }

    private static synchronized boolean lockFolder(File cacheDir) {
        return lockedCacheDirs.add(cacheDir.getAbsoluteFile());
    }

    private static synchronized void unlockFolder(File cacheDir) {
        lockedCacheDirs.remove(cacheDir.getAbsoluteFile());
    }

    private void initialize() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The index must be read first, because createCacheEntry resolves a file's id through
        // contentsById. A file whose id is unknown yields null and is deleted.
        readIndex();
        File[] files = cacheDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().equals(INDEX_FILE)) {
                continue;
            }
            // Empty files and names that do not parse are deleted. A leftover
            // "cached_content_index.bt.tmp" does not end in ".v3.exo", so it is deleted too.
            BTSimpleCacheSpan span = file.length() > 0 ? BTSimpleCacheSpan.createCacheEntry(file, contentsById) : null;
            if (span != null) {
                addSpan(span);
            } else {
                file.delete();
            }
        }
        // The evictor is notified only after every surviving span has been added.
        evictor.onCacheInitialized();
    }

    public synchronized long getCacheSpace() {
        checkNotReleased();
        return totalSpace;
    }

    public synchronized BTCachedContent getCahedContent(String key) {
        return contents.get(key);
    }

    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        BTCachedContent content = contents.get(key);
        // Returns a copy so callers can iterate without holding the lock; an unknown key gives an
        // empty set.
        return content == null ? new TreeSet<CacheSpan>() : new TreeSet<CacheSpan>(content.getSpans());
    }

    public synchronized boolean isCached(String key, long position, long length) {
        BTCachedContent content = contents.get(key);
        // Example: with spans 0–100 and 100–250, position 50 and length 150, getCachedBytes walks
        // 50→100→250 and returns min(200, 150) = 150, so the range counts as cached.
        return content != null && content.getCachedBytes(position, length) >= length;
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position) throws InterruptedException {
        // Loops because notifyAll wakes every waiter; each one retries and may find the content
        // locked again, now cached, or the cache released.
        while (true) {
            CacheSpan span = startReadWriteNonBlocking(key, position);
            if (span != null) {
                return span;
            }
            // another reader is filling this key's hole
            wait();
        }
    }

    private CacheSpan startReadWriteNonBlocking(String key, long position) {
        checkNotReleased();
        BTCachedContent content = contents.get(key);
        if (content != null) {
            BTSimpleCacheSpan span = content.getSpan(position);
            if (span.isCached) {
                // The recursive call ends because removeSpan takes the span out of the content's
                // set, so the next lookup finds a hole or another span.
                if (!span.file.exists()) {
                    // deleted behind the cache's back: forget it and look again
                    removeSpan(span);
                    return startReadWriteNonBlocking(key, position);
                }
                // The old span is removed and the copy added, so the set holds the new access
                // time; the evictor gets both the old span and the new one.
                BTSimpleCacheSpan touched = span.copyWithUpdatedLastAccessTime();
                content.removeSpan(span);
                content.addSpan(touched);
                evictor.onSpanTouched(this, span, touched);
                return touched;
            }
        } else {
            content = addContent(key);
        }
        // The lock covers the whole content, not one hole, so a writer at any position blocks
        // holes at every other position of the same key.
        if (content.isLocked()) {
            return null;
        }
        content.setLocked(true);
        // Returns the hole from position up to the next cached span, or of unset length when no
        // span follows.
        return content.getSpan(position);
    }

    @Override
    public synchronized File startFile(String key, long position, long maxLength) throws CacheException {
        checkNotReleased();
        BTCachedContent content = contents.get(key);
        // startReadWrite must have locked the content first, or this throws.
        if (content == null || !content.isLocked()) {
            throw new CacheException("No hole of " + key + " is locked");
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The evictor hears of the maxLength bytes to come before any file name is handed out.
        evictor.onStartFile(this, key, position, maxLength);
        // For example, content id 3 at position 1048576 gets the file "3.1048576.v3.exo".
        return BTSimpleCacheSpan.getCacheFile(cacheDir, content.id, position);
    }

    @Override
    public synchronized void commitFile(File file) throws CacheException {
        if (released) {
            // the next instance on this folder takes the file up
            return;
        }
        // The key is recovered from the file name through contentsById, so only files named by
        // startFile for a known id parse.
        BTSimpleCacheSpan span = BTSimpleCacheSpan.createCacheEntry(file, contentsById);
        if (span == null) {
            throw new CacheException("Not a cache file: " + file);
        }
        // A write that produced no bytes leaves no span and no file.
        if (span.length == 0) {
            file.delete();
            return;
        }
        addSpan(span);
        // The index is written, then every thread waiting in startReadWrite is woken to look
        // again.
        writeIndex();
        notifyAll();
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        // Unlocks the content whatever position the hole had, and wakes the waiting threads.
        BTCachedContent content = contents.get(holeSpan.key);
        if (content != null) {
            content.setLocked(false);
        }
        notifyAll();
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        BTCachedContent content = contents.get(span.key);
        // Ignores unknown keys, non-BTSimpleCacheSpan spans and spans not held, so totalSpace and
        // the evictor change only for real removals.
        if (content == null || !(span instanceof BTSimpleCacheSpan) || !content.removeSpan((BTSimpleCacheSpan) span)) {
            return;
        }
        totalSpace -= span.length;
        span.file.delete();
        evictor.onSpanRemoved(this, span);
    }

    @Override
    public synchronized void setContentLength(String key, long length) {
        checkNotReleased();
        BTCachedContent content = contents.get(key);
        if (content == null) {
            content = addContent(key);
        }
        // The index is rewritten only when the length actually changes.
        if (content.getLength() != length) {
            content.setLength(length);
            writeIndex();
        }
    }

    @Override
    public synchronized long getContentLength(String key) {
        BTCachedContent content = contents.get(key);
        return content == null ? C.LENGTH_UNSET : content.getLength();
    }

    /**
     * Repeat calls do nothing. The folder is freed for a new instance, and the woken waiters hit
     * checkNotReleased and throw IllegalStateException.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        unlockFolder(cacheDir);
        notifyAll();
    }

    private void addSpan(BTSimpleCacheSpan span) {
        // The content must already exist; spans reach here only through createCacheEntry, which
        // requires a known id.
        contents.get(span.key).addSpan(span);
        totalSpace += span.length;
        evictor.onSpanAdded(this, span);
    }

    private BTCachedContent addContent(String key) {
        // Takes the lowest free id: with 0, 1 and 3 in use, the new content gets 2.
        int id = 0;
        while (contentsById.containsKey(id)) {
            id++;
        }
        BTCachedContent content = new BTCachedContent(id, key);
        contents.put(key, content);
        contentsById.put(id, content);
        // The index is written at once, so the id-to-key pairing survives even before any file is
        // committed.
        writeIndex();
        return content;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("BTSimpleCache is released");
        }
    }

    /** Index lines: count, then id, key and length of each content. */
    private void readIndex() {
        File index = new File(cacheDir, INDEX_FILE);
        if (!index.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                BTCachedContent content = new BTCachedContent(in.readInt(), in.readUTF());
                content.setLength(in.readLong());
                contents.put(content.key, content);
                contentsById.put(content.id, content);
            }
        } catch (IOException e) {
            Log.w(TAG, "index unreadable, cache starts empty", e);
            // A truncated or unreadable index clears both maps, so initialize then deletes every
            // span file, since no id can be resolved.
            contents.clear();
            contentsById.clear();
        }
    }

    private void writeIndex() {
        // Writes a temporary file and renames it over the index. If a write fails it returns early
        // and leaves the previous index in place.
        File tmp = new File(cacheDir, INDEX_FILE + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(contents.size());
            for (Map.Entry<String, BTCachedContent> entry : contents.entrySet()) {
                out.writeInt(entry.getValue().id);
                out.writeUTF(entry.getKey());
                out.writeLong(entry.getValue().getLength());
            }
        } catch (IOException e) {
            Log.w(TAG, "index not written", e);
            return;
        }
        tmp.renameTo(new File(cacheDir, INDEX_FILE));
    }
}
