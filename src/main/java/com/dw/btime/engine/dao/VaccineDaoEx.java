/*
 * Caches baby vaccine records in one SQLite table, each row holding the record as Gson JSON plus
 * its id in vid and its baby in bid. Lists are read per baby in insertion order. Single records
 * are updated or removed by vid, and a whole baby's records or the entire table can be cleared.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The babies' vaccine records (a catalog vaccine's state or a custom one), as the server last
 * gave them.
 */
public class VaccineDaoEx extends BaseDao {
    public static final String TABLE_NAME = "TbBabyVaccine";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, vid INTEGER, bid INTEGER, data TEXT)";

    public static VaccineDaoEx instance;

    public static VaccineDaoEx Instance() {
        if (instance == null) {
            instance = new VaccineDaoEx();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passes the old version and this table's name to rebuildBefore31.
        rebuildBefore31(db, oldVersion, TABLE_NAME);
    }

    /**
     * The baby's records in the order they were stored, at most limit of them (all when limit is
     * null).
     */
    public synchronized ArrayList<BabyVaccineItem> queryVaccListByBid(long bid, String limit) {
        return queryList(TABLE_NAME, "bid=?", new String[]{String.valueOf(bid)}, "id", limit, BabyVaccineItem.class);
    }

    public synchronized int insertList(List<BabyVaccineItem> list) {
        return insertObjs(TABLE_NAME, list, null);
    }

    /** Returns how many rows changed. */
    public synchronized long updateVaccine(BabyVaccineItem item) {
        // Matches on vid alone, so every row holding this record id is rewritten, whatever its
        // bid.
        return update(TABLE_NAME, "vid=?", new String[]{String.valueOf(item.getId())}, item);
    }

    public synchronized void deleteVaccine(BabyVaccineItem item) {
        delete(TABLE_NAME, "vid=?", new String[]{String.valueOf(item.getId())});
    }

    public synchronized void delete(long bid) {
        // Removes every record of the baby. insertList only appends, so a refreshed list needs
        // this first to avoid duplicates.
        delete(TABLE_NAME, "bid=?", new String[]{String.valueOf(bid)});
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        BabyVaccineItem item = (BabyVaccineItem) obj;
        // Builds the row without the base conversion: the item as JSON, plus vid and bid taken
        // from it, the columns the selections above use.
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("vid", item.getId());
        values.put("bid", item.getBid());
    }
}
