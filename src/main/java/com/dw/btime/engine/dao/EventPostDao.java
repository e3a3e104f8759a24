package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravero.webser.event.api.EventPost;
import com.dw.btime.engine.EventMgr;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Event posts, each stored under the list key of EventMgr.createPostKey(scope, tid). Rows with
 * local>0 are posts written on this device; those that EventMgr.isLocal counts as local take their
 * row id as pid.
 */
public class EventPostDao extends BaseDao {
    public static final String TABLE_NAME = "TbEventPost";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, postKey INTEGER, pid INTEGER, tid INTEGER, local INTEGER, createTime LONG, data TEXT)";

    public static EventPostDao instance;

    public static EventPostDao Instance() {
        if (instance == null) {
            instance = new EventPostDao();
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
     * Posts of this device, newest first; tid 0 gives those of every topic.
     */
    public synchronized ArrayList<EventPost> queryLocalPostList(long tid) {
        if (tid == 0) {
            return queryList(TABLE_NAME, "local>0", null, "createTime desc", null, EventPost.class);
        }
        return queryList(TABLE_NAME, "local>0 AND tid=?", new String[]{Long.toString(tid)},
                "createTime desc", null, EventPost.class);
    }

    /**
     * Posts from the server under the list key, in the order they were stored.
     */
    public synchronized ArrayList<EventPost> queryCloudPosts(long tid, String scope) {
        String[] args = {Integer.toString(EventMgr.createPostKey(scope, tid))};
        return queryList(TABLE_NAME, "postKey=? AND local<=0", args, "id", null, EventPost.class);
    }

    public synchronized EventPost queryPost(long pid, long tid, String scope) {
        String[] args = {Integer.toString(EventMgr.createPostKey(scope, tid)), Long.toString(pid)};
        return query(TABLE_NAME, "postKey=? AND pid=?", args, null, EventPost.class);
    }

    public synchronized int insertPost(int key, EventPost post) {
        return insertPosts(key, Collections.singletonList(post));
    }

    public synchronized int insertPosts(int key, List<EventPost> posts) {
        return insertObjs(TABLE_NAME, posts, "postKey", key);
    }

    /**
     * A local post is matched on its row id, any other on pid within the list key.
     */
    public synchronized int updatePost(int key, EventPost post) {
        if (EventMgr.isLocal(post)) {
            return update(TABLE_NAME, "id=?", new String[]{Long.toString(post.getPid())}, post);
        }
        return update(TABLE_NAME, "postKey=? AND pid=?",
                new String[]{Integer.toString(key), Long.toString(post.getPid())}, post);
    }

    /**
     * A local post goes by its row id; a server post goes from every list key.
     */
    public synchronized void deleteAt(EventPost post) {
        if (EventMgr.isLocal(post)) {
            delete(TABLE_NAME, "id=?", new String[]{Long.toString(post.getPid())});
        } else {
            delete(TABLE_NAME, "pid=? AND (local<=0 OR id<>pid)", new String[]{Long.toString(post.getPid())});
        }
    }

    /**
     * Removes the server posts under the list key; posts of this device stay.
     */
    public synchronized void deletePostByScope(String scope, long tid) {
        String[] args = {Integer.toString(EventMgr.createPostKey(scope, tid))};
        delete(TABLE_NAME, "postKey=? AND local<=0", args);
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        values.put("data", GsonUtil.createGson().toJson(obj));
        EventPost post = (EventPost) obj;
        values.put("pid", post.getPid());
        values.put("tid", post.getTid());
        // a missing local counts as a server post
        Integer local = post.getLocal();
        values.put("local", local == null ? 0 : local);
        Date createTime = post.getCreateTime();
        values.put("createTime", createTime == null ? 0 : createTime.getTime());
    }

    @Override
    public void afterInsertObj(Object obj, long id) {
        EventPost post = (EventPost) obj;
        if (EventMgr.isLocal(post)) {
            post.setPid(id);
            ContentValues values = new ContentValues();
            values.put("pid", id);
            getDB().update(TABLE_NAME, values, "id=?", new String[]{Long.toString(id)});
        }
    }

    @Override
    public void afterDataFromCursor(Cursor cursor, Object obj) {
        EventPost post = (EventPost) obj;
        if (EventMgr.isLocal(post)) {
            post.setPid(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        }
    }
}
