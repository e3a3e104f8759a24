/*
 * Builds the picker's IImageList from an ImageListParam. The result is an empty stub, a VideoList
 * or an ImageList over the internal or external content URI, chosen by the param's flag, its
 * location and its inclusion bits. The other helpers report whether the media scanner is busy on
 * the external volume and make sure the camera folder exists.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

/**
 * Makes the picker's lists of the media store's photos or videos.
 */
public class ImageManager {
    /**
     * The INCLUDE values are bit flags (1 and 4) meant to be ORed together into mInclusion.
     */
    public static final int INCLUDE_IMAGES = 1;
    public static final int INCLUDE_VIDEOS = 4;
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    public enum DataLocation {NONE, INTERNAL, EXTERNAL}

    /** What a list holds: where, which kind, in which order, of which folder. */
    public static class ImageListParam {
        public DataLocation mLocation;
        public int mInclusion;
        public int mSort;
        public String mBucketId;
        /**
         * When true, makeImageList returns the empty list whatever the other fields hold.
         */
        public boolean mIsEmptyImageList;
    }

    public static ImageListParam getImageListParam(DataLocation location, int inclusion, int sort, String bucketId) {
        ImageListParam param = new ImageListParam();
        param.mLocation = location;
        param.mInclusion = inclusion;
        param.mSort = sort;
        param.mBucketId = bucketId;
        return param;
    }

    public static ImageListParam getEmptyImageListParam() {
        ImageListParam param = new ImageListParam();
        param.mIsEmptyImageList = true;
        return param;
    }

    /** Videos when the param includes videos only, else photos. */
    public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
        // A set empty flag, a null resolver or location NONE all give the empty list, so later
        // steps can rely on a resolver and a real volume.
        if (param.mIsEmptyImageList || cr == null || param.mLocation == DataLocation.NONE) {
            return makeEmptyImageList();
        }
        boolean internal = param.mLocation == DataLocation.INTERNAL;
        // Videos are chosen only when the image bit is clear and the video bit is set: inclusion 4
        // gives a VideoList, while 5 (both) or 0 falls through to an ImageList.
        if ((param.mInclusion & INCLUDE_IMAGES) == 0 && (param.mInclusion & INCLUDE_VIDEOS) != 0) {
            Uri uri = internal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            return new VideoList(cr, uri, param.mSort, param.mBucketId);
        }
        Uri uri = internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return new ImageList(cr, uri, param.mSort, param.mBucketId);
    }

    public static IImageList makeEmptyImageList() {
        // The empty list is stateless. Its count is 0, every lookup returns null or -1, and each
        // getBucketIds call returns a new empty map.
        return new IImageList() {
            @Override
            public void openCursor() {
            }

            @Override
            public void close() {
            }

            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public IImage getImageAt(int index) {
                return null;
            }

            @Override
            public IImage getImageForUri(Uri uri) {
                return null;
            }

            @Override
            public int getImageIndex(IImage image) {
                return -1;
            }

            @Override
            public HashMap<String, String> getBucketIds() {
                return new HashMap<String, String>();
            }
        };
    }

    /** True while the media scanner scans the external volume. */
    public static boolean isMediaScannerScanning(ContentResolver cr) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // The scanner URI reports the volume being scanned. Only a single row naming
            // "external" counts as scanning.
            cursor = cr.query(MediaStore.getMediaScannerUri(), new String[]{MediaStore.MEDIA_SCANNER_VOLUME},
                    null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            // A failing query counts as not scanning; the finally block closes the cursor in every
            // case.
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The camera folder is DCIM/100ANDRO, the name computers (OS X among them) expect of a camera
     * card; it is made when missing.
     */
    public static void ensureOSXCompatibleFolder() {
        // The folder is under the external storage root; mkdirs runs only when the folder is
        // missing, and its result is ignored.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/100ANDRO");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
