/*
 * Gives indexed, cached access to media store rows through a cursor that subclasses create and
 * read, optionally filtered to one bucket and ordered by date taken. openCursor must run before
 * getCount, getImageAt or the uri lookups return anything. close drops both the cursor and the
 * per-index cache, so images built before close are not reused after it. Subclasses supply
 * createCursor, getImageId and loadImageFromCursor, and can build their query from sortOrder,
 * whereClause and whereClauseArgs. getBucketIds runs its own query with the same filter and order.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * A list over a media store cursor, newest first (ImageManager.SORT_DESCENDING) or oldest first,
 * optionally of one folder (bucket).
 */
public abstract class BaseImageList implements IImageList {
    protected final ContentResolver mContentResolver;
    protected final Uri mBaseUri;
    protected final int mSort;
    protected final String mBucketId;
    /**
     * Null until openCursor and again after close; every reader here treats null as an empty list.
     */
    protected Cursor mCursor;
    /**
     * Keyed by cursor position, so it only matches the cursor it was filled from; close clears it.
     */
    private final HashMap<Integer, BaseImage> cache = new HashMap<Integer, BaseImage>();

    public BaseImageList(ContentResolver cr, Uri uri, int sort, String bucketId) {
        mContentResolver = cr;
        mBaseUri = uri;
        mSort = sort;
        mBucketId = bucketId;
    }

    protected abstract Cursor createCursor();

    protected abstract long getImageId(Cursor cursor);

    protected abstract BaseImage loadImageFromCursor(Cursor cursor);

    @Override
    public void openCursor() {
        // Calling it again while open keeps the existing cursor and its cached images.
        if (mCursor == null) {
            mCursor = createCursor();
        }
    }

    @Override
    public void close() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        cache.clear();
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public IImage getImageAt(int index) {
        if (mCursor == null || index < 0 || index >= mCursor.getCount()) {
            return null;
        }
        BaseImage image = cache.get(index);
        // Only a cache miss moves the cursor. A failed move leaves image null and caches nothing,
        // so the next call tries again.
        if (image == null && mCursor.moveToPosition(index)) {
            image = loadImageFromCursor(mCursor);
            cache.put(index, image);
        }
        return image;
    }

    @Override
    public IImage getImageForUri(Uri uri) {
        int index = indexOfUri(uri);
        return index < 0 ? null : getImageAt(index);
    }

    @Override
    public int getImageIndex(IImage image) {
        return image == null ? -1 : indexOfUri(image.fullSizeImageUri());
    }

    private int indexOfUri(Uri uri) {
        if (mCursor == null || uri == null) {
            return -1;
        }
        long id;
        try {
            // parseId reads the last path segment as a number; a uri without one throws, which
            // counts as not found.
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
        // A linear scan over the shared cursor, so afterwards the cursor sits at the match or at
        // the last row.
        for (int i = 0; i < mCursor.getCount(); i++) {
            if (mCursor.moveToPosition(i) && getImageId(mCursor) == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public HashMap<String, String> getBucketIds() {
        Uri storeUri = mBaseUri.buildUpon().appendQueryParameter("distinct", "true").build();
        Cursor cursor = MediaStore.Images.Media.query(mContentResolver, storeUri,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID},
                whereClause(), whereClauseArgs(), sortOrder());
        HashMap<String, String> hash = new HashMap<String, String>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Keyed by bucket id, with the display name as the value; a later row with the
                    // same id overwrites the earlier one.
                    hash.put(cursor.getString(1), cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return hash;
    }

    /** Newest first unless SORT_ASCENDING; the id breaks ties. */
    protected String sortOrder() {
        // Any value other than SORT_ASCENDING gives descending; ascending yields "datetaken ASC,
        // _id ASC".
        String order = mSort == ImageManager.SORT_ASCENDING ? " ASC" : " DESC";
        return MediaStore.Images.Media.DATE_TAKEN + order + ", " + MediaStore.Images.Media._ID + order;
    }

    protected String whereClause() {
        // A null selection and null args together mean every bucket; a given id is passed as a
        // bound argument rather than placed in the SQL text.
        return mBucketId == null ? null : MediaStore.Images.Media.BUCKET_ID + " = ?";
    }

    protected String[] whereClauseArgs() {
        return mBucketId == null ? null : new String[]{mBucketId};
    }

    protected Uri contentUri(long id) {
        // Appends the row id as the last path segment, the form that indexOfUri parses back.
        return ContentUris.withAppendedId(mBaseUri, id);
    }
}
