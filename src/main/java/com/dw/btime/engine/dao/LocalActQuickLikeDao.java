package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dw.btime.view.ActiListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick likes made on activities that are not on the server yet, each with its activity. They are
 * sent once the activity has been created there.
 */
public class LocalActQuickLikeDao extends BaseDao {
    public static final String TABLE_NAME = "TbLocalActQuickLike";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, actid INTEGER, data TEXT)";

    public static LocalActQuickLikeDao instance;

    public static LocalActQuickLikeDao Instance() {
        if (instance == null) {
            instance = new LocalActQuickLikeDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The quick likes of the activity, oldest first; each carries its row id. */
    public synchronized ArrayList<ActiListItem.QuickLikeEx> queryQuickLikeExs(long actid) {
        return queryList(TABLE_NAME, "actid=?", new String[]{String.valueOf(actid)}, "id", null,
                ActiListItem.QuickLikeEx.class);
    }

    public synchronized int insertQuickLike(ActiListItem.QuickLikeEx quickLike) {
        return insertObj(TABLE_NAME, quickLike);
    }

    public synchronized int insertQuickLikes(List<ActiListItem.QuickLikeEx> quickLikes) {
        return insertObjs(TABLE_NAME, quickLikes, null);
    }

    /** Removes every quick like of the activity. */
    public synchronized int deleteQuickLike(long actid) {
        return delete(TABLE_NAME, "actid=?", new String[]{String.valueOf(actid)});
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        ActiListItem.QuickLikeEx quickLike = (ActiListItem.QuickLikeEx) obj;
        super.objectToContentValues(obj, values);
        values.put("actid", quickLike.getQuickLike() != null ? quickLike.getQuickLike().getActid() : null);
    }

    @Override
    public void afterInsertObj(Object obj, long id) {
        ((ActiListItem.QuickLikeEx) obj).setId(id);
    }

    @Override
    public void afterDataFromCursor(Cursor cursor, Object obj) {
        ((ActiListItem.QuickLikeEx) obj).setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
    }
}
