/*
 * Tracks the parts of files uploaded in blocks, keeping one SQLite row per block with the source
 * path, server file id, secret, index, part path, state and size. Every call takes the database
 * from the caller's BlockUploadDBAdapter. Blocks are written together by insert and marked one at
 * a time through updateBlockState by file id and index. They are read back by source path in index
 * order and removed together by source path.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The blocks of the files being uploaded in parts, one row per block, found by the path of the
 * source file. A null source path has no blocks.
 */
public class TableBlockUpload extends BaseDao {
    public static final String TABLE_NAME = "TbBlockUpload";
    /**
     * updateBlockState reaches a row through fileId and blockIndex, while reads and deletes go
     * through srcPath.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, srcPath TEXT, fileId INTEGER, secret TEXT, blockIndex INTEGER, indexPath TEXT, state INTEGER, size INTEGER)";

    public static TableBlockUpload instance;

    /**
     * One block of a file. state: 0 pending, 1 uploaded, 2 failed.
     */
    public static class FileBlock {
        public String srcPath;
        public String secret;
        public long fileId;
        /**
         * Stored in the blockIndex column, which getFileBlocks sorts by.
         */
        public int index;
        public String indexPath;
        public int state;
        public long size;
    }

    public static TableBlockUpload Instance() {
        if (instance == null) {
            instance = new TableBlockUpload();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Hands the old version and this table's name to rebuildBefore31.
        rebuildBefore31(db, oldVersion, TABLE_NAME);
    }

    public synchronized boolean haveBlocks(BlockUploadDBAdapter adapter, String srcPath) {
        // Reads every block row just to test for one. A query that fails counts as having no
        // blocks.
        return !getFileBlocks(adapter, srcPath).isEmpty();
    }

    /**
     * The blocks of the file in index order; empty when there are none.
     */
    public synchronized ArrayList<FileBlock> getFileBlocks(BlockUploadDBAdapter adapter, String srcPath) {
        ArrayList<FileBlock> list = new ArrayList<FileBlock>();
        // Returns the empty list without touching the database.
        if (srcPath == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            // All columns, matched on the exact srcPath and sorted by blockIndex ascending. An
            // exception ends the loop and returns the blocks read before it.
            cursor = adapter.getDB().query(TABLE_NAME, null, "srcPath=?", new String[]{srcPath},
                    null, null, "blockIndex");
            while (cursor.moveToNext()) {
                FileBlock block = new FileBlock();
                block.srcPath = cursor.getString(cursor.getColumnIndexOrThrow("srcPath"));
                block.secret = cursor.getString(cursor.getColumnIndexOrThrow("secret"));
                block.fileId = cursor.getLong(cursor.getColumnIndexOrThrow("fileId"));
                block.index = cursor.getInt(cursor.getColumnIndexOrThrow("blockIndex"));
                block.indexPath = cursor.getString(cursor.getColumnIndexOrThrow("indexPath"));
                block.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                block.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
                list.add(block);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Bytes of the file's blocks that are uploaded.
     */
    public synchronized long getuploadedSize(BlockUploadDBAdapter adapter, String srcPath) {
        long size = 0;
        for (FileBlock block : getFileBlocks(adapter, srcPath)) {
            // Only state 1 counts. For example, blocks of 512, 512 and 300 bytes with states 1, 0
            // and 1 give 812.
            if (block.state == 1) {
                size += block.size;
            }
        }
        return size;
    }

    /**
     * Stores all blocks in one transaction; none are stored when one fails.
     */
    public synchronized void insert(BlockUploadDBAdapter adapter, ArrayList<FileBlock> blocks) {
        SQLiteDatabase db = adapter.getDB();
        // One transaction covers all rows, so a set that is only partly written is rolled back as
        // a whole.
        db.beginTransaction();
        try {
            for (FileBlock block : blocks) {
                ContentValues values = new ContentValues();
                values.put("srcPath", block.srcPath);
                values.put("fileId", block.fileId);
                values.put("secret", block.secret);
                values.put("blockIndex", block.index);
                values.put("indexPath", block.indexPath);
                values.put("state", block.state);
                values.put("size", block.size);
                if (db.insert(TABLE_NAME, null, values) < 0) {
                    // Returning here skips setTransactionSuccessful, so endTransaction in finally
                    // rolls back the rows already inserted. The method returns normally in either
                    // case.
                    return;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path and commits only when setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    public synchronized void updateBlockState(BlockUploadDBAdapter adapter, long fileId, int index, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        try {
            // When no row matches fileId and blockIndex, nothing changes and no error is raised.
            adapter.getDB().update(TABLE_NAME, values, "fileId=? AND blockIndex=?",
                    new String[]{Long.toString(fileId), Integer.toString(index)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void delete(BlockUploadDBAdapter adapter, String srcPath) {
        // Returns at once for a null path, as getFileBlocks does.
        if (srcPath == null) {
            return;
        }
        try {
            adapter.getDB().delete(TABLE_NAME, "srcPath=?", new String[]{srcPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
