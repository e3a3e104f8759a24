/*
 * Queries the media store for photos of four MIME types, optionally narrowed to one bucket
 * (folder), and turns each cursor row into an Image. createCursor combines whereClause,
 * whereClauseArgs and sortOrder into one query with PROJECTION. The placeholders of whereClause
 * and the entries of whereClauseArgs must stay in step. loadImageFromCursor then reads each column
 * by its position in PROJECTION, so reordering that array changes what every index means.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The photos of the media store (JPEG, PNG, GIF, WEBP), of one folder when a bucket is given.
 */
class ImageList extends BaseImageList {
    /**
     * These four entries fill the four placeholders of whereClause in this order, so adding a type
     * also needs another "?" there.
     */
    private static final String[] IMAGE_MIME_TYPES = {"image/jpeg", "image/png", "image/gif", "image/webp"};

    /** Read by index in loadImageFromCursor. */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
    };

    ImageList(ContentResolver cr, Uri uri, int sort, String bucketId) {
        super(cr, uri, sort, bucketId);
    }

    @Override
    protected long getImageId(Cursor cursor) {
        // Index 0 is _ID in PROJECTION.
        return cursor.getLong(0);
    }

    @Override
    protected BaseImage loadImageFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String path = cursor.getString(1);
        long dateTaken = cursor.getLong(2);
        // A zero DATE_TAKEN falls back to DATE_MODIFIED (column 5), which is in seconds; for
        // example 1500 becomes 1500000 ms.
        if (dateTaken == 0) {
            // seconds
            dateTaken = 1000 * cursor.getLong(5);
        }
        String title = cursor.getString(3);
        // A missing or empty title falls back to the file path.
        if (title == null || title.length() == 0) {
            title = path;
        }
        // The cursor row position becomes the image's index within the list.
        Image image = new Image(this, mContentResolver, id, cursor.getPosition(), contentUri(id), path,
                cursor.getString(4), dateTaken, title);
        image.setRotation(cursor.getInt(6));
        image.setSize(cursor.getInt(7), cursor.getInt(8));
        return image;
    }

    @Override
    protected String whereClause() {
        String mime = MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?, ?)";
        // With a bucket, a fifth placeholder is added after the four MIME ones, and
        // whereClauseArgs puts the bucket id last to match it.
        return mBucketId == null ? mime : mime + " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
    }

    @Override
    protected String[] whereClauseArgs() {
        if (mBucketId == null) {
            return IMAGE_MIME_TYPES;
        }
        // For bucket "b" the args are the four MIME types followed by "b"; without a bucket the
        // shared constant array is returned as it is.
        String[] args = new String[IMAGE_MIME_TYPES.length + 1];
        System.arraycopy(IMAGE_MIME_TYPES, 0, args, 0, IMAGE_MIME_TYPES.length);
        args[args.length - 1] = mBucketId;
        return args;
    }

    @Override
    protected Cursor createCursor() {
        try {
            // Any exception from the query yields a null cursor, which callers of createCursor
            // must handle.
            return MediaStore.Images.Media.query(mContentResolver, mBaseUri, PROJECTION, whereClause(),
                    whereClauseArgs(), sortOrder());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A photo of the list. */
    static class Image extends BaseImage {
        Image(BaseImageList container, ContentResolver cr, long id, int index, Uri uri, String dataPath,
              String mimeType, long dateTaken, String title) {
            super(container, cr, id, index, uri, dataPath, mimeType, dateTaken, title);
        }

        void setRotation(int degrees) {
            // Normalises any angle into 0..359: -90 gives ((-90 % 360) + 360) % 360 = 270, and 450
            // gives 90.
            mRotation = ((degrees % 360) + 360) % 360;
        }

        void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
