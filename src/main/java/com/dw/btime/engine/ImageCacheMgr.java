/*
 * Caches bitmaps by string key in two layers: a map of soft references that holds every key set,
 * and a list of strong references in least-recently-used order within a byte budget. setBitmap
 * adds an entry to the tail of the list, or moves it there, and evicts from the head until the new
 * bitmap fits. getBitmap looks in the list, then in the soft map, and re-sets any hit so it moves
 * to the tail. The budget stays 0 until setMaxCacheSize is called, and every list and map change
 * is made while holding the map's lock.
 */
package com.dw.btime.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import com.dw.btime.util.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ImageCacheMgr {
    private static ImageCacheMgr instance;

    public static synchronized ImageCacheMgr getInstance() {
        if (instance == null) {
            instance = new ImageCacheMgr();
        }
        return instance;
    }

    private Hashtable<String, SoftReference<Bitmap>> cacheMap = new Hashtable<String, SoftReference<Bitmap>>();
    private List<CacheEntry> cacheEntries = new ArrayList<CacheEntry>();
    private int maxCacheSize = 0;
    /**
     * Sum of getBitmapCacheSize over the bitmaps in cacheEntries.
     */
    private int currentCacheSize = 0;
    
    class CacheEntry {
        private Bitmap bitmap;
        private String key;
        private CacheEntry() {}
        public Bitmap getBitmap() {
            return bitmap;
        }
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
    }
    
    /**
     * Bytes a bitmap occupies; getByteCount is not available before API 12, so row bytes times
     * height gives the same figure there.
     */
    public int getBitmapCacheSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < 12) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        return bitmap.getByteCount();
    }
    
    public int getMaxCacheSize() {
        return maxCacheSize;
    }
    
    /**
     * Sets the budget in bytes from the smallest of three megabyte estimates: screen width, total
     * storage, and a quarter of the heap limit. Example: width 1080 gives 64, 4096 MB of storage
     * gives 64 and a 256 MB heap gives 64, so the budget is 64 * 1024 * 1024 bytes. A storage
     * estimate of 0 is left out; the screen estimate is never below 4.
     */
    public void setMaxCacheSize(int screenWidth) {
        int screenSize = getCacheSizeByScreenWidth(screenWidth);
        int romSize = getCacheSizeByRomSize();
        int heapSize = getCacheSizeByHeapMemory();
        if (screenSize > 0 && romSize > 0) {
            screenSize = Math.min(screenSize, romSize);
        } else if (screenSize <= 0 && romSize <= 0) {
            screenSize = 0;
        }
        if (screenSize > 0 && heapSize > 0) {
            maxCacheSize = Math.min(heapSize, screenSize) * 1024 * 1024;
        } else if (screenSize > 0) {
            maxCacheSize = screenSize * 1024 * 1024;
        } else if (heapSize > 0) {
            maxCacheSize = heapSize * 1024 * 1024;
        }
    }
    
    private int getCacheSizeByScreenWidth(int screenWidth) {
        if (screenWidth >= 1080) {
            return 64;
        } else if (screenWidth >= 720 && screenWidth < 1080) {
            return 32;
        } else if (screenWidth >= 480 && screenWidth < 720) {
            return 16;
        } else if (screenWidth >= 320 && screenWidth < 480) {
            return 8;
        }
        return 4;
    }
    
    private int getCacheSizeByRomSize() {
        long rom = Utils.getRomTotalSize() / (1024 * 1024);
        if (rom > 0) {
            if (rom >= 2048) {
                return 64;
            } else if (rom >= 1024 && rom < 2048) {
                return 32;
            } else if (rom >= 512 && rom < 1024) {
                return 16;
            } else if (rom >= 256 && rom < 512) {
                return 4;
            } else {
                return 2;
            }
        }
        return 0;
    }
    
    private int getCacheSizeByHeapMemory() {
        int max = (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);
        max = max / 4;
        return max;
    }
    
    /**
     * Drops least recently used entries until at least half the current byte count is gone or the
     * list is empty; their keys stay in the soft map. Example: with 40 MB cached, entries of 15
     * and 10 MB go, leaving 15 MB.
     */
    public void releaseHalfCache() {
        synchronized (cacheMap) {
            int target = currentCacheSize / 2;
            while (target > 0 && cacheEntries != null && cacheEntries.size() != 0) {
                CacheEntry ce = cacheEntries.remove(0);
                int cacheSize = getBitmapCacheSize(ce.getBitmap());
                currentCacheSize -= cacheSize;
                target -= cacheSize;
            }
        }
    }
    
    /**
     * A hit from either layer goes back through setBitmap. That moves it to the tail of the list,
     * or puts it back in the list when only the soft reference still held it, and may evict older
     * entries.
     */
    public Bitmap getBitmap(String key) {
        synchronized (cacheMap) {
            Bitmap bmp = findEntryBitmap(key);
            if (bmp == null) {
                SoftReference<Bitmap> reference = cacheMap.get(key);
                if (reference != null) {
                    bmp = reference.get();
                }
            }
            if (bmp != null) {
                setBitmap(key, bmp);
            }
            return bmp;
        }
    }
    
    /**
     * The bitmap kept for an address with no size settings, the key the image loader gives such a
     * request.
     */
    public Bitmap getBitmapWithUri(String uri) {
        if (uri == null) {
            return null;
        }
        return getBitmap(uri);
    }

    /**
     * Scans the list from the head; any exception during the scan is treated as a miss.
     */
    private Bitmap findEntryBitmap(String key) {
        try {
            for (Iterator<CacheEntry> it = cacheEntries.iterator(); it.hasNext();) {
                CacheEntry ce = it.next();
                if (ce.getKey().equals(key)) {
                    return ce.getBitmap();
                }
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Searches from the tail, where recent entries sit, and removes only the first match along
     * with its bytes; callers hold the map lock.
     */
    private void removeEntry(String key) {
        if (cacheEntries.size() != 0) {
            for (int i = cacheEntries.size() - 1; i >= 0; i--) {
                CacheEntry ce = cacheEntries.get(i);
                if (ce.getKey().equals(key)) {
                    cacheEntries.remove(i);
                    currentCacheSize -= getBitmapCacheSize(ce.getBitmap());
                    break;
                }
            }
        }
    }
    
    public void setBitmap(String key, Bitmap bitmap) {
        synchronized (cacheMap) {
            cacheMap.put(key, new SoftReference<Bitmap>(bitmap));
            removeEntry(key);
            // This is the amount by which the budget would be exceeded once any older copy of the
            // key is gone. Head entries are evicted until it is no longer positive, so with
            // maxCacheSize 0 every earlier entry goes and only the new one remains.
            int currentSize = currentCacheSize + getBitmapCacheSize(bitmap) - maxCacheSize;
            while (currentSize > 0 && cacheEntries.size() != 0) {
                CacheEntry ce = cacheEntries.remove(0);
                int cacheSize = getBitmapCacheSize(ce.getBitmap());
                currentCacheSize -= cacheSize;
                currentSize -= cacheSize;
            }
            CacheEntry entry = new CacheEntry();
            entry.setBitmap(bitmap);
            entry.setKey(key);
            cacheEntries.add(entry);
            currentCacheSize += getBitmapCacheSize(bitmap);
        }
    }
    
    /**
     * Recycles every bitmap still reachable through a soft reference, including those also held in
     * the list, then empties both layers.
     */
    public void destroyCache() {
        synchronized (cacheMap) {
            @SuppressWarnings("unchecked")
            ArrayList<SoftReference<Bitmap>> cacheValues = new ArrayList<>(cacheMap.values());
            cacheMap.clear();
            for (SoftReference<Bitmap> bitmapReference : cacheValues) {
                if (bitmapReference != null && bitmapReference.get() != null 
                        && !bitmapReference.get().isRecycled()) {
                    bitmapReference.get().recycle();
                }
            }
            cacheEntries.clear();
            currentCacheSize = 0;
        }
    }
    
    /**
     * Keeps only the soft references whose bitmap has not been collected, then asks the runtime
     * for a garbage collection.
     */
    public void clearEmptyCache() {
        Hashtable<String, SoftReference<Bitmap>> validCacheMap = new Hashtable<String, SoftReference<Bitmap>>();
        synchronized (cacheMap) {
            for (Map.Entry<String, SoftReference<Bitmap>> entry : cacheMap.entrySet()) {
                String key = entry.getKey();
                SoftReference<Bitmap> value = entry.getValue();
                if (value.get() != null) {
                    validCacheMap.put(key, value);
                }
            }
            cacheMap.clear();
            cacheMap.putAll(validCacheMap);
        }
        System.gc();
    }
}
