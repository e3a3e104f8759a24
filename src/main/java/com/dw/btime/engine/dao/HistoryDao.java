/*
 * Stores typed words as JSON strings with a type column, and reads them back newest first by
 * ordering on the autoincrement id. insertList reverses its input before inserting so that the
 * list's first word gets the highest id.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Words the user typed before, newest first, kept per kind (type).
 */
public class HistoryDao extends BaseDao {
    public static final String TABLE_NAME = "TbHistory";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, type INTEGER, data TEXT)";

    public static HistoryDao instance;

    public static HistoryDao Instance() {
        if (instance == null) {
            instance = new HistoryDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    /**
     * Has no upgrade step, so the words are kept across versions.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The newest count words of the type. */
    public synchronized List<String> queryList(int count, int type) {
        // Each row's data is a JSON string that Gson reads back as a String; count becomes the SQL
        // LIMIT.
        return queryList(TABLE_NAME, "type=?", new String[]{String.valueOf(type)}, "id DESC", String.valueOf(count), String.class);
    }

    public synchronized List<String> queryAllList(int type) {
        return queryList(TABLE_NAME, "type=?", new String[]{String.valueOf(type)}, "id DESC", null, String.class);
    }

    public synchronized int insert(String word, int type) {
        return insertList(Collections.singletonList(word), type);
    }

    /** Stores the words so that the first of the list is the newest. */
    public synchronized int insertList(List<String> words, int type) {
        // Reverses a copy, leaving the caller's list untouched; a null list throws
        // NullPointerException here. For example, ["c","b","a"] is stored as a, b, c with rising
        // ids, and an id DESC query returns c, b, a again.
        List<String> oldestFirst = new ArrayList<String>(words);
        Collections.reverse(oldestFirst);
        ContentValues extra = new ContentValues();
        extra.put("type", type);
        // The type column comes only from the extra values, and all the words go in one
        // transaction.
        return insertObjs(TABLE_NAME, oldestFirst, extra);
    }

    public synchronized int delete(int type) {
        return delete(TABLE_NAME, "type=?", new String[]{String.valueOf(type)});
    }
}
