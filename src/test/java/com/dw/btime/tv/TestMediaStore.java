package com.dw.btime.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store as a test fills it: photos and videos of the external volume in one
 * in-memory table, queried as the media store answers (a row by its uri, distinct on request).
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a new, empty store for the "media" authority. */
    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT, title TEXT,"
                + " mime_type TEXT, datetaken INTEGER, date_modified INTEGER, orientation INTEGER, width INTEGER,"
                + " height INTEGER, duration INTEGER, resolution TEXT, mini_thumb_magic INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT)");
        return true;
    }

    /** Adds a photo file taken at the time given; returns its uri. */
    public Uri addImage(File file, String mimeType, int width, int height, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put("kind", "images");
        values.put("_data", file.getAbsolutePath());
        values.put("title", file.getName());
        values.put("mime_type", mimeType);
        values.put("datetaken", dateTaken);
        values.put("date_modified", dateTaken / 1000);
        values.put("orientation", 0);
        values.put("width", width);
        values.put("height", height);
        values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        long id = db.insert("media", null, values);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** The kind of a uri ("images", "video") and the row id when it names one (else -1). */
    private static String[] kindAndId(Uri uri) {
        // content://media/external/images/media[/id]
        java.util.List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "";
        String id = seg.size() > 3 ? seg.get(3) : null;
        return new String[]{kind, id};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] kindAndId = kindAndId(uri);
        if (!kindAndId[0].equals("images") && !kindAndId[0].equals("video")) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("media");
        builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
        builder.appendWhere("kind = '" + kindAndId[0] + "'");
        if (kindAndId[1] != null) {
            builder.appendWhere(" AND _id = " + Long.parseLong(kindAndId[1]));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
