/*
 * Holds an entry's fixed details as given at construction. The size is read from the file's header
 * only when the stored width or height is not positive. miniThumbBitmap decodes the file scaled
 * down by a power of two toward the expected size, then rotates it by the stored rotation.
 * Equality and hashing go by the uri alone.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

/**
 * A media store entry: its uri, file, type and time. A photo also knows its size and rotation.
 */
public abstract class BaseImage implements IImage {
    /** The size a thumbnail aims at when none is set. */
    private static final int DEFAULT_THUMB_SIZE = 96;

    protected final BaseImageList mContainer;
    protected final ContentResolver mContentResolver;
    protected final long mId;
    protected final int mIndex;
    protected final Uri mUri;
    protected final String mDataPath;
    protected final String mMimeType;
    protected final long mDateTaken;
    protected final String mTitle;
    protected int mWidth;
    protected int mHeight;
    protected int mRotation;
    /**
     * Used only by the sample-size loop in miniThumbBitmap; both values can be changed through the
     * setters.
     */
    private int expectWidth = DEFAULT_THUMB_SIZE;
    private int expectHeight = DEFAULT_THUMB_SIZE;

    protected BaseImage(BaseImageList container, ContentResolver cr, long id, int index, Uri uri,
                        String dataPath, String mimeType, long dateTaken, String title) {
        mContainer = container;
        mContentResolver = cr;
        mId = id;
        mIndex = index;
        mUri = uri;
        mDataPath = dataPath;
        mMimeType = mimeType;
        mDateTaken = dateTaken;
        mTitle = title;
    }

    @Override
    public Uri fullSizeImageUri() {
        return mUri;
    }

    @Override
    public String getDataPath() {
        return mDataPath;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public long getDateTaken() {
        return mDateTaken;
    }

    @Override
    public int getDegreesRotated() {
        return mRotation;
    }

    /** The stored width, else the file's. */
    @Override
    public int getWidth() {
        // If the file cannot be read, the value stays at zero or below, and the header is read
        // again on every later call.
        if (mWidth <= 0) {
            readSize();
        }
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mHeight <= 0) {
            readSize();
        }
        return mHeight;
    }

    private void readSize() {
        // With no file path, the stored values are returned unchanged.
        if (mDataPath == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mDataPath, options);
        // A width and height are kept only when the header gave positive bounds, so a failed read
        // leaves the old values.
        if (options.outWidth > 0 && options.outHeight > 0) {
            mWidth = options.outWidth;
            mHeight = options.outHeight;
        }
    }

    @Override
    public void setExpectWidth(int width) {
        expectWidth = width;
    }

    @Override
    public void setExpectHeight(int height) {
        expectHeight = height;
    }

    /** The photo decoded near the expected size and turned upright. */
    @Override
    public Bitmap miniThumbBitmap() {
        if (mDataPath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the bounds, without decoding any pixels.
        BitmapFactory.decodeFile(mDataPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while halving again still keeps both sides at or above the expected
        // size. For example, a 4000×3000 file with an expected size of 96 stops at 16, since 32
        // would give a height of 93. The result then decodes to about 250×187.
        while (options.outWidth / (sample * 2) >= expectWidth && options.outHeight / (sample * 2) >= expectHeight) {
            sample *= 2;
        }
        // A fresh Options object decodes the pixels; the bounds-only flag would otherwise still be
        // set.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(mDataPath, options);
        } catch (OutOfMemoryError e) {
            // When there is not enough memory, the result is null, as it is for an unreadable
            // file.
            return null;
        }
        if (bitmap != null && mRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same bitmap, so the source is recycled only when a
            // new one was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object other) {
        // This matches any IImage with an equal uri. An entry with a null uri is not equal to
        // anything, not even itself.
        return other instanceof IImage && mUri != null && mUri.equals(((IImage) other).fullSizeImageUri());
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }
}
