/*
 * Stores users that arrived with event post lists, one JSON row per user and scope, with uid and
 * scope as columns. Users are inserted and deleted per scope, but queryAllUserList reads every
 * scope at once.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.user.api.UserData;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The users that came with the event post lists, per list scope.
 */
public class EventUserDao extends BaseDao {
    public static final String TABLE_NAME = "TbEventUser";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, uid INTEGER, scope TEXT, data TEXT)";

    public static EventUserDao instance;

    public static EventUserDao Instance() {
        if (instance == null) {
            instance = new EventUserDao();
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
     * Every stored user of every scope, in the order they were stored.
     */
    public synchronized ArrayList<UserData> queryAllUserList() {
        // Has no scope filter, so a user stored under two scopes appears twice in the list.
        return queryList(TABLE_NAME, null, null, "id", null, UserData.class);
    }

    public synchronized int insertList(List<UserData> users, String scope) {
        // Every row gets the scope through the extra values, and all of them go in one transaction
        // that returns 0 on any failure.
        return insertObjs(TABLE_NAME, users, "scope", scope);
    }

    public synchronized void deteleAllByScope(String scope) {
        // Deletes only this scope's rows; the same users stored under other scopes stay.
        delete(TABLE_NAME, "scope=?", new String[]{scope});
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("uid", ((UserData) obj).getUID());
    }
}
