/*
 * Records posted files with their actid, filename, parent folder and fid as columns, plus the
 * whole CloudFile as JSON. The picker looks files up by folder through queryCloudFile. updateActId
 * and updateFileId change single columns only, so afterDataFromCursor reads actid and fid back
 * from their columns, overwriting the values held in the stale JSON.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's files that were posted: a photo by its path, a video by its original file name,
 * with the activity and, once uploaded, the server's file id. The media picker marks them as
 * being in the cloud already.
 */
public class CloudFileDao extends BaseDao {
    public static final String TABLE_NAME = "TbCloudFile";
    /**
     * dir holds the parent folder of filename, or "" when it has none; queries filter on it, and
     * on actid with filename.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, actid INTEGER, filename TEXT, dir TEXT, fid INTEGER, data TEXT)";

    public static CloudFileDao instance;

    /**
     * Stored whole as JSON in data, but actid and fid in that JSON can be out of date because the
     * column updates leave data unchanged.
     */
    public static class CloudFile {
        public long actid;
        public String filename;
        public long fid;
    }

    public static CloudFileDao Instance() {
        if (instance == null) {
            instance = new CloudFileDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    /**
     * Has no upgrade step, so the table and its rows survive every version change.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized int insert(CloudFile file) {
        return insertObj(TABLE_NAME, file);
    }

    /** The files posted from the folder. */
    public synchronized ArrayList<CloudFile> queryCloudFile(String dir) {
        // A null dir becomes "", which matches the rows whose filename was null or had no parent
        // folder.
        return queryList(TABLE_NAME, "dir=?", new String[]{dir == null ? "" : dir}, null, null, CloudFile.class);
    }

    /** The local activity became the server's one. */
    public synchronized void updateActId(long oldActid, long newActid) {
        ContentValues values = new ContentValues();
        values.put("actid", newActid);
        // Changes only the actid column and leaves the JSON holding the old id; reads still see
        // the new one because afterDataFromCursor takes actid from the column.
        updateColumns(values, "actid=?", new String[]{String.valueOf(oldActid)});
    }

    public synchronized void updateFileId(long actid, String filename, long fid) {
        // A null filename could never match the equality in the filter, so the call returns
        // without touching the table.
        if (filename == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("fid", fid);
        updateColumns(values, "actid=? AND filename=?", new String[]{String.valueOf(actid), filename});
    }

    public synchronized void deleteByActId(long actid) {
        delete(TABLE_NAME, "actid=?", new String[]{String.valueOf(actid)});
    }

    private void updateColumns(ContentValues values, String where, String[] args) {
        try {
            getDB().update(TABLE_NAME, values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        super.objectToContentValues(obj, values);
        CloudFile file = (CloudFile) obj;
        values.put("actid", file.actid);
        values.put("filename", file.filename);
        // For "/sdcard/DCIM/a.jpg" the dir is "/sdcard/DCIM", while a bare "a.mp4" has no parent
        // and is stored with dir "".
        String dir = file.filename == null ? null : new File(file.filename).getParent();
        values.put("dir", dir == null ? "" : dir);
        values.put("fid", file.fid);
    }

    @Override
    public void afterDataFromCursor(Cursor cursor, Object obj) {
        CloudFile file = (CloudFile) obj;
        // The columns win over the JSON here, because they are where updateActId and updateFileId
        // write.
        file.actid = cursor.getLong(cursor.getColumnIndexOrThrow("actid"));
        file.fid = cursor.getLong(cursor.getColumnIndexOrThrow("fid"));
    }
}
