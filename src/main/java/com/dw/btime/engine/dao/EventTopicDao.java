/*
 * Caches event topics per list scope, one JSON row per topic and scope, with tid and scope as
 * columns. insertTopics takes the scope from the caller and adds it to every row, and reads and
 * deletes filter on it. updateAllTopic instead matches on tid alone, so a topic stored under
 * several scopes is rewritten in each of them.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.event.api.EventTopic;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Event topics per list scope ("all", "owned"); one topic may be stored under several scopes.
 */
public class EventTopicDao extends BaseDao {
    public static final String TABLE_NAME = "TbEventTopic";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, tid INTEGER, scope TEXT, data TEXT)";

    public static EventTopicDao instance;

    public static EventTopicDao Instance() {
        if (instance == null) {
            instance = new EventTopicDao();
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
     * The topics of the scope in the order they were stored.
     */
    public synchronized ArrayList<EventTopic> queryTopics(String scope) {
        // Ordering by the autoincrement id returns the topics in the order they were inserted.
        return queryList(TABLE_NAME, "scope=?", new String[]{scope}, "id", null, EventTopic.class);
    }

    public synchronized EventTopic queryTopic(long tid, String scope) {
        return query(TABLE_NAME, "tid=? AND scope=?", new String[]{Long.toString(tid), scope}, null, EventTopic.class);
    }

    public synchronized int insertTopics(String scope, List<EventTopic> topics) {
        // The scope column comes from the extra values, not from objectToContentValues. All rows
        // go in one transaction, and the result is 0 if any insert fails.
        return insertObjs(TABLE_NAME, topics, "scope", scope);
    }

    /**
     * Rewrites the topic under every scope it is stored in.
     */
    public synchronized int updateAllTopic(EventTopic topic) {
        // Rewrites data and tid but never scope, so each row keeps its scope. For example, tid 7
        // stored under "all" and "owned" gives a count of 2.
        return update(TABLE_NAME, "tid=?", new String[]{Long.toString(topic.getTid())}, topic);
    }

    public synchronized void deleteTopicByScope(String scope) {
        delete(TABLE_NAME, "scope=?", new String[]{scope});
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        values.put("data", GsonUtil.createGson().toJson(obj));
        values.put("tid", ((EventTopic) obj).getTid());
    }
}
