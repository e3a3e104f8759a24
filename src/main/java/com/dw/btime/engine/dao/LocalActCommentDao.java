package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dw.btime.view.ActiListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments made on activities that are not on the server yet, each with its activity. They are
 * sent once the activity has been created there.
 */
public class LocalActCommentDao extends BaseDao {
    public static final String TABLE_NAME = "TbLocalActComment";
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, actid INTEGER, data TEXT)";

    public static LocalActCommentDao instance;

    public static LocalActCommentDao Instance() {
        if (instance == null) {
            instance = new LocalActCommentDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The comments of the activity, oldest first; each carries its row id. */
    public synchronized ArrayList<ActiListItem.CommentEx> queryCommentExs(long actid) {
        return queryList(TABLE_NAME, "actid=?", new String[]{String.valueOf(actid)}, "id", null,
                ActiListItem.CommentEx.class);
    }

    /** All stored comments, oldest first. */
    public synchronized ArrayList<ActiListItem.CommentEx> queryAllCommentExs() {
        return queryList(TABLE_NAME, null, null, "id", null, ActiListItem.CommentEx.class);
    }

    public synchronized int insertComment(ActiListItem.CommentEx comment) {
        return insertObj(TABLE_NAME, comment);
    }

    public synchronized int insertComments(List<ActiListItem.CommentEx> comments) {
        return insertObjs(TABLE_NAME, comments, null);
    }

    /** Removes every comment of the activity. */
    public synchronized int deleteComment(long actid) {
        return delete(TABLE_NAME, "actid=?", new String[]{String.valueOf(actid)});
    }

    /** Removes one comment by its row id. */
    public synchronized int deleteCommentById(long id) {
        return delete(TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        ActiListItem.CommentEx comment = (ActiListItem.CommentEx) obj;
        super.objectToContentValues(obj, values);
        values.put("actid", comment.getComment() != null ? comment.getComment().getActid() : null);
    }

    @Override
    public void afterInsertObj(Object obj, long id) {
        ((ActiListItem.CommentEx) obj).setId(id);
    }

    @Override
    public void afterDataFromCursor(Cursor cursor, Object obj) {
        ((ActiListItem.CommentEx) obj).setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
    }
}
