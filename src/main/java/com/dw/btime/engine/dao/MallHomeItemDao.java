/*
 * Caches each mall directory's home page items in one SQLite table, tagging every row with the
 * directory id in did. One directory's items can then be read, replaced or dropped without
 * touching the others. Reads order by the autoincrement id, so the items come back in insertion
 * order.
 */
package com.dw.btime.engine.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.mall.api.MallHomeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a mall directory's home page, in their order.
 */
public class MallHomeItemDao extends BaseDao {
    public static final String TABLE_NAME = "TbMallHomeItem";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, did INTEGER, data TEXT)";

    public static MallHomeItemDao instance;

    public static MallHomeItemDao Instance() {
        if (instance == null) {
            instance = new MallHomeItemDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<MallHomeItem> queryHomeItems(long did) {
        return queryList(TABLE_NAME, "did=?", new String[]{String.valueOf(did)}, "id", null, MallHomeItem.class);
    }

    public synchronized int insertHomeItems(long did, List<MallHomeItem> items) {
        // Hands the base insert the column name did and its value, so every item row is stored
        // under this directory. Existing rows of the directory remain, so replacing its items
        // takes deleteByDid first.
        return insertObjs(TABLE_NAME, items, "did", did);
    }

    public synchronized int deleteByDid(long did) {
        return delete(TABLE_NAME, "did=?", new String[]{String.valueOf(did)});
    }

    public synchronized int deleteAll() {
        return deleteAll(TABLE_NAME);
    }
}
