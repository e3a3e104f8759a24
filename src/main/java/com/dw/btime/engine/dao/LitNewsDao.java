/*
 * Keeps the cached news articles in one SQLite table, each row holding the whole article as Gson
 * JSON plus its server id in nid. Lists come back ordered by the autoincrement id, so the order of
 * insertion is the order returned. Single articles are found and rewritten through nid. Every data
 * method is synchronized on the shared instance that Instance creates on first call.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.library.api.LibArticle;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The news articles of the last refresh, in the order the server sent them.
 */
public class LitNewsDao extends BaseDao {
    public static final String TABLE_NAME = "TbLitNews";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, nid INTEGER, data TEXT)";

    public static LitNewsDao instance;

    public static LitNewsDao Instance() {
        if (instance == null) {
            instance = new LitNewsDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * At most limit articles (a row count as text), in stored order.
     */
    public synchronized ArrayList<LibArticle> queryNewsList(String limit) {
        return queryList(TABLE_NAME, null, null, "id", limit, LibArticle.class);
    }

    /**
     * Matches the article id kept in nid, not the row id column.
     */
    public synchronized LibArticle queryNew(int id) {
        return query(TABLE_NAME, "nid=?", new String[]{Integer.toString(id)}, null, LibArticle.class);
    }

    public synchronized int insert(List<LibArticle> list) {
        return insertObjs(TABLE_NAME, list, null);
    }

    public synchronized int updateNew(LibArticle article) {
        return update(TABLE_NAME, "nid=?", new String[]{String.valueOf(article.getId())}, article);
    }

    public synchronized int deleteAll() {
        return deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        // Writes the row itself without the base conversion: the article as JSON, plus its id in
        // nid, the column that queryNew and updateNew select on.
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("nid", ((LibArticle) obj).getId());
    }
}
