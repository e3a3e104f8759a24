/*
 * Caches one baby's timeline in memory under string keys built from year, month and type,
 * alongside first-time and statistics lists. The add calls append to a key's list and create it on
 * first use, so paged loads accumulate; the clean calls drop keys. Lookup, update and delete match
 * entries by actid across every month list and the first-time list, while statistics lists are
 * only added, read and cleared.
 */
package com.dw.btime.engine;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityStatis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The in-memory cache of one baby's timeline: activity lists per (year, month, type), the
 * first-time list and the statistics, each with its "more on the cloud" flag. A getter returns
 * null while nothing is cached for its key.
 */
public class ActivityContainer {
    /**
     * Boxed, so getBid returns null until setBid is called.
     */
    private Long bid;
    private final HashMap<String, List<Activity>> activityLists = new HashMap<String, List<Activity>>();
    private final HashMap<String, Boolean> moreActivityFlags = new HashMap<String, Boolean>();
    private List<Activity> firstTimeList;
    private boolean moreFirstTime;
    private final HashMap<Integer, List<ActivityStatis>> mediaStatisLists = new HashMap<Integer, List<ActivityStatis>>();
    private boolean moreMediaStatis;
    private final HashMap<String, List<ActivityStatis>> statisLists = new HashMap<String, List<ActivityStatis>>();

    public Long getBid() {
        return bid;
    }

    public void setBid(long bid) {
        this.bid = bid;
    }

    /**
     * Gives "3-12-1" for year 3, month 12, type 1; the dashes keep it apart from (3, 1, 21), which
     * gives "3-1-21", although without dashes both would read "3121".
     */
    private static String key(int year, int month, int type) {
        return year + "-" + month + "-" + type;
    }

    public List<Activity> getActivityList(int year, int month, int type) {
        return activityLists.get(key(year, month, type));
    }

    /**
     * Appends to the cached list of the key, creating it (empty when list is null).
     */
    public void addActivityList(int year, int month, int type, List<Activity> list) {
        String key = key(year, month, type);
        List<Activity> cached = activityLists.get(key);
        // Creating the list even for a null page records that the key was loaded, so
        // getActivityList then returns an empty list instead of null.
        if (cached == null) {
            cached = new ArrayList<Activity>();
            activityLists.put(key, cached);
        }
        if (list != null) {
            cached.addAll(list);
        }
    }

    public void cleanActivity(int year, int month, int type) {
        String key = key(year, month, type);
        activityLists.remove(key);
        moreActivityFlags.remove(key);
    }

    /**
     * A key that was never flagged counts as having no more on the cloud.
     */
    public boolean hasMoreActivityOnCloud(int year, int month, int type) {
        Boolean more = moreActivityFlags.get(key(year, month, type));
        return more != null && more;
    }

    public void setMoreActivityOnCloudFlag(int year, int month, int type, boolean more) {
        moreActivityFlags.put(key(year, month, type), more);
    }

    /**
     * Searches every cached activity list, then the first-time list.
     */
    public Activity findActivity(long actid) {
        // HashMap iteration order is unspecified, so when an actid is cached in several lists,
        // which copy is returned is not fixed.
        for (List<Activity> list : activityLists.values()) {
            Activity act = findIn(list, actid);
            if (act != null) {
                return act;
            }
        }
        return findIn(firstTimeList, actid);
    }

    private static Activity findIn(List<Activity> list, long actid) {
        if (list != null) {
            for (Activity act : list) {
                // getActid returns a boxed Long; comparing it to the primitive actid unboxes it,
                // so values are compared rather than references, and the null check keeps that
                // unboxing from throwing.
                if (act != null && act.getActid() != null && act.getActid() == actid) {
                    return act;
                }
            }
        }
        return null;
    }

    /**
     * Puts newActivity in place of every cached entry with the actid of oldActivity.
     */
    public void updateActivity(Activity oldActivity, Activity newActivity, int eventId, int eventArg) {
        long actid = oldActivity.getActid();
        // Every matching slot is overwritten, so an activity cached in several month lists is
        // updated in all of them.
        for (List<Activity> list : activityLists.values()) {
            replaceIn(list, actid, newActivity);
        }
        replaceIn(firstTimeList, actid, newActivity);
    }

