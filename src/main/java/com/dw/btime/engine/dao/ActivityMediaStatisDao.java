/*
 * Stores ActivityStatis entries per baby and media type in one SQLite table, each as JSON in data,
 * with bid, type and timeseg copied into columns for lookup. The overridden objectToContentValues
 * has a fixed signature, so the mediaType field carries the type into it; insert and update set
 * that field before values are built. Every public data method is synchronized on the shared
 * instance, so the field is not changed between those steps.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.activity.api.ActivityStatis;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityMediaStatisDao extends BaseDao {
    public static final String TABLE_NAME = "TbActivityMediaStatis";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, bid INTEGER, type INTEGER, timeseg INTEGER, data TEXT )";

    public static ActivityMediaStatisDao instance;

    /**
     * Holds the last type passed to insert or update, and is written into the type column of every
     * row objectToContentValues builds afterwards.
     */
    public int mediaType;
    
    public static ActivityMediaStatisDao Instance(){
        if(instance == null){
            instance = new ActivityMediaStatisDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // schemas from version 22 on are compatible; older tables are rebuilt
        if(oldVersion >= 22){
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
     * All content values are built before the transaction starts. A null date yields timeseg 0,
     * otherwise the date's integer is stored through its string form. Returns the count of
     * inserted rows, or 0 when list is null, the transaction cannot start or an insert fails.
     */
    public synchronized int insert(int type,List<ActivityStatis> list){
        if(list == null)
            return 0;
        int size = list.size();
        this.mediaType = type;
        ContentValues[] arrPs = new ContentValues[size];
        for(int i = 0; i < size; i++){
            ContentValues values = new ContentValues();
            objectToContentValues(list.get(i), values);
            if(list.get(i).getDate() != null)
                values.put("timeseg", Integer.toString(list.get(i).getDate()));
            else
                values.put("timeseg", 0);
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
    
    public synchronized void deleteByType(long bid,int type){
        // Removes one baby's rows of one media type, across all time segments.
        String strWhere = "bid=" + bid + " AND type=" + type;
        delete(TABLE_NAME, strWhere, null);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        try {
            values.put("data", GsonUtil.createGson().toJson(obj));
            ActivityStatis statis = (ActivityStatis)obj;
            values.put("bid", statis.getBid());
            values.put("type", mediaType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public synchronized ArrayList<ActivityStatis> queryStatisList(long bid,int type) {
        String strWhere = "bid=" + bid + " AND type=" + type;
        // Returns the newest time segment first, by the numeric timeseg column.
        String sortOrder = "timeseg desc";
        return queryList(TABLE_NAME, strWhere, null, sortOrder, null, ActivityStatis.class);
    }
    
    public synchronized int update(int type,ActivityStatis statis){
        // Finds the row by bid, timeseg and type, treating a null date as timeseg 0 as insert
        // does. mediaType is set first, so any objectToContentValues call that follows writes this
        // type.
        int timeseg = 0;
        if(statis.getDate() != null){
            timeseg = statis.getDate();
        }
        mediaType = type;
        String strWhere = "bid = " + statis.getBid() + " AND timeseg = " + timeseg + " AND type=" + type ;    
        return update(TABLE_NAME, strWhere, null, statis);
    }
}
