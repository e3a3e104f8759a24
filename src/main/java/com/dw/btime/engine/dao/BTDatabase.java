/*
 * Opens the app's single SQLite database and hands creation and upgrading of its schema to the
 * table classes listed in tables(). Instance keeps one helper and builds a new one whenever it is
 * asked for a different Context object. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is below DB_VERSION, and both walk the same list in the same
 * order.
 */
package com.dw.btime.engine.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dw.btime.engine.BTEngine;

/**
 * The app's database. Every table creates and upgrades itself; a new table joins through tables().
 */
public class BTDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "btime.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * tables that use rebuildBefore31 are dropped and recreated when coming from below 31.
     */
    public static final int DB_VERSION = 31;

    private static BTDatabase instance;
    private final Context context;

    /**
     * Opened on the app context of BTEngine, and again when the engine gets a new one.
     */
    public static synchronized BTDatabase Instance() {
        return Instance(BTEngine.singleton().getContext());
    }

    public static synchronized BTDatabase Instance(Context context) {
        // Contexts are compared by reference, so a different Context object replaces the cached
        // helper instead of reusing it.
        if (instance == null || instance.context != context) {
            instance = new BTDatabase(context);
        }
        return instance;
    }

    private BTDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Builds a new array on every call, and its order is the order in which tables are created and
     * upgraded; each entry comes from that class's own Instance().
     */
    private static BaseDao[] tables() {
        return new BaseDao[]{
                ActivityDao.Instance(),
                ActivityStatisDao.Instance(),
                ActivityMediaStatisDao.Instance(),
                EventPostDao.Instance(),
                EventTopicDao.Instance(),
                EventUserDao.Instance(),
                TableBlockUpload.Instance(),
                GrowthDao.Instance(),
                VaccineDaoEx.Instance(),
                BabyDao.Instance(),
                HistoryDao.Instance(),
                LocalActCommentDao.Instance(),
                LocalActQuickLikeDao.Instance(),
                RefreshTimeDao.Instance(),
                CloudFileDao.Instance(),
                MallAddressDao.Instance(),
                MallDirectoryDao.Instance(),
                MallHomeItemDao.Instance(),
                MallRecommItemDao.Instance(),
                LitNewsDao.Instance(),
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (BaseDao dao : tables()) {
            dao.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (BaseDao dao : tables()) {
            dao.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
