package com.dw.btime.base_library.base;

import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

/**
 * One picture or video to show, as ImageLoaderUtil loads it: its source (url, uri, or gsonData
 * parsed into fileData), the display size and fit, and the load state the loader writes back.
 */
public class FileItem {
    public int itemType;
    public int index;

    /** An address or local path; data that starts with "{" is moved to gsonData by the loader. */
    public String url;
    public Uri uri;
    /** FileData (or, when local, LocalFileData) as JSON. */
    public String gsonData;
    /** gsonData parsed, cached here by the loader. */
    public Object fileData;
    public boolean local;
    public boolean isVideo;

    public int displayWidth;
    public int displayHeight;
    /** 0 size only, 1 fit in, 2 fit out, 4 fit top. */
    public int fitType;
    public boolean isThumb;
    public boolean isSquare;
    public boolean isAvatar;
    /** Shows the EXIF thumbnail of existedFile instead of loading. */
    public boolean needOri;
    public boolean allowRetry;
    public boolean isSkipMemory;
    /** The part of the picture to keep when cropping (fractions 0..1). */
    public RectF rectF;
    /** Video position of the picture, in milliseconds. */
    public long startPos;
    /** Known media size, preferred over the file data's. */
    public int mediaW;
    public int mediaH;

    /** The local file of the picture, written back by the loader. */
    public String cachedFile;
    /** A file already on disk that can stand in for the picture. */
    public String existedFile;
    public String smallerCacheFile;

    /** 2 once a load has been started. */
    public int loadState;
    public int requestTag;

    public FileItem(int itemType, int index) {
        this.itemType = itemType;
        this.index = index;
    }

    /** JSON file data goes to gsonData, anything else (an address or path) to url. */
    public void setData(String data) {
        if (!TextUtils.isEmpty(data) && data.trim().startsWith("{")) {
            gsonData = data;
        } else {
            url = data;
        }
    }
}
