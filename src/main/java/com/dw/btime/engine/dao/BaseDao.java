package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dw.btime.util.GsonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tables in the app's database. Each row keeps its object as JSON in a data column;
 * subclasses copy the fields they filter on into columns of their own through
 * objectToContentValues. Errors are printed and give an empty result or a count of 0.
 */
public abstract class BaseDao {

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getDB() {
        return BTDatabase.Instance().getWritableDatabase();
    }

    public void createTable(SQLiteDatabase db, String table, String schema) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " " + schema);
    }

    public void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Drops and recreates the table when the database is older than schema 31.
     */
    public void rebuildBefore31(SQLiteDatabase db, int oldVersion, String table) {
        if (oldVersion >= 31) {
            return;
        }
        dropTable(db, table);
        onCreate(db);
    }

    public <T> ArrayList<T> queryList(String table, String where, String[] args, String order, String limit, Class<T> cls) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = getDB().query(table, null, where, args, null, null, order, limit);
            Gson gson = GsonUtil.createGson();
            while (cursor.moveToNext()) {
                T obj = dataFromCursor(gson, cursor, cls);
                if (obj != null) {
                    list.add(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * The first matching row, or null.
     */
    public <T> T query(String table, String where, String[] args, String order, Class<T> cls) {
        ArrayList<T> list = queryList(table, where, args, order, "1", cls);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns 1 when the row was written, 0 otherwise.
     */
    public int insertObj(String table, Object obj) {
        try {
            ContentValues values = new ContentValues();
            objectToContentValues(obj, values);
            long id = getDB().insert(table, null, values);
            if (id >= 0) {
                afterInsertObj(obj, id);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Inserts the non-null objects of list in one transaction, each row also taking the columns
     * of extra (may be null). Returns how many rows were written; 0 when anything failed.
     */
    public int insertObjs(String table, List<?> list, ContentValues extra) {
        if (list == null)
            return 0;
        int total = 0;
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            for (Object obj : list) {
                if (obj == null)
                    continue;
                ContentValues values = new ContentValues();
                objectToContentValues(obj, values);
                if (extra != null)
                    values.putAll(extra);
                long id = db.insert(table, null, values);
                if (id < 0)
                    return 0;
                afterInsertObj(obj, id);
                total++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            total = 0;
        } finally {
            db.endTransaction();
        }
        return total;
    }

    /**
     * insertObjs with the column set to value in every row.
     */
    public int insertObjs(String table, List<?> list, String column, long value) {
        ContentValues extra = new ContentValues();
        extra.put(column, value);
        return insertObjs(table, list, extra);
    }

    public int insertObjs(String table, List<?> list, String column, String value) {
        ContentValues extra = new ContentValues();
        extra.put(column, value);
        return insertObjs(table, list, extra);
    }

    /**
     * Rewrites the matching rows from obj; returns how many rows changed.
     */
    public int update(String table, String where, String[] args, Object obj) {
        try {
            ContentValues values = new ContentValues();
            objectToContentValues(obj, values);
            return getDB().update(table, values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(String table, String where, String[] args) {
        try {
            return getDB().delete(table, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int deleteAll(String table) {
        return delete(table, null, null);
    }

    /**
     * Fills the columns of a row from obj; by default only data.
     */
    public void objectToContentValues(Object obj, ContentValues values) {
        values.put("data", GsonUtil.createGson().toJson(obj));
    }

    /**
     * Called with the row id after obj was inserted.
     */
    public void afterInsertObj(Object obj, long id) {
    }

    /**
     * Called after obj was read from the current row of cursor.
     */
    public void afterDataFromCursor(Cursor cursor, Object obj) {
    }

    private <T> T dataFromCursor(Gson gson, Cursor cursor, Class<T> cls) {
        String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        T obj = gson.fromJson(data, cls);
        if (obj != null) {
            afterDataFromCursor(cursor, obj);
        }
        return obj;
    }
}
