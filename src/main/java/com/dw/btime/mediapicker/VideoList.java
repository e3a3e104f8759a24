/*
 * Queries the media store for videos of four MIME types, optionally limited to one bucket
 * (folder), and turns each result row into a VideoObject. The query filter comes from whereClause
 * and whereClauseArgs, which must agree: four MIME placeholders, plus one bucket placeholder when
 * mBucketId is set. createCursor runs the row query, getBucketIds runs a distinct query for bucket
 * names, and loadImageFromCursor reads columns by position, so its indexes depend on the order of
 * the projection array.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

public class  VideoList extends BaseImageList {
    private final static String[] videoMimeTypes = {
            "video/mp4", "video/3gp", "video/3gpp", "video/3gpp2"
    };

    private final static String [] projection =  {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.MINI_THUMB_MAGIC,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.RESOLUTION,
    };

    @Override
    protected long getImageId(Cursor cursor) {
        // Column 0 is _ID in the projection, so this is the row's media id.
        return cursor.getLong(0);
    }

    @Override
    protected BaseImage loadImageFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String path = cursor.getString(1);
        long dateTaken = cursor.getLong(2);
        if (dateTaken == 0) {
            // If there is no date taken, look for the date modified.
            // Convert it to milliseconds, because date taken is in
            // milliseconds.
            long dateModified = cursor.getLong(6);
            // Date modified is in seconds, for example 1500000000 becomes 1500000000000 ms.
            dateTaken = 1000 * dateModified;
        }
        String title = cursor.getString(3);
        String mimeType = cursor.getString(5);
        // A null or empty title falls back to the file path, so the item always has a non-empty
        // label when the path is non-empty.
        if (title == null || title.length() == 0) {
            title = path;
        }

        long duration = cursor.getLong(7);
        String resolution = cursor.getString(8);

        // The cursor position is passed along with the id, so the object records which row it came
        // from.
        return new VideoObject(this,
                        mContentResolver, id, cursor.getPosition(),
                        contentUri(id), path, mimeType,
                        dateTaken, title);
    }

    public VideoList(ContentResolver cr, Uri uri, int sort, String folderIds) {
        super(cr, uri, sort, folderIds);

    }
    @Override
    public HashMap<String, String> getBucketIds() {
        // Note: error checking omitted for clarity.
        Uri storeUri = mBaseUri.buildUpon()
                .appendQueryParameter("distinct", "true")
                .build();
        // The distinct=true query parameter asks for unique bucket rows; results map bucket id to
        // display name.
        Cursor cursor = MediaStore.Images.Media.query(
                mContentResolver, storeUri,
                new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.BUCKET_ID},
                whereClause(), whereClauseArgs(),
                sortOrder());

        try {
            HashMap<String, String> hash = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                String bucket = cursor.getString(1);
                String name = cursor.getString(0);
                // If a bucket id appears more than once, the last display name read wins.
                hash.put(bucket, name);
            }
            return hash;
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
    }

    protected String whereClause() {
        // The four placeholders match the four entries of videoMimeTypes; the bucket variant adds
        // a fifth for mBucketId.
        return mBucketId == null
                ? "("
                + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?, ?))"
                : "("
                + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?, ?)) AND "
                + MediaStore.Images.Media.BUCKET_ID + " = ?";
    }

    protected String[] whereClauseArgs() {
        String[] args;
        if (mBucketId != null) {
            // With a bucket set, the args are the four MIME types followed by the bucket id, five
            // in total, matching the fifth placeholder.
            args = new String[videoMimeTypes.length + 1];
            System.arraycopy(videoMimeTypes, 0, args, 0, videoMimeTypes.length);
            args[args.length - 1] = mBucketId;
        } else {
            // Without a bucket, the shared static array itself is returned.
            args = videoMimeTypes;
        }
        return args;
    }
    @Override
    protected Cursor createCursor() {
        Cursor c = null;
        try {
            // Any exception from the query is printed and null is returned, so callers must handle
            // a null cursor.
            c = MediaStore.Images.Media.query(
                    mContentResolver, mBaseUri,
                    projection,
                    whereClause(), whereClauseArgs(),
                    sortOrder());
        }catch(Exception e){
            e.printStackTrace();
        }
        return c;
    }
}
