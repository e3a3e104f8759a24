/*
 * Keeps one JSON row per baby, with bid copied into a column of its own so rows can be found
 * without parsing the JSON; update overwrites the matching row or inserts one when there is none.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.util.GsonUtil;

/**
 * The babies as this device last changed them.
 */
public class BabyDao extends BaseDao {
    public static final String TABLE_NAME = "TbBaby";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, bid INTEGER, data TEXT)";

    public static BabyDao instance;

    public static BabyDao Instance() {
        if (instance == null) {
            instance = new BabyDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Coming from a schema below 31, the table is dropped and recreated, so every stored baby
        // is lost.
        rebuildBefore31(db, oldVersion, TABLE_NAME);
    }

    /** The stored baby, or null. */
    public synchronized BabyData queryBaby(long bid) {
        return query(TABLE_NAME, "bid=?", new String[]{String.valueOf(bid)}, null, BabyData.class);
    }

    /** Rewrites the baby's row, adding it when it has none. */
    public synchronized int update(BabyData baby) {
        // The count is 0 when no row has this bid, which sends the baby to insertObj. For example,
        // the first save of bid 5 updates nothing, inserts one row and returns 1; if several rows
        // share a bid, all of them are rewritten and the count is above 1.
        int count = update(TABLE_NAME, "bid=?", new String[]{String.valueOf(baby.getBID())}, baby);
        if (count == 0) {
            count = insertObj(TABLE_NAME, baby);
        }
        return count;
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("bid", ((BabyData) obj).getBID());
    }
}
