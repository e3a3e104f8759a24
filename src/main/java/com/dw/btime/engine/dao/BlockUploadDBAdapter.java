/*
 * Hands out the writable database of BTDatabase through a singleton that is created on first use
 * and captures the helper it was given then.
 */
package com.dw.btime.engine.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dw.btime.engine.BTEngine;

/**
 * Gives TableBlockUpload its database, the app's BTDatabase.
 */
public class BlockUploadDBAdapter {
    private static BlockUploadDBAdapter instance;

    private final BTDatabase database;

    private BlockUploadDBAdapter(BTDatabase database) {
        this.database = database;
    }

    public static synchronized BlockUploadDBAdapter Instance(Context context) {
        // Built only once, so a later call with another Context keeps the first BTDatabase, unlike
        // BTDatabase.Instance, which switches to a new helper.
        if (instance == null) {
            instance = new BlockUploadDBAdapter(BTDatabase.Instance(context));
        }
        return instance;
    }

    public static synchronized BlockUploadDBAdapter Instance() {
        return Instance(BTEngine.singleton().getContext());
    }

    public SQLiteDatabase getDB() {
        return database.getWritableDatabase();
    }
}