    public void updateActivity(Activity activity) {
        updateActivity(activity, activity, 0, 0);
    }

    /**
     * A new activity of the baby: the cached month lists are dropped, so they are read again from
     * the database, where the activity has been stored.
     */
    public void addNewActivity(Activity activity) {
        // The flags go too, so a reloaded key counts as having no more on the cloud until its flag
        // is set again.
        activityLists.clear();
        moreActivityFlags.clear();
    }

    /**
     * Removes every cached entry with the activity's actid; year and month are not needed.
     */
    public void deleteActivity(Activity activity, int year, int month) {
        // An activity without an actid cannot match any cached entry, so nothing is removed.
        if (activity.getActid() == null) {
            return;
        }
        long actid = activity.getActid();
        for (List<Activity> list : activityLists.values()) {
            removeIn(list, actid);
        }
        removeIn(firstTimeList, actid);
    }

    private static void removeIn(List<Activity> list, long actid) {
        if (list != null) {
            // Goes backward so removing index i never skips the entry that moves into its place.
            for (int i = list.size() - 1; i >= 0; i--) {
                Activity act = list.get(i);
                if (act != null && act.getActid() != null && act.getActid() == actid) {
                    list.remove(i);
                }
            }
        }
    }

    private static void replaceIn(List<Activity> list, long actid, Activity newActivity) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Activity act = list.get(i);
                if (act != null && act.getActid() != null && act.getActid() == actid) {
                    list.set(i, newActivity);
                }
            }
        }
    }

    public List<Activity> getFirstTimeList() {
        return firstTimeList;
    }

    public void addFirstTimeList(List<Activity> list) {
        // Appends like addActivityList, so successive pages build up one list; cleanAll sets it
        // back to null.
        if (firstTimeList == null) {
            firstTimeList = new ArrayList<Activity>();
        }
        if (list != null) {
            firstTimeList.addAll(list);
        }
    }

    public boolean hasMoreFirstTimeOnCloud() {
        return moreFirstTime;
    }

    public void setMoreFirstTimeOnCloudFlag(boolean more) {
        moreFirstTime = more;
    }

    public List<ActivityStatis> getMediaStatisList(int type) {
        return mediaStatisLists.get(type);
    }

    public void addMediaStatisList(int type, List<ActivityStatis> list) {
        List<ActivityStatis> cached = mediaStatisLists.get(type);
        if (cached == null) {
            cached = new ArrayList<ActivityStatis>();
            mediaStatisLists.put(type, cached);
        }
        if (list != null) {
            cached.addAll(list);
        }
    }

    /**
     * Drops every type's list and resets the single more-flag that all media types share.
     */
    public void cleanMediaStatis() {
        mediaStatisLists.clear();
        moreMediaStatis = false;
    }

    public boolean hasMoreMediaStatisOnCloudFlag() {
        return moreMediaStatis;
    }

    public void setMoreMediaStatisOnCloudFlag(boolean more) {
        moreMediaStatis = more;
    }

    public List<ActivityStatis> getStatisList(int year, int month) {
        // Statistics use a year-month key without type and have no flag or clean call of their
        // own; only cleanAll empties them.
        return statisLists.get(year + "-" + month);
    }

    public void addStatisList(int year, int month, List<ActivityStatis> list) {
        String key = year + "-" + month;
        List<ActivityStatis> cached = statisLists.get(key);
        if (cached == null) {
            cached = new ArrayList<ActivityStatis>();
            statisLists.put(key, cached);
        }
        if (list != null) {
            cached.addAll(list);
        }
    }

    /**
     * Returns the cache to its just-built state, except for bid, which stays set.
     */
    public void cleanAll() {
        activityLists.clear();
        moreActivityFlags.clear();
        firstTimeList = null;
        moreFirstTime = false;
        mediaStatisLists.clear();
        moreMediaStatis = false;
        statisLists.clear();
    }
}
