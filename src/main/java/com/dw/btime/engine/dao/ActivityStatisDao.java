/*
 * Stores ActivityStatis entries per baby in one SQLite table, each as JSON in data, keyed by bid
 * and a timeseg built from a year and month. Callers insert a batch for one segment, delete by
 * segment and query by segment. All three go through computeTimeSeg, so the same year and month
 * always map to the same key.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.activity.api.ActivityStatis;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityStatisDao extends BaseDao {
    public static final String TABLE_NAME      = "TbActivityStatis";
    public static final String TABLE_SCHEMA    = "(id INTEGER primary key autoincrement, bid INTEGER, timeseg INTEGER, data TEXT )";

    public static ActivityStatisDao instance;

    public static ActivityStatisDao Instance(){
        if(instance == null){
            instance = new ActivityStatisDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 9 tables lack timeseg, so the column is added with default 0 and the version is
        // treated as 10. If the ALTER fails, oldVersion stays 9, and the table is dropped and
        // rebuilt below.
        if(oldVersion >= 9 && oldVersion == 9){
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN timeseg INTEGER NOT NULL DEFAULT 0;");
                db.setTransactionSuccessful();
                oldVersion = 10;
            } catch (SQLException e) {
                e.printStackTrace();
            }finally{
                db.endTransaction();
            }
        }
        // schemas from version 10 on are compatible; older tables are rebuilt
        if(oldVersion >= 10){
            oldVersion = 31;
        }
        if(oldVersion == 31){
            return;
        }
        // Dropping loses all statistics, and onCreate recreates the table empty.
        dropTable(db, TABLE_NAME);
        onCreate(db);
    }

    /**
     * Every row of the batch gets the same timeseg. If the transaction cannot start or any insert
     * fails, 0 is returned and no rows are kept; otherwise the count of inserted rows is returned.
     */
    public synchronized int insert(List<ActivityStatis> list, int year, int month){
        if(list == null)
            return 0;
        int size = list.size();
        int timeseg = computeTimeSeg(year, month);
        ContentValues[] arrPs = new ContentValues[size];
        for(int i = 0; i < size; i++){
            ContentValues values = new ContentValues();
            objectToContentValues(list.get(i), values);
            values.put("timeseg", timeseg);
            arrPs[i] = values;
        }
        SQLiteDatabase dbDatabase = getDB();
        int total = 0;
        try {
            dbDatabase.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            for(int i = 0; i < size; i++){
                if(dbDatabase.insert(TABLE_NAME, null, arrPs[i]) >= 0)
                    total++;
                else{
                    // a failed insert rolls back the whole batch
                    return 0;
                }
            }
            // An exception before this point skips it, so endTransaction rolls back the rows
            // already inserted.
            dbDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                dbDatabase.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return total;

    }

    public synchronized void deletaAll(){
        deleteAll(TABLE_NAME);
    }

    public synchronized void deleteAll(long bid, int year, int month){
        // Clears one baby's rows for one segment, so a following insert for the same year and
        // month does not add to old rows.
        String strWhere = "bid=" + bid + " AND timeseg=" + computeTimeSeg(year, month);
        delete(TABLE_NAME, strWhere, null);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        try {
            values.put("data", GsonUtil.createGson().toJson(obj));
            ActivityStatis statis = (ActivityStatis)obj;
            values.put("bid", statis.getBid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized ArrayList<ActivityStatis> queryStatisList(long bid, int year, int month) {
        String strWhere = "bid=" + bid + " AND timeseg=" + computeTimeSeg(year, month);
        // No sort order is given, so row order is left to SQLite.
        return queryList(TABLE_NAME, strWhere, null, null, null, ActivityStatis.class);
    }

    /**
     * Encodes the segment as year*100+month, as the year alone when month is 0, or as 0 when both
     * are 0. Example: year=12 and month=3 give 1203, and year=12 and month=0 give 12.
     */
    public final int computeTimeSeg(int year, int month){
        int timeseg = 0;
        if(year != 0 || month != 0){
            if(month == 0)
                timeseg = year;
            else
                timeseg = year * 100 + month;
        }
        return timeseg;
    }

}
