/*
 * Keeps a baby's timeline in memory and in the local database, fetches it from the server page by
 * page, and posts new and changed activities, comments, quick likes and favourite items. Reads go
 * through obtainContainer, which keeps up to three per-baby ActivityContainer caches. A cache miss
 * falls back to the DAO tables, and the send*Request methods fill the cache from "/acti/get" and
 * the statistics endpoints in their afterResponse callbacks. New activities are stored with a
 * local status and handed to a lazily created ActivityUploader. Comments and quick likes on
 * activities not yet on the server wait in their own local tables. Temporary negative comment ids
 * and the favourite set live only in this object's memory.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dw.btime.base_library.utils.BTLog;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.activity.api.ActivityStatis;
import com.bravero.webser.activity.api.ActivityStatisListRes;
import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.NewActivityRes;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.dao.ActivityDao;
import com.dw.btime.engine.dao.ActivityMediaStatisDao;
import com.dw.btime.engine.dao.ActivityStatisDao;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.CloudFileDao;
import com.dw.btime.engine.dao.LocalActCommentDao;
import com.dw.btime.engine.dao.LocalActQuickLikeDao;
import com.dw.btime.engine.dao.RefreshTimeDao;
import com.dw.btime.engine.dao.TableBlockUpload;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.core.utils.ArrayUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ActivityMgr extends BaseMgr {
    /**
     * Page size of every "/acti/get" request. A server reply with exactly this many activities
     * sets the more-on-cloud flag for that list, and so does a first-time list of exactly this
     * size.
     */
    public static final int ACTIVITY_REQUEST_COUNT = 20;
    /**
     * Page size of media statistics requests. getMediaStatisList takes at least this many stored
     * rows as a sign that more are on the server.
     */
    public static final int MEDIA_STATIS_REQUEST_COUNT = 200;
    /**
     * Used to create the uploader and, in getActLocalState, to check the network.
     */
    public final Context context;
    /** MemCache **/
    public final ArrayList<ActivityContainer> activityContainers;
    /**
     * Starts true, and nothing in this class changes it except setNeedRefreshFirstTime.
     */
    public boolean needRefreshFirstTime = true;
    /**
     * MMKV store "error_play_h265", which maps a video URL to its count of playback errors. It is
     * read and written through the getH265*, saveH265PlayErrorTimes and removeH265ErrorUrl
     * methods.
     */
    public MMKV h265ErrorStore;
    public ActivityMgr(Context context) {
        super("RPC-ActivityMgr");
        Handler handler = new Handler();
        this.context = context;
        // No upload of this manager runs yet at construction. Stored activities left CREATING or
        // EDITING are therefore put back to WAITING and written back, so a later upload cycle can
        // pick them up again.
        List<Activity> localActs = ActivityDao.Instance().queryLocalActivityList();
        if(localActs != null){
            for(int i=0; i<localActs.size();i++){
                Activity localAct = localActs.get(i);
                if(localAct != null && localAct.getLocal() != null){
                    if(localAct.getLocal() == LocalObjectStatus.CREATING
                            || localAct.getLocal() == LocalObjectStatus.EDITING){
                        localAct.setLocal(LocalObjectStatus.WAITING);
                        ActivityDao.Instance().update(localAct);
                    }
                }
            }
        }
        // Empty at start; obtainContainer creates containers on demand.
        activityContainers =new ArrayList<ActivityContainer>();
        h265ErrorStore = MMKV.mmkvWithID("error_play_h265");
    }


    /**
     * Items are scanned in order and the scan stops at the first match. A null activity, or a null
     * or empty item list, gives false. mergeActivities uses this check as its filter when
     * firsttimeOnly is set.
     */
    public static boolean isFirstTime(Activity act) {
        if (act == null)
            return false;
        List<ActivityItem> itemList = act.getItemList();
        if (itemList != null && itemList.size() > 0) {
            for (int i = 0; i < itemList.size(); i++) {
                ActivityItem item = itemList.get(i);
                // item type 7 marks a first-time item
                if (item.getType() != null
                        && item.getType() == 7) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local here means WAITING, CREATING, FAILED, CANCEL or EDITING. The value must be above DONE,
     * which excludes DONE and the negative DONE_LAST states, and it must not be EDIT, which
     * editActivity gives to a server activity whose changes are still to be sent.
     */
    public static boolean isLocal(int local){
        return local > LocalObjectStatus.DONE && local != LocalObjectStatus.EDIT;
    }

    /**
     * Unlike the other two overloads, this one does not exclude EDIT, so an item with status 5
     * counts as local. A null status counts as on the server.
     */
    public static boolean isLocal(ActivityItem item){
        Integer local = item.getLocal();
        return local != null && local > LocalObjectStatus.DONE;
    }

    /**
     * Same rule as isLocal(int), but a null status means the activity is on the server.
     * editActivity, deleteActivity, replyComment and the quick-like methods use this check to
     * choose between local storage and a server request.
     */
    public static boolean isLocal(Activity act){
        Integer local = act.getLocal();
        return local != null && local > LocalObjectStatus.DONE && local != LocalObjectStatus.EDIT;
    }

    /**
     * Passes the tip straight to the engine config; nothing is cached here.
     */
    public void addTimelineRemovedTips(long bid, long timelineKey) {
        BTEngine.singleton().getConfig().addTimelineRemovedTips(bid, timelineKey);
    }

    /**
     * Linear search of the cached containers. Unlike obtainContainer, it never creates one, and it
     * returns null when the baby has no cache. The update and delete paths use it so that a
     * missing cache stays missing.
     */
    public final ActivityContainer peekContainer(long bid) {
        ActivityContainer container = null;
        for (int i = 0; i < activityContainers.size(); i++) {
            if (activityContainers.get(i).getBid() == bid) {
                container = activityContainers.get(i);
                break;
            }
        }
        return container;
    }

    /**
     * The cached timeline of the baby, or null when none is cached.
     */
    public ActivityContainer getActivityContainer(long bid) {
        return peekContainer(bid);
    }

    /**
     * Deletes the baby's server activities from the database, then empties and drops its memory
     * container. Only the first container with that bid is removed, because obtainContainer never
     * creates two containers for one baby.
     */
    public void deleteActivityByBid(long bid) {
        ActivityDao.Instance().deleteAllCloudActivity(bid);
        if (activityContainers != null) {
            for (int i = 0; i < activityContainers.size(); i++) {
                ActivityContainer container = activityContainers.get(i);
                if (container != null && container.getBid() != null && container.getBid() == bid) {
                    container.cleanAll();
                    activityContainers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears the activity table and the month statistics table, then calls cleanAll on each
     * container before the cache list is emptied. The media statistics and refresh-time tables are
     * left as they are.
     */
    public void deleteAll() {
        ActivityDao.Instance().deleteAllInDB();
        ActivityStatisDao.Instance().deletaAll();

        if (activityContainers != null) {
            for (int i = 0; i < activityContainers.size(); i++) {
                ActivityContainer container = activityContainers.get(i);
                if (container != null) {
                    container.cleanAll();
                }
            }
            activityContainers.clear();
        }
    }

    /**
     * Looks only in the memory cache. A baby with no container gives null without touching the
     * database.
     */
    public Activity findActivity(long bid, long actid) {
        ActivityContainer container = peekContainer(bid);
        if (container == null)
            return null;
        else
            return container.findActivity(actid);
    }

    /**
     * Local status values shared by activities and items. resetUploadState treats a null status
     * and DONE_LAST_RUN (-1) alike and moves them to DONE_LAST or DONE. Values above DONE, except
     * EDIT, count as local in isLocal(int).
     */
    public static class LocalObjectStatus {
        public static final int DONE_LAST_RUN = -1;
        public static final int DONE_LAST = -2;
        public static final int DONE = 0;
        public static final int WAITING = 1;
        public static final int CREATING = 2;
        public static final int FAILED = 3;
        public static final int CANCEL = 4;
        public static final int EDIT = 5;
        public static final int EDITING = 6;
    }

    /**
     * Counts the baby's stored local activities into {nullState, done, waiting, creating}. FAILED
     * and EDITING count as done. EDIT counts as waiting when the network is available and as done
     * otherwise. DONE, DONE_LAST and CANCEL are not counted. For example, WAITING, FAILED,
     * CREATING and an offline EDIT give {0, 2, 1, 1}.
     */
    public int[] getActLocalState(long bid){
        List<Activity> localActivityList = BTEngine.singleton().getActivityMgr().getLocalActivityList(bid);
        int doneCount = 0;
        int waitingCount = 0;
        int creatingCount = 0;
        int nullStateCount = 0;

        for(int i = 0; i < localActivityList.size(); i++){
            Activity activity = localActivityList.get(i);
            if(activity == null){
                continue;
            }
            // -1 is DONE_LAST_RUN; it is grouped with a missing status.
            if(activity.getLocal() == null || activity.getLocal() == -1){
                nullStateCount ++;
            }else if(activity.getLocal() == LocalObjectStatus.FAILED){
                doneCount ++;
            }else if(activity.getLocal() == LocalObjectStatus.WAITING){
                waitingCount ++;
            }else if(activity.getLocal() == LocalObjectStatus.EDITING){
                doneCount ++;
            }else if(activity.getLocal() == LocalObjectStatus.EDIT){
                if(Utils.networkIsAvailable(context)){
                    waitingCount++;
                }else{
                    doneCount++;
                }
            }else if(activity.getLocal() == LocalObjectStatus.CREATING){
                creatingCount++;
            }
        }
        return new int[]{nullStateCount, doneCount, waitingCount ,creatingCount};
    }

    /**
     * Shorthand for the all-media list, type 7.
     */
    public List<Activity> getActivityList(long bid, int year, int month) {
        return getActivityList(bid, year, month, 7);
    }

    /**
     * Read straight from the database; the result is not cached in a container.
     */
    public List<Activity> getFailedActivityList(long bid) {
         return ActivityDao.Instance().queryFailedActivityList(bid);
    }

    /**
     * Checks the cache first, then reads the newest twenty first-time activities from the
     * database. The more-on-cloud flag is recomputed on every call from the size of the returned
     * list: exactly twenty entries set it, and a null or shorter list clears it.
     */
    public List<Activity> getFirstTimeList(long bid) {
        List<Activity> list = null;
        ActivityContainer container = obtainContainer(bid);
        list = container.getFirstTimeList();
        if (list == null) {
            list = ActivityDao.Instance().queryFirstTimeList(bid, Integer.toString(ACTIVITY_REQUEST_COUNT));
            if (list != null && list.size() > 0) {
                container.addFirstTimeList(list);
            }
        }
        container.setMoreFirstTimeOnCloudFlag(list != null && list.size() == ACTIVITY_REQUEST_COUNT);
        return list;
    }

    /**
     * A null or empty URL gives 0, and so does a URL with no stored count.
     */
    public int getH265PlayErrorTimes(String url) {
        if (!TextUtils.isEmpty(url)) {
            return h265ErrorStore.getInt(url, 0);
        }
        return 0;
    }

    /**
     * Counts every key in the store, which is one key for each URL with a saved error count.
     */
    public int getH265PlayErrorUrlNum(){
        return ArrayUtils.getSize(h265ErrorStore.allKeys());
    }

    /**
     * The false flag selects the same rows that getActivityList and the /acti/get callbacks merge
     * in as unDownActs. Type 7 with no limit returns all of them.
     */
    public List<Activity> getLocalActivityList(long bid) {
        return ActivityDao.Instance().queryActivityList(bid, false, 7, null);
    }

    public List<Activity> getLocalAndLastRunUploadActivityList(long bid){
        return ActivityDao.Instance().queryLocalAndLastRunUploadActivityList(bid);
    }

    public List<Activity> getLocalAndLastUploadActivityList(long bid, int count){
        return ActivityDao.Instance().queryLocalAndLastUploadActivityList(bid, count);
    }

    /**
     * Checks the cache first, keyed by the photo/video type. An empty cached list counts as a
     * miss, so it is read from the database again. The more flag is set only when the database
     * returns rows: for example, 200 stored rows set it and 150 clear it.
     */
    public List<ActivityStatis> getMediaStatisList(long bid, boolean hasPhoto, boolean hasVideo) {
        List<ActivityStatis> list = null;
        ActivityContainer container = obtainContainer(bid);
        int type = mediaStatisType(hasPhoto, hasVideo);
        list = container.getMediaStatisList(type);
        if (list == null || list.isEmpty()) {
            list = ActivityMediaStatisDao.Instance().queryStatisList(bid, type);
            if (list != null && list.size() > 0) {
                container.addMediaStatisList(type, list);
                container.setMoreMediaStatisOnCloudFlag(list.size() >= MEDIA_STATIS_REQUEST_COUNT);
            }
        }
        return list;
    }

    /**
     * Unlike getMediaStatisList, only a null cache entry falls back to the database, and a cached
     * empty list is returned as it is. Rows from the database are cached only when there are some.
     */
    public List<ActivityStatis> getStatisList(long bid, int year, int month) {
        List<ActivityStatis> list = null;
        ActivityContainer container = obtainContainer(bid);
        list = container.getStatisList(year, month);
        if (list == null) {
            list = ActivityStatisDao.Instance().queryStatisList(bid, year, month);
            if (list != null && list.size() > 0) {
                container.addStatisList(year, month, list);
            }
        }
        return list;
    }

    /**
     * The flag of the all-media list, set by getActivityList and the /acti/get callbacks.
     */
    public boolean hasMoreActivityOnCloud(long bid, int year, int month) {
        return hasMoreActivityOnCloud(bid, year, month, 7);
    }


    /**
     * Set by getFirstTimeList and by the callbacks of "firsttime" requests.
     */
    public boolean hasMoreFirstTimeOnCloud(long bid) {
        ActivityContainer container = obtainContainer(bid);
        return container.hasMoreFirstTimeOnCloud();
    }

    public boolean hasMoreMediaStatisOnCloud(long bid) {
        ActivityContainer container = obtainContainer(bid);
        return container.hasMoreMediaStatisOnCloudFlag();
    }


    public boolean isNeedRefreshFirstTime() {
        return needRefreshFirstTime;
    }


    /**
     * With refresh true, the answer replaces the month's cached list and stamps the refresh time.
     * The return value is the request id from the RPC client.
     */
    public int refreshActivityList(long bid, String scope, int year, int month) {
        return sendActivityRequest(bid, scope, year, month, true, 7);
    }

    /**
     * Refreshes the newest page of the all-media timeline (year and month 0) and the
     * photo-and-video media statistics as two separate requests.
     */
    public void refreshAll(long bid, String scope) {
        sendActivityRequest(bid, scope, 0, 0, true, 7);
        refreshMediaStatis(bid, true, true, true);
    }

    /**
     * Uses the "firsttime" scope with year and month 0. For this scope, sendActivityRequest leaves
     * all the has* flags true.
     */
    public int refreshFirstTimeList(long bid) {
        return refreshActivityList(bid, "firsttime", 0, 0);
    }

    /**
     * Starts from the newest month. A successful answer replaces the stored and cached statistics
     * of the photo/video type.
     */
    public int refreshMediaStatis(long bid, boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
        return sendMediaStatisRequest(bid, hasPhoto, hasVideo, hasAudio, true);
    }

    public void removeH265ErrorUrl(String url){
        if (!TextUtils.isEmpty(url)) {
            h265ErrorStore.remove(url);
        }
    }

    /**
     * Ascending counterpart of refreshActivityList. It pages forward in time and, unlike
     * sendActivityRequest, does not record a refresh time.
     */
    public int requestLastActivity(long bid, String scope, int year, int month, boolean refresh){
        return sendLastActivityRequest(bid, scope, year, month, refresh, 7);
    }

    /**
     * Asks for the page older than the last cached activity; with nothing cached it becomes a
     * refresh.
     */
    public int requestMoreActivity(long bid, String scope, int year, int month) {
        return sendActivityRequest(bid, scope, year, month, false, 7);
    }

    public int requestMoreFirstTimeList(long bid) {
        return requestMoreActivity(bid, "firsttime", 0, 0);
    }

    /**
     * Asks for the month before the last cached entry; sendMediaStatisRequest shows how that month
     * is worked out.
     */
    public int requestMoreMediaStatis(long bid, boolean hasPhoto, boolean hasVideo, boolean hasAudio) {
        return sendMediaStatisRequest(bid, hasPhoto, hasVideo, hasAudio, false);
    }

    /**
     * Updates the "last uploaded" marks. An activity with a null or -1 status becomes DONE_LAST
     * when it was created within the last two days, and DONE otherwise. A DONE_LAST activity older
     * than two days drops to DONE. Other statuses are left alone.
     */
    public void resetUploadState(){
        List<Activity> list = ActivityDao.Instance().queryLastUploadActivitys();
        if(list != null){
            // Two days in milliseconds is 1000 * 3600 * 24 * 2 = 172,800,000, which still fits in
            // an int before it is subtracted from the long time. An activity without a create time
            // counts as time 0, so it always falls on the old side.
            long lastTime2Day = System.currentTimeMillis() - 1000 * 3600 * 24 * 2;
            for(int i = 0; i < list.size(); i++){
                Activity mLastUploadAct = list.get(i);
                if(mLastUploadAct == null){
                    continue;
                }
                long time = 0;
                if(mLastUploadAct.getCreateTime() != null){
                    time = mLastUploadAct.getCreateTime().getTime();
                }
                if(mLastUploadAct.getLocal() == null || mLastUploadAct.getLocal() == -1){
                    if(time >= lastTime2Day){
                        mLastUploadAct.setLocal(LocalObjectStatus.DONE_LAST);
                    }else{
                        mLastUploadAct.setLocal(LocalObjectStatus.DONE);
                    }
                    ActivityDao.Instance().update(mLastUploadAct);
                }else{
                    if(mLastUploadAct.getLocal() == LocalObjectStatus.DONE_LAST){
                        if(time < lastTime2Day){
                            mLastUploadAct.setLocal(LocalObjectStatus.DONE);
                            ActivityDao.Instance().update(mLastUploadAct);
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero or negative counts are not written, so they cannot overwrite a stored count.
     * removeH265ErrorUrl is the way to clear one.
     */
    public void saveH265PlayErrorTimes(String url, int times) {
        if (!TextUtils.isEmpty(url) && times > 0) {
            h265ErrorStore.encode(url, times);
        }
    }


    /**
     * Resets the upload progress totals of activities (type 0) or events (type 1).
     */
    public void clearFileSize(int type) {
        FileUploaderPost.FileUploadRunnable.clearFileSize(type);
    }

    public void setNeedRefreshFirstTime(boolean needRefreshFirstTime) {
        this.needRefreshFirstTime = needRefreshFirstTime;
    }

    public void updateActivity(Activity oldActivity, Activity newActivity, int eventId,
                               int eventArg) {
        // Both checks only log and return. Nothing is written to the database here; only the
        // cached copy in the container is replaced.
        if (oldActivity.getActid() == null) {
            BTLog.e("ActivityMgr", "oldActivity.getActid() == null");
            return;
        }
        ActivityContainer container = peekContainer(oldActivity.getBID());
        if (container == null) {
            BTLog.e("ActivityMgr", "peekContainer == null");
            return;
        }
        container.updateActivity(oldActivity, newActivity, eventId, eventArg);
    }

    /**
     * Only the status of the cached copy changes; the database row is not written here.
     */
    public void updateActivityStatus(long bid, long actid, int status, int eventId, int eventArg){
        ActivityContainer container = peekContainer(bid);
        if (container == null) {
            BTLog.e("ActivityMgr", "peekContainer == null");
            return;
        }
        Activity act = container.findActivity(actid);
        if (act != null) {
            act.setLocal(status);
        }
    }

    /**
     * Checks the cache first. On a miss, year and month 0 mean the newest page: up to twenty
     * stored server activities, merged by time with every local activity of the type. Any other
     * month is read by its start and end times, again capped at twenty. A non-empty result is
     * cached with its more flag, which needs at least twenty rows. A month with no rows is
     * therefore read from the database on every call.
     */
    public List<Activity> getActivityList(long bid, int year, int month, int activityType) {
        List<Activity> list = null;
        ActivityContainer container = obtainContainer(bid);
        list = container.getActivityList(year, month, activityType);
        if (list == null) {
            if (year == 0 && month == 0) {
                List<Activity> localList = ActivityDao.Instance().queryActivityList(bid, true, activityType,
                        Integer.toString(ACTIVITY_REQUEST_COUNT));
                List<Activity> unDownActs = ActivityDao.Instance().queryActivityList(bid, false, activityType, null);
                // mergeActivities returns null when either query returns null, and then nothing is
                // cached.
                list = mergeActivities(localList, unDownActs, false);
            } else {
                Long end = Utils.getMonthEndTime(year, month);
                Long start = Utils.getMonthStartTime(year, month);
                list = ActivityDao.Instance().queryActivityList(bid, start, end, activityType,
                        Integer.toString(ACTIVITY_REQUEST_COUNT));
            }
            if (list != null && list.size() > 0) {
                container.addActivityList(year, month, activityType, list);
                container.setMoreActivityOnCloudFlag(year, month, activityType,
                        list.size() >= ACTIVITY_REQUEST_COUNT);
            }
        }
        return list;
    }

    /**
     * Creates the baby's container when it is missing, then reads the flag for that month and
     * type.
     */
    public boolean hasMoreActivityOnCloud(long bid, int year, int month, int activiytType) {
        ActivityContainer container = obtainContainer(bid);
        return container.hasMoreActivityOnCloud(year, month, activiytType);
    }
    public int refreshActivityList(long bid, String scope, int year, int month, int activityType) {
        return sendActivityRequest(bid, scope, year, month, true, activityType);
    }

    public int requestMoreActivity(long bid, String scope, int year, int month, int activityType) {
        return sendActivityRequest(bid, scope, year, month, false, activityType);
    }

    /**
     * Same request as sendActivityRequest, but sorted "ASC" and paged by start instead of end. It
     * does not stamp a refresh time, and the activity type does not narrow the media flags.
     */
    public final int sendLastActivityRequest(final long bid, String scope, final int year, final int month, boolean refresh, final int activityType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("scope", scope);
        params.put("bid", bid);
        params.put("count", ACTIVITY_REQUEST_COUNT);
        params.put("sort", "ASC");
        params.put("hasPhoto", true);
        params.put("hasAudio", true);
        params.put("hasVideo", true);
        Long start = Utils.getMonthStartTime(year, month);
        Long end = Utils.getMonthEndTime(year, month);
        // When loading more, the next page starts 1000 ms after the last cached activity: one at
        // 10:00:00.000 gives a start of 10:00:01.000. With nothing cached, the request becomes a
        // refresh.
        if (!refresh) {
            ActivityContainer container = obtainContainer(bid);
            List<Activity> list = container.getActivityList(year, month, activityType);
            if (list != null && list.size() > 0) {
                Activity act = list.get(list.size() - 1);
                start = act.getActiTime().getTime() + 1000;
            } else {
                refresh = true;
            }
        }

        if(end != null){
            params.put("end", end);
        }

        if(start != null){
            params.put("start", start);
        }
        // Captured after the fallback above, so the callback and the "refresh" extra report
        // whether the cache was actually replaced.
        final boolean refreshFinal = refresh;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {

            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // On success with refresh, the month's cached list is emptied before the page is
                // added. For the newest page (year and month 0), the local activities are merged
                // in so they stay in the timeline. The more flag is computed from the list after
                // that merge.
                if (status == 0) {
                    ActivityContainer container = obtainContainer(bid);
                    List<Activity> list = ((ActivityListRes) response).getList();
                    if (refreshFinal) {
                        container.cleanActivity(year, month, activityType);
                        if (year == 0 && month == 0) {
                            List<Activity> unDownActs = ActivityDao.Instance().queryActivityList(bid,
                                    false, activityType, null);
                            list = mergeActivities(list, unDownActs, false);
                        }
                    }
                    int count = list != null ? list.size() : 0;
                    container.setMoreActivityOnCloudFlag(year, month, activityType, count == ACTIVITY_REQUEST_COUNT);
                    container.addActivityList(year, month, activityType, list);
                }
                // The extras are filled on failure as well as on success, so receivers can always
                // tell which baby, month and refresh mode an answer belongs to.
                userData.putLong("bid", bid);
                userData.putBoolean("refresh", refreshFinal);
                userData.putInt("year", year);
                userData.putInt("month", month);
                userData.putInt("count", ACTIVITY_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGetHttps("/acti/get", params,
                ActivityListRes.class, listener, null);
    }

    /**
     * Fetches one page of twenty activities of a baby's month, newest first. refresh true asks for
     * the newest page and replaces the cache; false asks for the page older than the last cached
     * activity.
     */
    public final int sendActivityRequest(final long bid, String scope, final int year, final int month, boolean refresh, final int activityType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("scope", scope);
        params.put("bid", bid);
        params.put("count", ACTIVITY_REQUEST_COUNT);
        params.put("hasPhoto", true);
        params.put("hasAudio", true);
        params.put("hasVideo", true);

        Long end = Utils.getMonthEndTime(year, month);
        Long start = Utils.getMonthStartTime(year, month);
        // An older page ends 1 ms before the last cached activity, so that activity is not
        // returned again. For example, a last activity at 1,700,000,000,000 ms gives an end of
        // 1,699,999,999,999. With nothing cached, refresh is forced.
        if (!refresh) {
            ActivityContainer container = obtainContainer(bid);
            List<Activity> list = container.getActivityList(year, month, activityType);
            if (list != null && list.size() > 0) {
                Activity act = list.get(list.size() - 1);
                end = act.getActiTime().getTime() - 1;
            } else {
                refresh = true;
            }
        }

        // Only non-null bounds are sent.
        if(end != null){
            params.put("end", end);
        }

        if(start != null){
            params.put("start", start);
        }

        // activityType bits: 1 photo, 2 video, 4 audio; 7 means all
        if(!"firsttime".equals(scope) && activityType != 7){
            params.put("hasPhoto", (activityType & 1) == 1);
            params.put("hasVideo", (activityType & 2) == 2);
            params.put("hasAudio", (activityType & 4) == 4);
        }

        final boolean refreshFinal = refresh;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {

            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                if (status == 0) {
                    ActivityContainer container = obtainContainer(bid);
                    List<Activity> list = ((ActivityListRes) response).getList();
                    if (refreshFinal) {
                        // Only a refresh stamps RefreshTimeDao, which needRefreshActivity reads;
                        // loading more pages leaves the stamp alone.
                        RefreshTimeDao.Instance().replaceActivityRefreshTime(bid, year, month, activityType,
                                System.currentTimeMillis());
                        container.cleanActivity(year, month, activityType);
                        if (year == 0 && month == 0) {
                            List<Activity> unDownActs = ActivityDao.Instance().queryActivityList(bid,
                                    false, activityType, null);
                            list = mergeActivities(list, unDownActs, false);
                        }
                    }
                    int count = list != null ? list.size() : 0;
                    container.setMoreActivityOnCloudFlag(year, month, activityType, count == ACTIVITY_REQUEST_COUNT);
                    container.addActivityList(year, month, activityType, list);
                }
                userData.putLong("bid", bid);
                userData.putBoolean("refresh", refreshFinal);
                userData.putInt("year", year);
                userData.putInt("month", month);
                userData.putInt("count", ACTIVITY_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGetHttps("/acti/get", params,
                ActivityListRes.class, listener, null);
    }

    /**
     * Fetches up to 200 monthly media statistics. A refresh starts at the newest month, and
     * loading more asks for the month before the last cached entry.
     */
    public final int sendMediaStatisRequest(final long bid, final boolean hasPhoto,
                                       final boolean hasVideo, final boolean hasAudio,
                                       boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("count", MEDIA_STATIS_REQUEST_COUNT);
        params.put("hasPhoto", hasPhoto);
        params.put("hasVideo", hasVideo);
        params.put("hasAudio", true);
        int year = 0;
        int month = 0;
        if (!refresh) {
            int type = mediaStatisType(hasPhoto, hasVideo);
            ActivityContainer container = obtainContainer(bid);
            List<ActivityStatis> list = container.getMediaStatisList(type);
            if (list != null && list.size() > 0) {
                // date is encoded as year * 100 + month; request the month before the last one loaded
                Integer date = list.get(list.size() - 1).getDate();
                // Example: a last cached date of 202403 gives year 2024 and month 3, so the
                // request asks for month 2. A date of 202401 rolls back to year 2023, month 12.
                if (date != null) {
                    year = date / 100;
                    month = date - year * 100;
                    if (month == 1) {
                        month = 12;
                        year--;
                    } else {
                        month--;
                    }
                }
            }
            // A missing date, or a year or month that is not positive, turns the request into a
            // refresh with no year or month sent.
            if (year <= 0 || month <= 0) {
                refresh = true;
                year = 0;
                month = 0;
            }
        }
        // Year and month are sent only for a load-more request.
        if (year > 0 && month > 0) {
            params.put("year", year);
            params.put("month", month);
        }
        final boolean refreshFinal = refresh;
        final int finalYear = year;
        final int finalMonth = month;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
                // On a successful refresh, up to three summary entries for the latest liked, video
                // and photo activities are put at the front of the list. Each has a fixed date
                // value and a negative count (-3, -2, -1). Because each is inserted at index 0,
                // the final order is photo, video, like. The list then replaces the type's stored
                // rows and the refresh time is stamped. Load-more pages are not stored.
                if (status == 0) {
                    List<ActivityStatis> list = ((ActivityStatisListRes) response).getList();
                    int type = mediaStatisType(hasPhoto, hasVideo);
                    try {
                        if (refreshFinal) {
                            Activity act = ((ActivityStatisListRes) response).getLatestPhotoAct();
                            Activity video = ((ActivityStatisListRes) response).getLatestVideoAct();
                            Activity like = ((ActivityStatisListRes) response).getLatestLikeAct();
                            if (like != null) {
                                ActivityStatis statis = new ActivityStatis();
                                if (like.getUpdateTime() != null) {
                                    statis.setUpdateTime(like.getUpdateTime());
                                }
                                statis.setDate(30001229);
                                statis.setCount(-3);
                                statis.setBid(like.getBID());
                                List<Activity> actList2 = new ArrayList<Activity>();
                                actList2.add(like);
                                statis.setActList(actList2);
                                list.add(0, statis);
                            }

                            if (video != null) {
                                ActivityStatis statis = new ActivityStatis();
                                if (video.getUpdateTime() != null) {
                                    statis.setUpdateTime(video.getUpdateTime());
                                }
                                statis.setDate(30001230);
                                statis.setCount(-2);
                                statis.setBid(video.getBID());
                                List<Activity> actList1 = new ArrayList<Activity>();
                                actList1.add(video);
                                statis.setActList(actList1);
                                list.add(0, statis);
                            }

                            if (act != null) {
                                ActivityStatis statis = new ActivityStatis();
                                if (act.getUpdateTime() != null) {
                                    statis.setUpdateTime(act.getUpdateTime());
                                }
                                statis.setDate(30001231);
                                statis.setCount(-1);
                                statis.setBid(act.getBID());
                                List<Activity> actList = new ArrayList<Activity>();
                                actList.add(act);
                                statis.setActList(actList);
                                list.add(0, statis);
                            }
                            ActivityMediaStatisDao.Instance().deleteByType(bid, type);
                            ActivityMediaStatisDao.Instance().insert(type, list);
                            RefreshTimeDao.Instance().replaceMediaStatisRefreshTime(bid, System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // The more flag needs a full page of exactly 200. A null list clears the flag and
                // adds nothing to the cache.
                if (status == 0) {
                    ActivityContainer container = obtainContainer(bid);
                    List<ActivityStatis> list = ((ActivityStatisListRes) response).getList();
                    if (refreshFinal) {
                        container.cleanMediaStatis();
                    }
                    container.setMoreMediaStatisOnCloudFlag(list != null && list.size() == MEDIA_STATIS_REQUEST_COUNT);
                    int type = mediaStatisType(hasPhoto, hasVideo);
                    if (list != null) {
                        container.addMediaStatisList(type, list);
                    }
                }
                userData.putLong("bid", bid);
                userData.putBoolean("refresh", refreshFinal);
                userData.putInt("year", finalYear);
                userData.putInt("month", finalMonth);
                userData.putInt("count", MEDIA_STATIS_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGetHttps("/acti/album/statis/get", params,
                ActivityStatisListRes.class, listener, null);
    }

    /**
     * Merges two lists, each ordered newest first, into one list ordered newest first. The cloud
     * head wins only when both heads have a time and the cloud time is strictly later; ties and
     * missing times take the local head. A null head on one side is passed over by taking the
     * other side's head. With firsttimeOnly, every entry is still consumed, but only first-time
     * ones are kept. Either list being null gives null.
     */
    public final List<Activity> mergeActivities(List<Activity> cloudList, List<Activity> localList,
                                           boolean firsttimeOnly) {
        List<Activity> allList = new ArrayList<Activity>();
        if (cloudList != null && localList != null) {
            int cloudPos = 0;
            int cloudCount = cloudList.size();
            int localPos = 0;
            int localCount = localList.size();
            // Example: cloud times 9 and 5 with local time 7 produce 9 (cloud), 7 (local), 5
            // (cloud). Once one side runs out, the rest of the other side is appended in order.
            while (cloudPos < cloudCount || localPos < localCount) {
                if (localPos < localCount) {
                    if (cloudPos < cloudCount) {
                        Activity cloudAct = cloudList.get(cloudPos);
                        Activity localAct = localList.get(localPos);
                        if (cloudAct != null && localAct != null) {
                            if (cloudAct.getActiTime() != null && localAct.getActiTime() != null &&
                                    cloudAct.getActiTime().getTime() > localAct.getActiTime().getTime()) {
                                if (firsttimeOnly) {
                                    if (isFirstTime(cloudAct))
                                        allList.add(cloudAct);
                                } else {
                                    allList.add(cloudAct);
                                }
                                cloudPos++;
                            } else {
                                if (firsttimeOnly) {
                                    if (isFirstTime(localAct)) {
                                        allList.add(localAct);
                                    }
                                } else {
                                    allList.add(localAct);
                                }
                                localPos++;
                            }
                        } else if (cloudAct == null && localAct != null) {
                            if (firsttimeOnly) {
                                if (isFirstTime(localAct)) {
                                    allList.add(localAct);
                                }
                            } else {
                                allList.add(localAct);
                            }
                            localPos++;
                        } else if (cloudAct != null && localAct == null) {
                            if (firsttimeOnly) {
                                if (isFirstTime(cloudAct)) {
                                    allList.add(cloudAct);
                                }
                            } else {
                                allList.add(cloudAct);
                            }
                            cloudPos++;
                        }
                    } else {
                        Activity localAct = localList.get(localPos);
                        if (firsttimeOnly) {
                            if (isFirstTime(localAct)) {
                                allList.add(localAct);
                            }
                        } else {
                            allList.add(localAct);
                        }
                        localPos++;
                    }
                } else {
                    Activity cloudAct = cloudList.get(cloudPos);
                    if (firsttimeOnly) {
                        if (isFirstTime(cloudAct)) {
                            allList.add(cloudAct);
                        }
                    } else {
                        allList.add(cloudAct);
                    }
                    cloudPos++;
                }
            }
            return allList;
        } else {
            return null;
        }
    }

    /**
     * Returns the baby's container, creating it when it is missing. New containers go to the
     * front; when three are already kept, the last one is dropped first. A found container is not
     * moved, so the dropped one is the earliest created, not the least used. Example: babies A, B,
     * C created in that order give [C, B, A], and a fourth baby D evicts A, giving [D, C, B].
     */
    public final ActivityContainer obtainContainer(long bid) {
        ActivityContainer container = null;
        ActivityContainer tmpContainer;
        for (int i = 0; i < activityContainers.size(); i++) {
            tmpContainer = activityContainers.get(i);
            if (tmpContainer.getBid() == bid) {
                container = tmpContainer;
                break;
            }
        }
        if (container == null) {
            final int MAX_CONTAINER_COUNT = 3;
            if (activityContainers.size() >= MAX_CONTAINER_COUNT) {
                activityContainers.remove(activityContainers.size() - 1);
            }
            container = new ActivityContainer();
            container.setBid(bid);
            activityContainers.add(0, container);
        }
        return container;
    }

    // 7: photo and video, 1: photo only, 2: video only
    public final int mediaStatisType(boolean hasPhoto, boolean hasVideo) {
        int type;
        // hasPhoto and hasVideo both false also yield 2.
        if (hasPhoto && hasVideo) {
            type = 7;
        } else if (hasPhoto) {
            type = 1;
        } else {
            type = 2;
        }
        return type;
    }

    // Posting: new activities go to the database and the uploader; edits, deletes, comments,
    // quick likes and favourites go to the server.

    private ActivityUploader mUploader;
    /** Temporary comment ids handed to the screens, and the server ids they became. */
    private final HashMap<Long, Long> mTempCommentIds = new HashMap<Long, Long>();
    /** Temporary comment ids of comments kept in LocalActCommentDao, and their row ids. */
    private final HashMap<Long, Long> mLocalCommentIds = new HashMap<Long, Long>();
    /**
     * Counts down from 0, so nextTempId hands out -1, -2, and so on. deleteComment takes positive
     * ids to be server ids, so these negative ids never clash with them.
     */
    private long mLastTempId = 0;
    /** Favourite items by baby, as "actid:itemid". */
    private final HashMap<Long, HashSet<String>> mFavors = new HashMap<Long, HashSet<String>>();

    /**
     * Synchronized, so callers starting uploads at the same time share one uploader.
     */
    private synchronized ActivityUploader getUploader() {
        if (mUploader == null) {
            mUploader = new ActivityUploader(context);
        }
        return mUploader;
    }

    /** Starts an upload cycle of the stored local activities. */
    public void startUpload() {
        // Creates the uploader on first use.
        getUploader().start();
    }

    /**
     * Stores a new local activity (local WAITING, its items waiting too) and starts its upload.
     * The activity takes its row id as actid.
     */
    public void addActivity(Activity act) {
        if (act == null) {
            return;
        }
        if (act.getLocal() == null) {
            act.setLocal(LocalObjectStatus.WAITING);
        }
        // The insert gives the activity its actid, which addCloudFiles and the per-activity
        // progress total below need. A failed insert therefore stops here, before anything else
        // changes.
        if (ActivityDao.Instance().insert(act) <= 0) {
            return;
        }
        addCloudFiles(act);
        calculateTotalFileSize(act, false);
        // Without a baby id, the activity is still stored and uploaded but does not enter a cached
        // timeline.
        if (act.getBID() != null) {
            obtainContainer(act.getBID()).addNewActivity(act);
        }
        startUpload();
    }

    /** Records the device files of the activity, so the picker shows them as posted. */
    private void addCloudFiles(Activity act) {
        List<ActivityItem> items = act.getItemList();
        if (items == null) {
            return;
        }
        // Only local items with a type are recorded. Type 0 items are keyed by their file path and
        // type 1 items by their original file name. Items of other types get no name and are
        // skipped. Each row carries the activity's actid, so deleteActivity can remove the rows by
        // that id.
        for (ActivityItem item : items) {
            if (item == null || item.getType() == null || !isLocal(item)) {
                continue;
            }
            LocalFileData data = GsonUtil.createGson().fromJson(item.getData(), LocalFileData.class);
            if (data == null) {
                continue;
            }
            CloudFileDao.CloudFile file = new CloudFileDao.CloudFile();
            file.actid = act.getActid();
            if (item.getType() == 0) {
                file.filename = data.getFilePath();
            } else if (item.getType() == 1) {
                file.filename = data.getOriFilename();
            }
            if (file.filename != null) {
                CloudFileDao.Instance().insert(file);
            }
        }
    }

    /**
     * Adds (or with isNegative takes away) the activity's file sizes to the upload progress totals
     * of its baby and of the activity itself. Items on the server count as uploaded.
     */
    public void calculateTotalFileSize(Activity act, boolean isNegative) {
        if (act == null) {
            return;
        }
        long totalSize = 0;
        long uploadedSize = 0;
        List<ActivityItem> items = act.getItemList();
        if (items != null) {
            TableBlockUpload table = TableBlockUpload.Instance();
            BlockUploadDBAdapter adapter = BlockUploadDBAdapter.Instance();
            for (ActivityItem item : items) {
                if (item == null || item.getType() == null || TextUtils.isEmpty(item.getData())) {
                    continue;
                }
                int type = item.getType();
                // Only types 0, 1 and 2 are counted; other items, and items without data, are
                // skipped.
                if (type != 0 && type != 1 && type != 2) {
                    continue;
                }
                // A local item adds its file's length on disk to the total, and adds as uploaded
                // the bytes the block upload table records for its source path. A server item adds
                // its stated size to both. Example: a local 3 MB file with 1 MB sent plus a 2 MB
                // server item gives a total of 5 MB and 3 MB uploaded.
                if (isLocal(item)) {
                    LocalFileData data = GsonUtil.createGson().fromJson(item.getData(), LocalFileData.class);
                    if (data == null || TextUtils.isEmpty(data.getFilePath())) {
                        continue;
                    }
                    totalSize += new File(data.getFilePath()).length();
                    uploadedSize += table.getuploadedSize(adapter, data.getSrcFilePath());
                } else {
                    FileData data = GsonUtil.createGson().fromJson(item.getData(), FileData.class);
                    if (data != null && data.getSize() != null) {
                        totalSize += data.getSize();
                        uploadedSize += data.getSize();
                    }
                }
            }
        }
        // Negating lets deleteActivity take back the same sizes that addActivity added, as long as
        // the files are unchanged.
        if (isNegative) {
            totalSize = -totalSize;
            uploadedSize = -uploadedSize;
        }
        // A missing bid or actid falls back to 0, so the sizes go to the totals under id 0.
        long bid = act.getBID() != null ? act.getBID() : 0;
        long actid = act.getActid() != null ? act.getActid() : 0;
        addFileSize(bid, totalSize, uploadedSize, FileUploaderPost.PROGRESS_TYPE_ACT);
        addFileSize(actid, totalSize, uploadedSize, FileUploaderPost.PROGRESS_TYPE_PRE_ACT);
    }

    /**
     * Reads the current totals for the id and type and writes back the sums; the read and the
     * write are separate calls.
     */
    private static void addFileSize(long id, long total, long uploaded, int type) {
        FileUploaderPost.FileUploadRunnable.setFileSize(
                FileUploaderPost.FileUploadRunnable.getTotalFileSize(id, type) + total,
                FileUploaderPost.FileUploadRunnable.getUploadedSize(id, type) + uploaded, id, type);
    }

    /** Puts a failed or interrupted local activity back in the upload queue. */
    public void reuploadActivity(Activity act) {
        if (act == null) {
            return;
        }
        List<ActivityItem> items = act.getItemList();
        if (items != null) {
            for (ActivityItem item : items) {
                // Items already DONE, and items without a status, keep their state; every other
                // item goes back to WAITING.
                if (item != null && item.getLocal() != null && item.getLocal() != LocalObjectStatus.DONE) {
                    item.setLocal(LocalObjectStatus.WAITING);
                }
            }
        }
        // The stored row, and the cached copy when the baby's container has it, both take WAITING
        // before the upload cycle starts.
        act.setLocal(LocalObjectStatus.WAITING);
        ActivityDao.Instance().update(act);
        if (act.getBID() != null && act.getActid() != null) {
            updateActivityStatus(act.getBID(), act.getActid(), LocalObjectStatus.WAITING, 0, 0);
        }
        startUpload();
    }

    /**
     * Stores an edited activity for the uploader: a local one is queued again, one on the server
     * is sent as an update ("/acti/update").
     */
    public void editActivity(Activity act) {
        if (act == null) {
            return;
        }
        // A local activity is not on the server yet, so an edit simply queues it again with its
        // new content.
        if (isLocal(act)) {
            reuploadActivity(act);
            return;
        }
        // The stored copy is replaced: its row is removed, the status is set to EDIT, and the
        // activity is inserted again. The cached copy takes the new content only when the baby's
        // container exists.
        ActivityDao.Instance().deleteAt(act);
        act.setLocal(LocalObjectStatus.EDIT);
        List<ActivityItem> items = act.getItemList();
        if (items != null) {
            for (ActivityItem item : items) {
                // On the server already; the uploader would send an item without a state again.
                if (item != null && item.getLocal() == null) {
                    item.setLocal(LocalObjectStatus.DONE);
                }
            }
        }
        ActivityDao.Instance().insert(act);
        if (act.getBID() != null) {
            ActivityContainer container = peekContainer(act.getBID());
            if (container != null) {
                container.updateActivity(act);
            }
        }
        startUpload();
    }

    /**
     * Takes a local activity out of the upload queue so it can be edited. 0, or the uploader's
     * error (108 while it is being created, 102 when there is no such activity).
     */
    public int requestEditLocalActivity(long bid, long actid) {
        // bid is not passed on; the uploader finds the activity by actid alone.
        return getUploader().requestEditLocalActivity(actid);
    }

    /**
     * Deletes the activity. A local one goes at once, with its upload, its local comments and
     * quick likes; "/acti/del" is sent on the message looper as for a server delete. Returns the
     * request id of a server delete, else 0.
     */
    public int deleteActivity(final Activity act, final int year, final int month) {
        if (act == null || act.getActid() == null) {
            return 0;
        }
        // A missing bid becomes 0, which no container lookup will match.
        final long bid = act.getBID() != null ? act.getBID() : 0;
        // For a local activity, the uploader drops it first, then its progress sizes are taken
        // back. After that the stored row, the device-file records, and the local comments and
        // quick likes are removed, all keyed by actid.
        if (isLocal(act)) {
            getUploader().deleteActivity(act);
            calculateTotalFileSize(act, true);
            ActivityDao.Instance().deleteAt(act);
            CloudFileDao.Instance().deleteByActId(act.getActid());
            LocalActCommentDao.Instance().deleteComment(act.getActid());
            LocalActQuickLikeDao.Instance().deleteQuickLike(act.getActid());
            ActivityContainer container = peekContainer(bid);
            if (container != null) {
                container.deleteActivity(act, year, month);
            }
            // A "/acti/del" message with arg1 0 and the same extras is posted, so listeners of a
            // server delete are notified the same way. No request is sent and 0 is returned.
            Message msg = Message.obtain();
            msg.arg1 = 0;
            msg.getData().putLong("actid", act.getActid());
            msg.getData().putLong("bid", bid);
            BTEngine.singleton().getMessageLooper().sendMessage("/acti/del", msg);
            return 0;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("actid", act.getActid());
        params.put("bid", bid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
                // On success, the stored row is removed and the media statistics refresh time is
                // set to 0, so needRefreshMediaStatis then reports the statistics as stale.
                if (status == 0) {
                    ActivityDao.Instance().deleteAt(act);
                    RefreshTimeDao.Instance().replaceMediaStatisRefreshTime(bid, 0);
                }
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // On success, the memory cache drops the activity and the cached baby's activity
                // count goes down by one. The count is lowered only while it is above 0.
                if (status == 0) {
                    ActivityContainer container = peekContainer(bid);
                    if (container != null) {
                        container.deleteActivity(act, year, month);
                    }
                    BabyData baby = BTEngine.singleton().getBabyMgr().getBabyFromCache(bid);
                    if (baby != null && baby.getActiNum() != null && baby.getActiNum() > 0) {
                        baby.setActiNum(baby.getActiNum() - 1);
                        BTEngine.singleton().getBabyMgr().updateBabyInCache(baby);
                    }
                }
                userData.putLong("actid", act.getActid());
                userData.putLong("bid", bid);
            }
        };
        return mRPCClient.runPost("/acti/del", params, null, CommonRes.class, listener);
    }

    /**
     * Synchronized, so concurrent callers never get the same id.
     */
    private synchronized long nextTempId() {
        return --mLastTempId;
    }

    /**
     * Adds a comment to the activity. On a local activity it is kept in LocalActCommentDao until
     * the activity is on the server. Returns the temporary id the screen shows the comment under
     * (deleteComment takes it), or 0 when nothing was done. replied is the comment answered, if
     * any; the comment itself names whom it replies to.
     */
    public long replyComment(final Activity act, final Comment comment, Comment replied, int year, int month,
                             boolean timeline) {
        if (act == null || comment == null || act.getActid() == null) {
            return 0;
        }
        // A temporary id is drawn even if the local insert below fails. In that case 0 is returned
        // and the id goes unused.
        final long tempId = nextTempId();
        comment.setActid(act.getActid());
        if (isLocal(act)) {
            ActiListItem.CommentEx commentEx = new ActiListItem.CommentEx();
            commentEx.setActivity(act);
            commentEx.setComment(comment);
            if (LocalActCommentDao.Instance().insertComment(commentEx) <= 0) {
                return 0;
            }
            // Links the temporary id to the local row. deleteComment can then remove the comment
            // before it is sent, and startUploadLocalComment can carry the id over.
            synchronized (this) {
                mLocalCommentIds.put(tempId, commentEx.getId());
            }
            return tempId;
        }
        // On a server activity, the comment is sent at once with no local row (0).
        sendComment(act.getBID(), comment, tempId, 0);
        return tempId;
    }

    /** Posts a comment; the answer is the activity with its comments. */
    private int sendComment(final Long bid, final Comment comment, final long tempId, final long localRowId) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
                // A comment that came from LocalActCommentDao is deleted from that table only
                // after the server accepts it. A failed send leaves the row for the next
                // startUploadLocalComment call.
                if (status == 0 && localRowId != 0) {
                    LocalActCommentDao.Instance().deleteCommentById(localRowId);
                }
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // The answer's activity replaces the cached and stored copies. The new comment's
                // server id is taken as the largest cid owned by the comment's owner and is stored
                // under the temporary id, so a later deleteComment with the temporary id reaches
                // that comment.
                if (status == 0) {
                    Activity updated = ((NewActivityRes) response).getActi();
                    updateCachedActivity(updated);
                    Long cid = newestCommentId(updated, comment.getOwner());
                    if (cid != null && tempId != 0) {
                        synchronized (ActivityMgr.this) {
                            mTempCommentIds.put(tempId, cid);
                        }
                    }
                }
                userData.putLong("actid", comment.getActid() != null ? comment.getActid() : 0);
                userData.putLong("bid", bid != null ? bid : 0);
            }
        };
        return mRPCClient.runPost("/acti/comment/add", null, comment, NewActivityRes.class, listener);
    }

    /**
     * Returns the largest cid in the activity's comments, limited to the owner when one is given,
     * or null when none match. Example: owner 5 with cids 10 (owner 5), 12 (owner 6) and 11 (owner
     * 5) gives 11.
     */
    private static Long newestCommentId(Activity act, Long owner) {
        Long cid = null;
        if (act != null && act.getCommentList() != null) {
            for (Comment c : act.getCommentList()) {
                if (c != null && c.getCid() != null && (owner == null || owner.equals(c.getOwner()))
                        && (cid == null || c.getCid() > cid)) {
                    cid = c.getCid();
                }
            }
        }
        return cid;
    }

    /** The cached and stored copies of a server activity take the new one. */
    private void updateCachedActivity(Activity updated) {
        // A null activity, actid or bid is ignored. The database row is always updated, but the
        // cache only when the baby's container holds the old copy.
        if (updated == null || updated.getActid() == null || updated.getBID() == null) {
            return;
        }
        ActivityDao.Instance().update(updated);
        ActivityContainer container = peekContainer(updated.getBID());
        if (container != null) {
            Activity old = container.findActivity(updated.getActid());
            if (old != null) {
                container.updateActivity(old, updated, 0, 0);
            }
        }
    }

    /** Sends the comments kept for activities that have reached the server. */
    public void startUploadLocalComment() {
        List<ActiListItem.CommentEx> comments = LocalActCommentDao.Instance().queryAllCommentExs();
        for (ActiListItem.CommentEx commentEx : comments) {
            Activity act = commentEx.getActivity();
            Comment comment = commentEx.getComment();
            // Comments whose stored activity copy is still local are skipped and wait for a later
            // call.
            if (act == null || comment == null || isLocal(act)) {
                continue;
            }
            long tempId = 0;
            // Finds the temporary id linked to this row and removes the link, so deleteComment no
            // longer deletes the comment locally. With no link, tempId stays 0 and sendComment
            // records no server id.
            synchronized (this) {
                for (Map.Entry<Long, Long> entry : mLocalCommentIds.entrySet()) {
                    if (entry.getValue() == commentEx.getId()) {
                        tempId = entry.getKey();
                    }
                }
                mLocalCommentIds.remove(tempId);
            }
            // The row id is passed so that the row is removed only after the server accepts the
            // comment.
            sendComment(act.getBID(), comment, tempId, commentEx.getId());
        }
    }

    /**
     * Deletes a comment by the id the screen holds: a server id or a temporary one. A comment
     * still kept locally goes at once; "/acti/comment/del" then arrives without a request.
     */
    public int deleteComment(Activity act, long commentId, int year, int month, boolean timeline) {
        if (act == null || act.getActid() == null) {
            return 0;
        }
        final long actid = act.getActid();
        final long bid = act.getBID() != null ? act.getBID() : 0;
        Long localRowId;
        Long serverId;
        // A temporary id of a locally kept comment maps to its row. Otherwise a positive id is
        // taken as a server id, and a negative temporary id is looked up among the server ids
        // learned in sendComment.
        synchronized (this) {
            localRowId = mLocalCommentIds.remove(commentId);
            serverId = commentId > 0 ? Long.valueOf(commentId) : mTempCommentIds.get(commentId);
        }
        if (localRowId != null) {
            // The comment is removed from the local table and announced with a "/acti/comment/del"
            // message carrying the id the screen holds; 0 is returned.
            LocalActCommentDao.Instance().deleteCommentById(localRowId);
            Message msg = Message.obtain();
            msg.arg1 = 0;
            msg.getData().putLong("actid", actid);
            msg.getData().putLong("cid", commentId);
            BTEngine.singleton().getMessageLooper().sendMessage("/acti/comment/del", msg);
            return 0;
        }
        // A temporary id with no learned server id is sent as it is.
        final long cid = serverId != null ? serverId : commentId;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("actid", actid);
        params.put("cid", cid);
        // userData carries the id the screen holds rather than the server id, so the screen can
        // match it. On success, the temporary mapping is dropped.
        final long shownId = commentId;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                if (status == 0) {
                    updateCachedActivity(((NewActivityRes) response).getActi());
                    synchronized (ActivityMgr.this) {
                        mTempCommentIds.remove(shownId);
                    }
                }
                userData.putLong("actid", actid);
                userData.putLong("bid", bid);
                userData.putLong("cid", shownId);
            }
        };
        return mRPCClient.runPost("/acti/comment/del", params, null, NewActivityRes.class, listener);
    }

    /**
     * Adds the user's quick like of a type (1 cute, 2 love, 3 embarrassed, 4 smile); one like of
     * the user replaces another. On a local activity it is kept in LocalActQuickLikeDao. Returns
     * a temporary id, or 0 when nothing was done.
     */
    public long addQuickLike(Activity act, QuickLike like, int year, int month, boolean fromDetail,
                             boolean timeline) {
        if (act == null || like == null || act.getActid() == null) {
            return 0;
        }
        like.setActid(act.getActid());
        if (isLocal(act)) {
            ActiListItem.QuickLikeEx likeEx = new ActiListItem.QuickLikeEx();
            likeEx.setActivity(act);
            likeEx.setQuickLike(like);
            // On a local activity, a fresh temporary id is returned only when the row was stored.
            return LocalActQuickLikeDao.Instance().insertQuickLike(likeEx) > 0 ? nextTempId() : 0;
        }
        // On a server activity, the request is sent and a temporary id is returned at once, before
        // any answer arrives.
        sendQuickLike("/acti/quicklike/add", act, like);
        return nextTempId();
    }

    /** Takes back the user's quick like; returns a non-zero id when a request was sent. */
    public long removeQuickLike(Activity act, QuickLike like, int year, int month) {
        if (act == null || like == null || act.getActid() == null) {
            return 0;
        }
        like.setActid(act.getActid());
        if (isLocal(act)) {
            // On a local activity, the activity's kept quick likes are removed by its actid and 0
            // is returned.
            LocalActQuickLikeDao.Instance().deleteQuickLike(act.getActid());
            return 0;
        }
        // Returns the RPC request id.
        return sendQuickLike("/acti/quicklike/del", act, like);
    }

    /**
     * Shared by add and remove. path picks the endpoint, the like is the request body, and on
     * success the answer's activity refreshes the cached and stored copies.
     */
    private int sendQuickLike(String path, final Activity act, QuickLike like) {
        final long bid = act.getBID() != null ? act.getBID() : 0;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                if (status == 0) {
                    updateCachedActivity(((NewActivityRes) response).getActi());
                }
                userData.putLong("actid", act.getActid());
                userData.putLong("bid", bid);
            }
        };
        return mRPCClient.runPost(path, null, like, NewActivityRes.class, listener);
    }

    /**
     * Example: actid 12 and item 34 give "12:34".
     */
    private static String favorKey(long actid, long itemid) {
        return actid + ":" + itemid;
    }

    /**
     * Creates the baby's set on first use, in memory only. It starts empty, and nothing in this
     * class loads it from the server.
     */
    private synchronized HashSet<String> favorsOf(long bid) {
        HashSet<String> set = mFavors.get(bid);
        if (set == null) {
            set = new HashSet<String>();
            mFavors.put(bid, set);
        }
        return set;
    }

    /** Marks an item of an activity as a favourite; time is the activity's time. */
    public int addFavorFiles(final long bid, final long actid, final long itemid, long time) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("actid", actid);
        params.put("itemid", itemid);
        params.put("time", time);
        // The in-memory favourite set changes only after the server accepts the request.
        return mRPCClient.runPost("/acti/item/like/add", params, null, CommonRes.class,
                favorListener(bid, actid, itemid, true));
    }

    public int deleteFavorFiles(final long bid, final long actid, final long itemid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("actid", actid);
        params.put("itemid", itemid);
        return mRPCClient.runPost("/acti/item/like/del", params, null, CommonRes.class,
                favorListener(bid, actid, itemid, false));
    }

    private CloudCommand.OnResponseListener favorListener(final long bid, final long actid,
                                                          final long itemid, final boolean add) {
        return new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // Sets and removals are keyed by favorKey, so adding the same item twice keeps one
                // entry.
                if (status == 0) {
                    if (add) {
                        favorsOf(bid).add(favorKey(actid, itemid));
                    } else {
                        favorsOf(bid).remove(favorKey(actid, itemid));
                    }
                }
                userData.putLong("bid", bid);
                userData.putLong("actid", actid);
                userData.putLong("itemid", itemid);
            }
        };
    }

    public boolean isFavor(long bid, long actid, long itemid) {
        return favorsOf(bid).contains(favorKey(actid, itemid));
    }

    /** The favourite items of the activity. */
    public List<Long> getLikeIds(long bid, long actid) {
        List<Long> ids = new ArrayList<Long>();
        // The colon keeps activity 1 from matching keys of activity 12. The prefix "1:" fits
        // "1:34" but not "12:34", so the result here would be [34].
        String prefix = actid + ":";
        for (String key : favorsOf(bid)) {
            if (key.startsWith(prefix)) {
                ids.add(Long.parseLong(key.substring(prefix.length())));
            }
        }
        return ids;
    }

    /** The baby's cached activities that hold a favourite item, newest first. */
    public List<Activity> getFavActivityList(long bid) {
        List<Activity> list = new ArrayList<Activity>();
        // Only the newest-page list (year and month 0) from the cache or database is searched, so
        // activities outside it are not returned.
        List<Activity> all = getActivityList(bid, 0, 0);
        if (all != null) {
            for (Activity act : all) {
                if (act != null && act.getActid() != null && !getLikeIds(bid, act.getActid()).isEmpty()) {
                    list.add(act);
                }
            }
        }
        return list;
    }

    /** When the month's activities of the type were last read from the server; 0 for never. */
    public long getActivityRefreshTime(long bid, int year, int month, int type) {
        return RefreshTimeDao.Instance().queryActivityRefreshTime(bid, year, month, type);
    }

    public boolean needRefreshActivity(long bid, int year, int month) {
        // Shorthand for the all-media list, type 7.
        return needRefreshActivity(bid, year, month, 7);
    }

    /** True when the list was never read, or was marked stale, since the app started. */
    public boolean needRefreshActivity(long bid, int year, int month, int type) {
        return getActivityRefreshTime(bid, year, month, type) == 0;
    }

    public boolean needRefreshMediaStatis(long bid) {
        // deleteActivity writes 0 here after a server delete, so the next check asks for a
        // refresh.
        return RefreshTimeDao.Instance().queryMediaStatisRefreshTime(bid) == 0;
    }

    public boolean needRefreshActivityStatis(long bid, int year, int month) {
        // Stamped by refreshStatis on success.
        return RefreshTimeDao.Instance().queryStatisRefreshTime(bid, year, month) == 0;
    }

    /** Stores a changed media statistics entry of the photo-and-video list. */
    public void updateMediaStatis(ActivityStatis statis) {
        // Always writes to the type-7 (photo-and-video) list; the photo-only and video-only lists
        // are not touched.
        ActivityMediaStatisDao.Instance().update(7, statis);
    }

    /** Asks for the month statistics of the year and month (0 and 0: all months). */
    public int refreshStatis(final long bid, final int year, final int month) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("year", year);
        params.put("month", month);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int id, int status, Object response) {
                // On success, the stored rows of that year and month are replaced by the answer,
                // and the refresh time that needRefreshActivityStatis reads is stamped.
                if (status == 0) {
                    List<ActivityStatis> list = ((ActivityStatisListRes) response).getList();
                    ActivityStatisDao.Instance().deleteAll(bid, year, month);
                    if (list != null) {
                        ActivityStatisDao.Instance().insert(list, year, month);
                    }
                    RefreshTimeDao.Instance().replaceStatisRefreshTime(bid, year, month, System.currentTimeMillis());
                }
            }

            @Override
            public void afterResponse(int id, int status, Object response, Bundle userData) {
                // The cached list object is emptied in place, then the answer is added, or an
                // empty list when the answer has none. getStatisList therefore stops falling back
                // to the database for that month.
                if (status == 0) {
                    ActivityContainer container = obtainContainer(bid);
                    List<ActivityStatis> cached = container.getStatisList(year, month);
                    if (cached != null) {
                        cached.clear();
                    }
                    List<ActivityStatis> list = ((ActivityStatisListRes) response).getList();
                    container.addStatisList(year, month, list != null ? list : new ArrayList<ActivityStatis>());
                }
                userData.putLong("bid", bid);
                userData.putInt("year", year);
                userData.putInt("month", month);
            }
        };
        // Uses plain runGet, unlike the timeline and media statistics requests, which use
        // runGetHttps.
        return mRPCClient.runGet("/acti/statis/get", params, ActivityStatisListRes.class, listener, null);
    }
}
