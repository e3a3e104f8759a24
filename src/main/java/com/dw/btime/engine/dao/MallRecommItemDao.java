/*
 * Caches the recommended goods of each mall directory in a single SQLite table, with every row
 * tagged by its directory id in did. Each directory's goods can be read back, cleared or replaced
 * separately. Reads order by the autoincrement id, so the goods return in the order they were
 * stored.
 */
package com.dw.btime.engine.dao;

import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.mall.api.MallItemRecommend;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended goods of a mall directory, in their order.
 */
public class MallRecommItemDao extends BaseDao {
    public static final String TABLE_NAME = "TbMallRecommItem";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, did INTEGER, data TEXT)";

    public static MallRecommItemDao instance;

    public static MallRecommItemDao Instance() {
        if (instance == null) {
            instance = new MallRecommItemDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<MallItemRecommend> queryRecommItems(long did) {
        return queryList(TABLE_NAME, "did=?", new String[]{String.valueOf(did)}, "id", null, MallItemRecommend.class);
    }

    public synchronized int insertRecommItems(long did, List<MallItemRecommend> items) {
        // Gives the base insert the did column and value for every row. Earlier rows of the same
        // directory are kept, so a fresh set needs deleteByDid before it to avoid duplicates.
        return insertObjs(TABLE_NAME, items, "did", did);
    }

    public synchronized int deleteByDid(long did) {
        return delete(TABLE_NAME, "did=?", new String[]{String.valueOf(did)});
    }

    public synchronized int deleteAll() {
        return deleteAll(TABLE_NAME);
    }
}
