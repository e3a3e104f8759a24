/*
 * Records, per baby, the last time each kind of list was fetched, in one SQLite table whose rows
 * are keyed by bid, kind, year, month and type. The public methods map each list kind onto that
 * key, filling the fields a kind does not use with 0. They write through replace and read through
 * query. Every public method is synchronized, so the delete-then-insert in replace is not
 * interleaved with other calls through these methods on the shared instance.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * When each of a baby's lists was last read from the server: activities of a month and media type,
 * the month statistics, and the media statistics. A time of 0, or none, asks for a refresh.
 */
public class RefreshTimeDao extends BaseDao {
    public static final String TABLE_NAME = "TbRefreshTime";
    /**
     * The five key columns plus time. Nothing in the schema makes the key unique; replace keeps it
     * unique by deleting the old row before inserting.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, bid INTEGER, kind INTEGER, year INTEGER, month INTEGER, type INTEGER, time INTEGER)";

    /** Kinds of list. */
    public static final int KIND_ACTIVITY = 0;
    public static final int KIND_STATIS = 1;
    public static final int KIND_MEDIA_STATIS = 2;

    public static RefreshTimeDao instance;

    public static RefreshTimeDao Instance() {
        if (instance == null) {
            instance = new RefreshTimeDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void replaceActivityRefreshTime(long bid, int year, int month, int type, long time) {
        replace(bid, KIND_ACTIVITY, year, month, type, time);
    }

    public synchronized long queryActivityRefreshTime(long bid, int year, int month, int type) {
        return query(bid, KIND_ACTIVITY, year, month, type);
    }

    public synchronized void replaceStatisRefreshTime(long bid, int year, int month, long time) {
        // Month statistics have no media type, so type is stored as 0; queryStatisRefreshTime uses
        // the same 0 to find the row.
        replace(bid, KIND_STATIS, year, month, 0, time);
    }

    public synchronized long queryStatisRefreshTime(long bid, int year, int month) {
        return query(bid, KIND_STATIS, year, month, 0);
    }

    public synchronized void replaceMediaStatisRefreshTime(long bid, long time) {
        // Media statistics cover the whole baby, so year, month and type are all 0 in both writing
        // and reading.
        replace(bid, KIND_MEDIA_STATIS, 0, 0, 0, time);
    }

    public synchronized long queryMediaStatisRefreshTime(long bid) {
        return query(bid, KIND_MEDIA_STATIS, 0, 0, 0);
    }

    private static final String WHERE = "bid=? AND kind=? AND year=? AND month=? AND type=?";

    private static String[] args(long bid, int kind, int year, int month, int type) {
        return new String[]{String.valueOf(bid), String.valueOf(kind), String.valueOf(year),
                String.valueOf(month), String.valueOf(type)};
    }

    /**
     * Deleting every row with the same key before inserting keeps at most one row per key. The two
     * steps share no transaction. If the insert does not happen, the key is left with no row, and
     * query then returns 0.
     */
    private void replace(long bid, int kind, int year, int month, int type, long time) {
        try {
            SQLiteDatabase db = getDB();
            db.delete(TABLE_NAME, WHERE, args(bid, kind, year, month, type));
            ContentValues values = new ContentValues();
            values.put("bid", bid);
            values.put("kind", kind);
            values.put("year", year);
            values.put("month", month);
            values.put("type", type);
            values.put("time", time);
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long query(long bid, int kind, int year, int month, int type) {
        Cursor cursor = null;
        try {
            // Reads only the time column, with a limit of "1", so at most one row is examined.
            cursor = getDB().query(TABLE_NAME, new String[]{"time"}, WHERE, args(bid, kind, year, month, type),
                    null, null, null, "1");
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Both a missing row and a query that threw end here with 0.
        return 0;
    }
}
