/*
 * Keeps growth records as JSON rows, with gid, bid and recordTime copied into columns. Lists are
 * read per baby with the newest record time first, and rows are updated and deleted by gid, or
 * deleted per baby or all at once.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.growth.api.GrowthData;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The babies' growth records (height and weight at a time), as the server last gave them.
 */
public class GrowthDao extends BaseDao {
    public static final String TABLE_NAME = "TbGrowth";
    /**
     * recordTime holds milliseconds since the epoch, and 0 when the record has no time.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, gid INTEGER, bid INTEGER, recordTime INTEGER, data TEXT)";

    public static GrowthDao instance;

    public static GrowthDao Instance() {
        if (instance == null) {
            instance = new GrowthDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        rebuildBefore31(db, oldVersion, TABLE_NAME);
    }

    /**
     * The baby's newest records first, at most limit of them (all when limit is null).
     */
    public synchronized ArrayList<GrowthData> queryGrowthList(long bid, String limit) {
        // limit is passed as the SQL LIMIT text, such as "10"; null returns every record of the
        // baby.
        return queryList(TABLE_NAME, "bid=?", new String[]{String.valueOf(bid)}, "recordTime DESC", limit, GrowthData.class);
    }

    public synchronized int insert(GrowthData growthData) {
        return insertObj(TABLE_NAME, growthData);
    }

    public synchronized int insert(List<GrowthData> list) {
        // A null extra means the rows get only the columns from objectToContentValues; the whole
        // list is inserted in one transaction and returns 0 on any failure.
        return insertObjs(TABLE_NAME, list, null);
    }

    public synchronized int update(GrowthData growthData) {
        // Matched on gid, the record's own id; a record with no stored row is not inserted, and 0
        // is returned.
        return update(TABLE_NAME, "gid=?", new String[]{String.valueOf(growthData.getId())}, growthData);
    }

    public synchronized void deleteByGid(long gid) {
        delete(TABLE_NAME, "gid=?", new String[]{String.valueOf(gid)});
    }

    public synchronized void deleteByBid(long bid) {
        delete(TABLE_NAME, "bid=?", new String[]{String.valueOf(bid)});
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        GrowthData growthData = (GrowthData) obj;
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("gid", growthData.getId());
        values.put("bid", growthData.getBid());
        // A missing record time is stored as 0, so such records sort last in the DESC order of
        // queryGrowthList.
        values.put("recordTime", growthData.getRecordTime() != null ? growthData.getRecordTime().getTime() : 0L);
    }
}
