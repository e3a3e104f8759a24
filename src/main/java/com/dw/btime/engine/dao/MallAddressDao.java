/*
 * Caches the mall delivery addresses in a SQLite table, one row per address. Lookup, update and
 * removal go by the server id copied into the aid column. Lists are ordered by the autoincrement
 * id, which is the order the rows were inserted. All access goes through the synchronized methods
 * of the shared instance, which Instance creates on first call and reuses after.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.mall.api.MallAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's delivery addresses of the mall, by their id.
 */
public class MallAddressDao extends BaseDao {
    public static final String TABLE_NAME = "TbMallAddress";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, aid INTEGER, data TEXT)";

    public static MallAddressDao instance;

    public static MallAddressDao Instance() {
        if (instance == null) {
            instance = new MallAddressDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Ordering by the autoincrement id returns the addresses in the order they were inserted.
     */
    public synchronized ArrayList<MallAddress> queryAddresses() {
        return queryList(TABLE_NAME, null, null, "id", null, MallAddress.class);
    }

    /** The address, or null. */
    public synchronized MallAddress queryAddress(long aid) {
        return query(TABLE_NAME, "aid=?", new String[]{String.valueOf(aid)}, null, MallAddress.class);
    }

    public synchronized int insertAddress(MallAddress address) {
        return insertObj(TABLE_NAME, address);
    }

    public synchronized int insertAddresses(List<MallAddress> addresses) {
        return insertObjs(TABLE_NAME, addresses, null);
    }

    public synchronized int updateAddress(MallAddress address) {
        // An address with no id has no aid to match, so nothing is written and 0 rows are
        // reported.
        if (address == null || address.getId() == null) {
            return 0;
        }
        return update(TABLE_NAME, "aid=?", new String[]{String.valueOf(address.getId())}, address);
    }

    public synchronized int deleteAddress(long aid) {
        return delete(TABLE_NAME, "aid=?", new String[]{String.valueOf(aid)});
    }

    public synchronized int deleteAll() {
        return deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        // Runs the base conversion first, then sets aid, so aid holds the address id that
        // queryAddress, updateAddress and deleteAddress select on.
        super.objectToContentValues(obj, values);
        values.put("aid", ((MallAddress) obj).getId());
    }
}
