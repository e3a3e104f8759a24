/*
 * Stores activity records for each baby (bid) in one SQLite table. Each whole object is kept as
 * JSON in data, and bid, actid, local, type, actiTime and the media flags are copied into columns
 * used for filtering and sorting. The local column splits rows: local<=0 selects cloud rows,
 * local>0 selects rows held only on the device, and specific negative values pick the upload sets.
 * Most queries build a raw WHERE string, pass it through applyMediaFilter and read objects back
 * through BaseDao helpers, while the overridden hooks supply column values and adjust actid. The
 * replace methods each run in one transaction, and replace deletes only rows with local<=0.
 */
package com.dw.btime.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravero.webser.activity.api.Activity;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.util.GsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityDao extends BaseDao{
    public static final String TABLE_NAME      = "TbActivity";
    /**
     * As objectToContentValues writes them, actiTime holds the activity date in epoch milliseconds
     * or 0 when missing, photo, video and audio hold 0 or 1, and type holds 1 for first-time
     * activities and 0 otherwise.
     */
    public static final String TABLE_SCHEMA    = "(id INTEGER primary key autoincrement, bid INTEGER, actid INTEGER, local INTEGER, type INTEGER, actiTime LONG, data TEXT, photo INTEGER, video INTEGER, audio INTEGER)";

    public static ActivityDao instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ActivityDao Instance(){
        if(instance == null){
            instance = new ActivityDao();
        }
        return instance;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // schemas from version 20 on are compatible; older tables are rebuilt
        if(oldVersion >= 20){
            oldVersion = 31;
        }
        if(oldVersion == 31){
            return;
        }
        // Dropping discards every stored activity, cloud and device-only alike, and onCreate then
        // recreates the current schema empty.
        dropTable(db, TABLE_NAME);
        onCreate(db);
    }

    public synchronized ArrayList<Long> queryLastUploadActivityIds(long bid){
        // Returns the actid values of this baby's rows marked local=-2, newest actiTime first.
        return queryActivityIds("local=-2" + " AND bid=" + bid);
    }

    public synchronized ArrayList<Long> queryLastRunUploadActivityIds(long bid){
        // Same as above but for rows marked local=-1.
        return queryActivityIds("local=-1" + " AND bid=" + bid);
    }

    public synchronized ArrayList<Activity> queryFailedActivityList(long bid){
        // Rows of the baby marked local=3, newest first, with no limit.
        String strWhere = "local=3" + " AND bid=" + bid;
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class);
    }

    public synchronized int insert(Activity activity){
        return insertObj(TABLE_NAME, activity);
    }

    /**
     * Replaces the cloud activities of a baby within the given time range and media filter.
     */
    public synchronized int replace(long bid, List<Activity> list, long begin, long end, int type){
        long st = System.currentTimeMillis();
        SQLiteDatabase dbDatabase = getDB();
        try {
            // If the transaction cannot start, nothing is changed and 0 is returned.
            dbDatabase.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            // Only cloud rows (local<=0) are deleted, and a begin or end of 0 or less leaves that
            // side of the range open. Example: bid=4, begin=100, end=0, type=1 gives bid=4 AND
            // local<=0 AND actiTime>=100 AND photo=1.
            String where = "bid=" + bid + " AND local<=0";
            if(begin > 0){
                where += (" AND actiTime>=" + begin);
            }
            if(end > 0){
                where += (" AND actiTime<=" + end);
            }
            where = applyMediaFilter(where, type);
            // Every matching row is removed before the new list is written, so cloud rows absent
            // from list disappear from that range.
            dbDatabase.delete(TABLE_NAME, where, null);

            if(list != null){
                int size = list.size();
                for(int i = 0; i < size; i++){
                    Activity activity = list.get(i);
                    if(null == activity){
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    // Column values come from objectToContentValues, so each row's flags and time
                    // come from the activity itself, not from the range or type arguments.
                    objectToContentValues(activity, values);
                    dbDatabase.insert(TABLE_NAME, null, values);
                }
            }
            // An exception before this point skips it, so endTransaction rolls back both the
            // delete and the inserts.
            dbDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                dbDatabase.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long end1 = System.currentTimeMillis();
        Log.i("test", "repace time:" + (end1 - st) + "ms, total=" + 0);
        // The result is 0 on every path, whatever was inserted.
        return 0;
    }

    /**
     * Reads only the actid column of rows matching strWhere, newest actiTime first. strWhere is
     * raw SQL with no bound arguments, and no matching rows or any query error yield an empty
     * list. This method is not synchronized itself; both callers in this class are.
     */
    public final ArrayList<Long> queryActivityIds(String strWhere){
        ArrayList<Long> resultList = new ArrayList<Long>();
        Cursor cursor = null;
        SQLiteDatabase dbDatabase = getDB();
        try {
            cursor = dbDatabase.query(TABLE_NAME, new String[]{"actid"}, strWhere, null, null, null, "actiTime desc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    resultList.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // The cursor is closed in finally even when reading it throws.
            if(cursor != null)
                cursor.close();
        }
        return resultList;
    }

    /**
     * isCloud picks cloud rows (local<=0) or device-only rows (local>0), and a bid of 0 or less
     * drops the baby condition so all babies are included. type is the media bit mask for
     * applyMediaFilter, and limit is passed to queryList unchanged.
     */
    public synchronized ArrayList<Activity> queryActivityList(long bid, boolean isCloud, int type, String limit){
        long s = System.currentTimeMillis();
        String strWhere = null;
        String sortOrder = "actiTime desc";
        if(isCloud){
            if(bid > 0)
                strWhere = "local<=0 AND bid=" + bid;
            else
                strWhere = "local<=0";
        }else{
            if(bid > 0)
                strWhere = "local>0 AND bid=" + bid;
            else
                strWhere = "local>0";
        }
        strWhere = applyMediaFilter(strWhere, type);
        ArrayList<Activity> activities = queryList(TABLE_NAME, strWhere, null, sortOrder, limit, Activity.class);
        long e = System.currentTimeMillis();
        Log.d("ActivityDao", "queryActivityList0 time:" + (e - s));
        return activities;
    }

    /**
     * Returns cloud rows of one baby between start and end inclusive. Unlike replace, a bound is
     * open only when it is null, so a start of 0 still adds actiTime>=0.
     */
    public synchronized ArrayList<Activity> queryActivityList(long bid, Long start, Long end,int type, String limit){
        long s = System.currentTimeMillis();
        String strWhere = "local<=0" + " AND bid=" + bid;
        if(start != null)
            strWhere += (" AND actiTime>=" + start.toString());
        if(end != null)
            strWhere += (" AND actiTime<=" + end.toString());
        
        strWhere = applyMediaFilter(strWhere,type);
        
        String sortOrder = "actiTime desc";
        ArrayList<Activity> activities = queryList(TABLE_NAME, strWhere, null, sortOrder, limit, Activity.class);
        long e = System.currentTimeMillis();
        Log.d("ActivityDao", "queryActivityList1 time:" + (e - s));
        return activities;
    }

    /**
     * bid and count must be present in params, since unboxing a missing value throws
     * NullPointerException. scope, start, end and the has* flags are optional, and start and end
     * are appended through toString.
     */
    public synchronized ArrayList<Activity> queryActivityList(HashMap<String, Object> params){
        String scope = (String)params.get("scope");
        long bid = (Long)params.get("bid");
        int count = (Integer)params.get("count");
        String strWhere = "local<=0" + " AND bid=" + bid;
        String scopeWhere = "";
        // Scope firsttime limits the result to rows whose type column is 1.
        if("firsttime".equals(scope)){
            scopeWhere += (" AND type=1");
        }
        Object start = params.get("start");
        Object end = params.get("end");
        if(start != null){
            scopeWhere += (" AND actiTime>=" + start.toString());
        }
        if(end != null){
            scopeWhere += (" AND actiTime<=" + end.toString());
        }
        strWhere += scopeWhere;
        // bit 1 = photo, bit 2 = video, bit 4 = audio; 7 means no media filter
        int type = 7;
        Object hasPhoto = params.get("hasPhoto");
        Object hasVideo = params.get("hasVideo");
        Object hasAudio = params.get("hasAudio");
        // When any has* key is present, the mask starts from 0 and only true flags add bits.
        // Example: hasPhoto=true and hasAudio=false give type=1 and the filter photo=1, while all
        // three present but false give 0, which adds no filter.
        if(hasPhoto != null || hasVideo != null || hasAudio != null){
            type = 0;
            if(hasPhoto != null && (Boolean)hasPhoto){
                type |= 1;
            }
            if(hasVideo != null&& (Boolean)hasVideo){
                type |= 2;
            }
            if(hasAudio != null && (Boolean)hasAudio){
                type |= 4;
            }
        }
        strWhere = applyMediaFilter(strWhere,type);
        
        String sortOrder = "actiTime desc";
        // count becomes the SQL limit string.
        ArrayList<Activity> activities = queryList(TABLE_NAME, strWhere, null, sortOrder, Integer.toString(count), Activity.class);
        return activities;
    }
    
    /**
     * Appends a media condition for the bit mask in type: 1 for photo, 2 for video and 4 for
     * audio, joined by OR. Example: type=3 turns w into w AND (photo=1 OR video=1), and type=4
     * gives w AND audio=1. A mask of 7 or of 0 returns strWhere unchanged.
     */
    public final String applyMediaFilter(String strWhere,int type) {
        if (type != 7) {
            String whereFilter = null;

            if((type & 1) == 1){
                whereFilter = "photo=1";
            }
            if((type & 2) == 2){
                if(whereFilter == null)
                    whereFilter = "video=1";
                else
                    whereFilter += " OR video=1";
            }
            if((type & 4) == 4){
                if(whereFilter == null)
                    whereFilter = "audio=1";
                else
                    whereFilter += " OR audio=1";
            }
            
            if(whereFilter != null)
            {
                // Splitting on OR counts the terms, and parentheses are added only when there are
                // two or more, so the OR stays inside the outer AND.
                String[] filters = whereFilter.split("OR");
                if(filters != null && filters.length > 1)
                    whereFilter = "(" + whereFilter + ")";
            }
            
            if(whereFilter != null)
                strWhere = strWhere + " AND " + whereFilter;   
        }
        return strWhere;
    }
    
    public synchronized ArrayList<Activity> queryLocalAndLastUploadActivityList(long bid, int type){
        // (local>0 OR local<0) selects every row of the baby whose local is not 0, with the media
        // filter then applied.
        String strWhere = "(local>0 OR local<0) AND bid=" + bid;
        strWhere = applyMediaFilter(strWhere, type);
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class);
    }

    public synchronized ArrayList<Activity> queryLocalAndLastRunUploadActivityList(long bid){
        // Returns device-only rows plus rows marked -1 for the baby, with no media filter.
        String strWhere = "(local>0 OR local=-1) AND bid=" + bid;
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class);
    }

    public synchronized ArrayList<Activity> queryLocalActivityList(){
        // Returns device-only rows of every baby.
        String strWhere = "local>0";
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class);
    }

    public synchronized ArrayList<Activity> queryLastUploadActivitys(){
        // Matches every negative local value across all babies, which includes both -1 and -2.
        String strWhere = "local<0";
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class); 
    }

    public synchronized ArrayList<Activity> queryLastRunUploadActivitys(){
        String strWhere = "local=-1";
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", null, Activity.class);
    }

    public synchronized ArrayList<Activity> queryFirstTimeList(long bid, String limit){
        // local is not checked here, so type=1 matches local and cloud rows alike.
        String strWhere = "type=1" + " AND bid=" + bid;
        return queryList(TABLE_NAME, strWhere, null, "actiTime desc", limit, Activity.class);
    }

    /**
     * Clears the first-time flag of the cloud activities in the given range and re-inserts the given activities.
     */
    public synchronized int replaceFirstTime(long bid, List<Activity> list, long begin, long end){
        long st = System.currentTimeMillis();
        SQLiteDatabase dbDatabase = getDB();
        try {
            dbDatabase.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            // The range works as in replace: a bound of 0 or less leaves that side open.
            String strWhere = "bid=" + bid + " AND local<=0";
            if(begin > 0){
                strWhere += (" AND actiTime>=" + begin);
            }
            if(end > 0){
                strWhere += (" AND actiTime<=" + end);
            }
            strWhere += " AND type=1";//only update local <= 0

            ContentValues values = new ContentValues();
            values.put("type", 0);
            // Only the type flag is cleared. The rows stay, so activities missing from list remain
            // stored but lose their first-time mark.
            dbDatabase.update(TABLE_NAME, values, strWhere, null);

            if(list != null){
                int size = list.size();
                for(int i = 0; i < size; i++){
                    Activity activity = list.get(i);
                    if(null == activity){
                        continue;
                    }
                    String wheres = "actid= " + activity.getActid();
                    ContentValues cv = new ContentValues();
                    objectToContentValues(activity, cv);
                    // Any row with this actid is deleted regardless of bid or local, then the
                    // activity is inserted fresh. This way a stored activity is replaced rather
                    // than duplicated, and objectToContentValues recomputes its type.
                    dbDatabase.delete(TABLE_NAME, wheres, null);
                    dbDatabase.insert(TABLE_NAME, null, cv);
                }
            }

            dbDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                dbDatabase.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long end1 = System.currentTimeMillis();
        Log.i("test", "repace fitsrtime time:" + (end1 - st) + "ms, total=" + 0);
        // The result is 0 on every path.
        return 0;
    }

    /**
     * Resets the type of the cloud activities in the given range and re-inserts the given activities.
     */
    public synchronized int replaceFavActivity(long bid, List<Activity> list, long begin, long end){
        long st = System.currentTimeMillis();
        SQLiteDatabase dbDatabase = getDB();
        try {
            dbDatabase.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            String strWhere = "bid=" + bid + " AND local<=0";
            if(begin > 0){
                strWhere += (" AND actiTime>=" + begin);
            }
            if(end > 0){
                strWhere += (" AND actiTime<=" + end);
            }
            ContentValues values = new ContentValues();
            values.put("type", 0);
            // Unlike replaceFirstTime, no type=1 condition is added, so every cloud row in the
            // range gets type 0 before the list is re-inserted.
            dbDatabase.update(TABLE_NAME, values, strWhere, null);

            if(list != null){
                int size = list.size();
                for(int i = 0; i < size; i++){
                    Activity activity = list.get(i);
                    if(null == activity){
                        continue;
                    }
                    String wheres = "actid= " + activity.getActid();
                    ContentValues cv = new ContentValues();
                    objectToContentValues(activity, cv);
                    dbDatabase.delete(TABLE_NAME, wheres, null);
                    dbDatabase.insert(TABLE_NAME, null, cv);
                }
            }
            dbDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                dbDatabase.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long end1 = System.currentTimeMillis();
        Log.i("test", "repace fitsrtime time:" + (end1 - st) + "ms, total=" + 0);
        // The result is 0 on every path.
        return 0;
    }

    public synchronized Activity queryActivity(long id){
        // Matches the autoincrement row id, not actid.
        String strWhere = "id = " + id;
        return query(TABLE_NAME, strWhere, null, null, Activity.class);
    }

    public synchronized void deleteAllCloudActivity(long bid){
        // Removes only the baby's cloud rows (local<=0), so device-only rows remain.
        String strWhere = "local<=0" + " AND bid=" + bid;
        delete(TABLE_NAME, strWhere, null);
    }

    public synchronized void deleteAllInDB(){
        deleteAll(TABLE_NAME);
    }

    /**
     * Records that isLocalRecord accepts are matched on the id column using their actid, because
     * afterDataFromCursor stores the row id in actid for them. Other records match on actid. A
     * null activity is ignored.
     */
    public synchronized void deleteAt(Activity activity){
        if(activity == null)
            return;
        String wheres = null;
        if(isLocalRecord(activity))
            wheres = "id = " + activity.getActid();
        else
            wheres = "actid=" + activity.getActid();
        delete(TABLE_NAME, wheres, null);
    }

    public synchronized int update(Activity activity){
        // Uses the same key choice as deleteAt. activity must not be null, since isLocalRecord
        // reads its local value.
        String whereArgs = null;
        if(isLocalRecord(activity))
            whereArgs = "id = " + activity.getActid();
        else
            whereArgs = "actid= " + activity.getActid();
        return update(TABLE_NAME, whereArgs, null, activity);
    }

    @Override
    public void afterInsertObj(Object obj, long id) {
        Activity activity = (Activity) obj;
        if(ActivityMgr.isLocal(activity))
            activity.setActid(id);
    }

    @Override
    public void afterDataFromCursor(Cursor cursor, Object obj) {
        Activity activity = (Activity) obj;
        if(isLocalRecord(activity))
            activity.setActid((long) cursor.getInt(cursor.getColumnIndex("id")));
    }

    @Override
    public void objectToContentValues(Object obj, ContentValues values) {
        try {
            values.put("data", GsonUtil.createGson().toJson(obj));
            Activity activity = (Activity)obj;
            values.put("bid", activity.getBID());
            values.put("actid", activity.getActid());
            Integer local = activity.getLocal();
            if(local == null)
                local = 0;
            values.put("local", local);
            Date date = activity.getActiTime();
            if(date == null)
                values.put("actiTime", 0);
            else
                values.put("actiTime", date.getTime());
            if(ActivityMgr.isFirstTime(activity))
                values.put("type", 1);
            else
                values.put("type", 0);

            if(activity.getHasAudio() != null && activity.getHasAudio())
                values.put("audio", 1);
            else
                values.put("audio", 0);
            
            if(activity.getHasVideo() != null && activity.getHasVideo())
                values.put("video", 1);
            else
                values.put("video", 0);

            if(activity.getHasPhoto() != null && activity.getHasPhoto())
                values.put("photo", 1);
            else
                values.put("photo", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for a positive local other than 5. Example: local=3 is keyed by id, while
     * local=5, 0, -1 or null are keyed by actid.
     */
    public final boolean isLocalRecord(Activity activity){
        Integer local = activity.getLocal();
        return local != null && local > 0 && local != 5;
    }
}
