/*
 * Caches the mall's directory list in a SQLite table of serialized rows with no server-id column.
 * The list can therefore only be read whole, appended to or cleared. Reads order by the
 * autoincrement id, keeping the order of insertion.
 */
package com.dw.btime.engine.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.mall.api.MallDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * The mall's directories (its home page tabs), in their order.
 */
public class MallDirectoryDao extends BaseDao {
    public static final String TABLE_NAME = "TbMallDirectory";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, data TEXT)";

    public static MallDirectoryDao instance;

    public static MallDirectoryDao Instance() {
        if (instance == null) {
            instance = new MallDirectoryDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<MallDirectory> queryDirectories() {
        return queryList(TABLE_NAME, null, null, "id", null, MallDirectory.class);
    }

    /**
     * Appends without clearing, so a refreshed list needs deleteAll first; otherwise the old
     * directories stay ahead of the new ones.
     */
    public synchronized int insertDirectories(List<MallDirectory> directories) {
        return insertObjs(TABLE_NAME, directories, null);
    }

    public synchronized int deleteAll() {
        return deleteAll(TABLE_NAME);
    }
}
