/*
 * Keeps event topics, event posts and their users in three in-memory maps, falling back to the DAO
 * tables when a map has no entry. Topic lists are keyed by scope string, post lists by an integer
 * built from scope and topic id in createPostKey, and users by uid. Each RPC method's listener
 * writes the server result to the DAOs in onResponse, then updates the maps and the results bundle
 * in afterResponse. Posts made on the device keep a positive local status, are merged into the
 * latest and owned lists, and go to an EventUploader whose byte totals calculateTotalFileSize
 * adjusts. Likes, deletes and new posts patch every cached list that may hold the same post.
 */
package com.dw.btime.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.event.api.EventPost;
import com.bravero.webser.event.api.EventPostItem;
import com.bravero.webser.event.api.EventPostListRes;
import com.bravero.webser.event.api.EventTopic;
import com.bravero.webser.event.api.EventTopicListRes;
import com.bravero.webser.event.api.EventTopicRes;
import com.bravero.webser.event.api.NewEventPostRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.EventPostDao;
import com.dw.btime.engine.dao.EventTopicDao;
import com.dw.btime.engine.dao.EventUserDao;
import com.dw.btime.engine.dao.TableBlockUpload;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Silences the lint hint to use SparseArray for integer keys; the post, user and skip-time maps
 * here are HashMaps with boxed Integer or Long keys.
 */
@SuppressLint("UseSparseArrays")
public class EventMgr extends BaseMgr {
    /**
     * Sent as "count" on every topic list request and echoed under "count" in the results bundle
     * after each response, whatever its status.
     */
    public static final int EVENT_TOPIC_REQUEST_COUNT = 20;
    /**
     * Page size for post list requests, also sent as "postCount" by refreshEventTopicOnly and
     * echoed under "count" in post list results.
     */
    public static final int EVENT_POST_REQUEST_COUNT = 20;
    /**
     * The only scope string kept as a constant; it names both the topic list cache entry and the
     * post scope that getScopeValue maps to EVENT_POST_ALL.
     */
    public static final String EVENT_POST_SCOPE_ALL = "all";
    /**
     * Scope numbers from getScopeValue; createPostKey multiplies them by 1000, so for topic ids 0
     * to 999 each scope has its own block of a thousand keys.
     */
    public static final int EVENT_POST_ALL = 0;
    public static final int EVENT_POST_LATEST = 1;
    public static final int EVENT_POST_HOT = 2;
    public static final int EVENT_POST_OWN = 3;
    public static final int EVENT_POST_RANK = 4;

    /**
     * Used only for the network check before starting an upload and to build the uploader.
     */
    private Context context;
    /**
     * Topic lists by scope string; only the "all" and "owned" entries are searched by id. An entry
     * may hold null, because getEventTopics stores whatever the DAO returns.
     */
    private HashMap<String, List<EventTopic>> topicCacheByScope;
    /**
     * Post lists by createPostKey value; getEventPosts never stores an empty or null result, so
     * those are read from the DAO again on each call.
     */
    private HashMap<Integer, List<EventPost>> postCacheByKey;
    /**
     * Users by uid, filled from EventUserDao in the constructor and topped up from each post list
     * or topic response.
     */
    private HashMap<Long, UserData> userCache;
    /**
     * Topics fetched one by one through refreshEventTopicOnly, kept apart from the scope lists and
     * searched by tid when a topic is not in the "all" or "owned" lists.
     */
    private List<EventTopic> skipTopics;
    /**
     * Maps a tid to the time refreshEventTopicOnly last succeeded for it; isNeedRefreshSkipTopic
     * answers false for 60 minutes after that time.
     */
    private HashMap<Long, Long> skipRefreshTimes;
    /**
     * Starts at 0, so isNeedRefreshLocationAddress returns true until updateRefreshLocationAddTime
     * is first called.
     */
    private long locationRefreshTime;    //位置更新时间
    /**
     * Held only through the getters and setters below; nothing else in this class reads the
     * coordinates.
     */
    private double currentLatitude;
    private double currentLongitude;
    /**
     * One uploader per manager, built at the end of the constructor; starting uploads, dropping
     * posts and tracking byte totals are all delegated to it.
     */
    private EventUploader uploader;    //event 上传

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    /**
     * Counts as located when the saved config has a positive province or city id;
     * refreshEventTopicList sends these same two ids.
     */
    public boolean isLocationed() {
        Config config = BTEngine.singleton().getConfig();
        return config.getEventProvince() > 0 || config.getEventCity() > 0;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    /**
     * Loads the stored users first, so getEventUserData answers before any list has been
     * refreshed.
     */
    protected EventMgr(Context context) {
        super("RPC-EventMgr");
        this.context = context;
        List<UserData> userList = EventUserDao.Instance().queryAllUserList();
        cacheEventUsers(userList);
        // A post left uploading (2) when the app stopped goes back to waiting (1), as the
        // uploader never loads posts in 2. A local post is saved by its row id, whatever the key.
        List<EventPost> localPosts = EventPostDao.Instance().queryLocalPostList(0);
        if (localPosts != null) {
            for (EventPost localPost : localPosts) {
                if (localPost != null && localPost.getLocal() != null && localPost.getLocal() == 2) {
                    localPost.setLocal(1);
                    EventPostDao.Instance().updatePost(0, localPost);
                }
            }
        }
        // The uploader is built only after the loop has put stuck posts back to status 1.
        uploader = new EventUploader(context);
    }

    /**
     * 初始化
     */
    @Override
    void init(Context context) {
        super.init(context);
    }

    /**
     * 注销
     */
    @Override
    void release() {
        // Leaves the maps and tables as they are; only deleteAll clears them.
        super.release();
    }

    /**
     * Maps a scope string to its number, for example "hot" gives 2 and "owned" gives 3. Any other
     * string, including null, gives -1, since each equals call is made on the literal.
     */
    public static int getScopeValue(String scope) {
        int scopeKey = -1;
        if (EVENT_POST_SCOPE_ALL.equals(scope)) {
            scopeKey = EVENT_POST_ALL;
        } else if ("hot".equals(scope)) {
            scopeKey = EVENT_POST_HOT;
        } else if ("latest".equals(scope)) {
            scopeKey = EVENT_POST_LATEST;
        } else if ("owned".equals(scope)) {
            scopeKey = EVENT_POST_OWN;
        } else if ("rank".equals(scope)) {
            scopeKey = EVENT_POST_RANK;
        }
        return scopeKey;
    }

    /**
     * Combines scope and topic id into one key: "latest" with tid 42 gives 1*1000+42 = 1042,
     * "owned" with tid 0 gives 3000, and an unknown scope with tid 5 gives -1000+5 = -995. The
     * long sum is narrowed to int by the cast.
     */
    public static int createPostKey(String scope, long tid) {
        int scopeKey = getScopeValue(scope);
        int postKey = (int) (scopeKey * 1000 + tid);
        return postKey;
    }

    /**
     * Stores each user that has a uid, building the map on first use; when a list holds the same
     * uid twice, the later entry stays.
     */
    private void cacheEventUsers(List<UserData> userList) {
        if (userList != null) {
            for (int i = 0; i < userList.size(); i++) {
                UserData user = userList.get(i);
                if (user != null && user.getUID() != null) {
                    if (userCache == null) {
                        userCache = new HashMap<Long, UserData>();
                    }
                    if (userCache.containsKey(user.getUID())) {
                        userCache.remove(user.getUID());
                    }
                    userCache.put(user.getUID(), user);
                }
            }
        }
    }

    /**
     * Same replace-by-uid step as cacheEventUsers, for a single user; a user without a uid is
     * ignored.
     */
    public void addEventUserData(UserData user) {
        if (user != null && user.getUID() != null) {
            if (userCache == null) {
                userCache = new HashMap<Long, UserData>();
            }
            if (userCache.containsKey(user.getUID())) {
                userCache.remove(user.getUID());
            }
            userCache.put(user.getUID(), user);
        }
    }

    /**
     * Returns null when the uid is unknown or no user has been cached yet.
     */
    public UserData getEventUserData(long uid) {
        if (userCache != null && userCache.containsKey(uid)) {
            return userCache.get(uid);
        }
        return null;
    }

    /**
     * Empties the maps and sets them to null so the lazy creators rebuild them, then clears the
     * topic, post and user tables. The uploader, the location time and the coordinates are left as
     * they are.
     */
    public void deleteAll() {
        if (topicCacheByScope != null) {
            topicCacheByScope.clear();
            topicCacheByScope = null;
        }
        if (postCacheByKey != null) {
            postCacheByKey.clear();
            postCacheByKey = null;
        }
        if (userCache != null) {
            userCache.clear();
            userCache = null;
        }
        if (skipTopics != null) {
            skipTopics.clear();
            skipTopics = null;
        }
        if (skipRefreshTimes != null) {
            skipRefreshTimes.clear();
            skipRefreshTimes = null;
        }
        EventTopicDao.Instance().deleteAll();
        EventPostDao.Instance().deleteAll();
        EventUserDao.Instance().deleteAll();
    }

    /**
     * Asks the DAO directly, so it sees local posts whether or not a cached list holds them.
     */
    public boolean hasLocalPost(long tid) {
        List<EventPost> posts = EventPostDao.Instance().queryLocalPostList(tid);
        return posts != null && !posts.isEmpty();
    }

    /**
     * 获取帖子列表
     * @param tid
     * @param scope
     * @return
     */
    public List<EventPost> getEventPosts(long tid, String scope) {
        // Returns the cached list for the scope and tid when it has at least one post; otherwise
        // it reads the cloud posts from the DAO, adds local posts for "latest" and "owned", and
        // caches the result only if it is not empty. The list returned is the same object kept in
        // postCacheByKey.
        int key = createPostKey(scope, tid);
        List<EventPost> posts = null;
        if (postCacheByKey != null && postCacheByKey.containsKey(key)) {
            posts = postCacheByKey.get(key);
        }
        if (posts != null && !posts.isEmpty()) {
            return posts;
        }
        posts = EventPostDao.Instance().queryCloudPosts(tid, scope);
        // For "latest", the local posts go in front as one block, whatever their create times.
        if ("latest".equals(scope)) {
            List<EventPost> localPosts = EventPostDao.Instance().queryLocalPostList(tid);
            if (localPosts != null && !localPosts.isEmpty()) {
                if (posts == null) {
                    posts = new ArrayList<>();
                }
                // A new list is made only when the DAO returned null; otherwise the local posts
                // are inserted into the DAO's list.
                posts.addAll(0, localPosts);
            }
        } else if ("owned".equals(scope)) {
            List<EventPost> localPosts = EventPostDao.Instance().queryLocalPostList(tid);
            // For "owned", local and cloud posts are interleaved by create time instead of being
            // placed in a block.
            posts = mergePostsByTime(posts, localPosts);
        }
        // Null or empty results are returned without caching, so the next call reads the DAO
        // again.
        if (posts == null || posts.isEmpty()) {
            return posts;
        }
        if (postCacheByKey == null) {
            postCacheByKey = new HashMap<Integer, List<EventPost>>();
        }
        postCacheByKey.remove(key);
        postCacheByKey.put(key, posts);
        return posts;
    }

    /**
     * 合并本地的帖子和云端的帖子, 按发帖时间倒序
     * @param postList 云端的帖子列表 按发帖时间倒序
     * @param localPostList  本地的帖子列表 按发帖时间倒序
     * @return
     */
    private List<EventPost> mergePostsByTime(List<EventPost> postList, List<EventPost> localPostList) {
        // Merges two lists that are both newest first into one newest-first list. If either input
        // is null, the other list itself is returned, not a copy. For example, cloud times [9, 5]
        // and local [7] give 9, then 7 (5 is not greater than 7), then 5.
        List<EventPost> posts = null;
        if (postList == null || localPostList == null) {
            if (postList == null) {
                posts = localPostList;
            } else {
                posts = postList;
            }
            return posts;
        }
        posts = new ArrayList<>();
        int postSize = postList.size();
        int localPostSize = localPostList.size();
        int postIndex = 0;
        int localPostIndex = 0;
        EventPost post;
        EventPost localPost;
        while (true) {
            // Stops once both indexes have passed the end of their lists.
            if (postIndex >= postSize && localPostIndex >= localPostSize) {
                break;
            }
            // Once the local list is used up, the rest of the cloud list is copied in order.
            if (localPostIndex >= localPostSize) {
                post = postList.get(postIndex);
                posts.add(post);
                postIndex++;
                continue;
            }
            // Once the cloud list is used up, the rest of the local list is copied in order.
            if (postIndex >= postSize) {
                localPost = localPostList.get(localPostIndex);
                posts.add(localPost);
                localPostIndex++;
                continue;
            }
            post = postList.get(postIndex);
            localPost = localPostList.get(localPostIndex);
            if (post != null && localPost != null) {
                // The cloud post goes first only when both create times are set and the cloud one
                // is strictly later; a tie or a missing time puts the local post first.
                if (post.getCreateTime() != null && localPost.getCreateTime() != null
                        && post.getCreateTime().getTime() > localPost.getCreateTime().getTime()) {
                    posts.add(post);
                    postIndex++;
                } else {
                    posts.add(localPost);
                    localPostIndex++;
                }
            } else if (post == null && localPost != null){
                // A null entry in one list is passed over by taking the non-null post from the
                // other list.
                posts.add(localPost);
                localPostIndex++;
            } else if (post != null && localPost == null){
                posts.add(post);
                postIndex++;
            }

        }
        return posts;
    }

    /**
     * Looks in the cached list for the scope and tid first; on a miss it reads the DAO and appends
     * what it finds to the end of that cached list. A null from the DAO is returned without being
     * cached.
     */
    public EventPost getEventPost(String scope, long tid, long pid) {
        int key = createPostKey(scope, tid);
        if (postCacheByKey != null) {
            EventPost post = findPostById(postCacheByKey.get(key), pid);
            if (post != null) {
                return post;
            }
        }
        EventPost post = EventPostDao.Instance().queryPost(pid, tid, scope);
        cachePost(scope, tid, post, false);
        return post;
    }

    /**
     * Replaces the post with the same pid in two lists of the scope: the one for the post's own
     * tid and the one for tid 0. Only the first match in each list is replaced, and nextPost is
     * stored as given. Nothing happens without a tid and pid, or when no posts are cached.
     */
    public void updateEventPost(String scope, EventPost prePost, EventPost nextPost) {
        if (prePost == null || prePost.getTid() == null || prePost.getPid() == null) {
            return;
        }
        int key = createPostKey(scope, prePost.getTid());
        // The tid-0 list of the same scope; refreshOwnEventPostList, for example, caches the owned
        // list of all topics under createPostKey("owned", 0) = 3000.
        int defaultKey = createPostKey(scope, 0);
        if (postCacheByKey != null) {
            List<EventPost> posts = postCacheByKey.get(key);
            if (posts != null) {
                for (int i = 0; i < posts.size(); i++) {
                    EventPost post = posts.get(i);
                    if (post != null && post.getPid() != null
                            && post.getPid().longValue() == prePost.getPid().longValue()) {
                        posts.set(i, nextPost);
                        break;
                    }
                }
                // Removing and putting back stores the same list object under the same key, so the
                // map keeps the edited list.
                postCacheByKey.remove(key);
                postCacheByKey.put(key, posts);
            }
            posts = postCacheByKey.get(defaultKey);
            if (posts != null) {
                for (int i = 0; i < posts.size(); i++) {
                    EventPost post = posts.get(i);
                    if (post != null && post.getPid() != null
                            && post.getPid().longValue() == prePost.getPid().longValue()) {
                        posts.set(i, nextPost);
                        break;
                    }
                }
                postCacheByKey.remove(defaultKey);
                postCacheByKey.put(defaultKey, posts);
            }
        }
    }

    /**
     * Sets the local status in place on the matching post in the tid list and the tid-0 list; the
     * DAO row is not changed.
     */
    public void updateEventPostStatus(String scope, long tid, long pid, int statsu) {
        int key = createPostKey(scope, tid);
        int defaultKey = createPostKey(scope, 0);
        if (postCacheByKey != null) {
            EventPost prePost = findPostById(postCacheByKey.get(key), pid);
            if (prePost != null) {
                prePost.setLocal(statsu);
            }
            prePost = findPostById(postCacheByKey.get(defaultKey), pid);
            if (prePost != null) {
                prePost.setLocal(statsu);
            }
        }
    }

    /**
     * Returns the first post whose boxed pid unboxes to pid, or null when the list is null or has
     * no match.
     */
    private EventPost findPostById(List<EventPost> posts, long pid) {
        EventPost post = null;
        if (posts != null) {
            for (int i = 0; i < posts.size(); i++) {
                post = posts.get(i);
                if (post != null && post.getPid() != null && post.getPid() == pid) {
                    return post;
                }
            }
        }
        return null;
    }

    /**
     * Local posts go to the front of the list, and posts read from the DAO go to the end; the list
     * is created if the key has none.
     */
    private void cachePost(String scope, long tid, EventPost post, boolean isLocal) {
        if (post == null) {
            return;
        }
        if (postCacheByKey == null) {
            postCacheByKey = new HashMap<Integer, List<EventPost>>();
        }
        int key = createPostKey(scope, tid);
        List<EventPost> posts = postCacheByKey.get(key);
        if (posts == null) {
            posts = new ArrayList<EventPost>();
        }
        if (isLocal) {
            posts.add(0, post);
        } else {
            posts.add(post);
        }
        postCacheByKey.remove(key);
        postCacheByKey.put(key, posts);
    }

    /**
     * Removes only the first post with this pid, and only from the list under this one scope and
     * tid.
     */
    private void removePostFromCache(String scope, long tid, long pid) {
        if (postCacheByKey != null) {
            int key = createPostKey(scope, tid);
            List<EventPost> posts = postCacheByKey.get(key);
            if (posts != null) {
                for (int i = 0; i < posts.size(); i++) {
                    EventPost post = posts.get(i);
                    if (post != null && post.getPid() != null && post.getPid() == pid) {
                        posts.remove(i);
                        break;
                    }
                }
                postCacheByKey.remove(key);
                postCacheByKey.put(key, posts);
            }
        }
    }

    /**
     * A cache miss reads the DAO and stores the result, even null, so later calls return the
     * stored value without reading the table again until a refresh or deleteAll.
     */
    public List<EventTopic> getEventTopics(String scope) {
        List<EventTopic> topics;
        if (topicCacheByScope != null && topicCacheByScope.containsKey(scope)) {
             topics = topicCacheByScope.get(scope);
        } else {
            topics = EventTopicDao.Instance().queryTopics(scope);
            if (topicCacheByScope == null) {
                topicCacheByScope = new HashMap<String, List<EventTopic>>();
            }
            topicCacheByScope.put(scope, topics);
        }
        return topics;
    }


    /**
     * Replaces the topic with the same tid in the cached "all" and "owned" lists; the skip list is
     * updated separately by updateEventTopicInSkipCache.
     */
    public void updateTopicInCache(EventTopic topic) {
        if (topic == null || topic.getTid() == null) {
            return;
        }
        long tid = topic.getTid();
        if (topicCacheByScope != null) {
            List<EventTopic> topicList = topicCacheByScope.get(EVENT_POST_SCOPE_ALL);
            if (topicList != null) {
                for (int i = 0; i < topicList.size(); i++) {
                    EventTopic eventTopic = topicList.get(i);
                    if (eventTopic != null && eventTopic.getTid() != null
                            && eventTopic.getTid() == tid) {
                        topicList.set(i, topic);
                        break;
                    }
                }
            }
            topicList = topicCacheByScope.get("owned");
            if (topicList != null) {
                for (int i = 0; i < topicList.size(); i++) {
                    EventTopic eventTopic = topicList.get(i);
                    if (eventTopic != null && eventTopic.getTid() != null
                            && eventTopic.getTid() == tid) {
                        topicList.set(i, topic);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records the time of the last successful single-topic fetch for this tid, replacing any
     * earlier one.
     */
    private void cacheSkipRefreshTime(long tid, long time) {
        if (skipRefreshTimes == null) {
            skipRefreshTimes = new HashMap<Long, Long>();
        }
        if (skipRefreshTimes.containsKey(tid)) {
            skipRefreshTimes.remove(tid);
        }
        skipRefreshTimes.put(tid, time);
    }

    /**
     * With the last fetch at time T, a call at T plus 59 minutes 59 seconds gives 59 whole minutes
     * and returns false, while a call at T plus 60 minutes returns true. A tid that has never been
     * fetched always returns true.
     */
    public boolean isNeedRefreshSkipTopic(long tid) {
        if (skipRefreshTimes != null) {
            Long unInterestTime = skipRefreshTimes.get(tid);
            if (unInterestTime != null) {
                long time = System.currentTimeMillis();
                long minutes = (time - unInterestTime) / 1000 / 60;
                if (minutes < 60) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whole hours by integer division: 11 hours 59 minutes gives 11 and returns false, while 12
     * hours or more returns true.
     */
    public boolean isNeedRefreshLocationAddress() {
        long time = System.currentTimeMillis();
        long hours = (time - locationRefreshTime) / 1000 / 60 / 60;
        if (hours >= 12) {
            return true;
        }
        return false;
    }

    public void updateRefreshLocationAddTime(long time) {
        locationRefreshTime = time;
    }

    /**
     * Searches only the skip list; topics in the scope caches are not checked.
     */
    public EventTopic getSkipEventTopic(long tid) {
        if (skipTopics != null) {
            EventTopic topic = null;
            for (int i = 0; i < skipTopics.size(); i++) {
                topic = skipTopics.get(i);
                if (topic != null && topic.getTid() != null && topic.getTid() == tid) {
                    return topic;
                }
            }
        }
        return null;
    }

    /**
     * Replaces a skip-list topic with the same tid but never adds one; a topic with no tid is
     * matched as tid 0.
     */
    public void updateEventTopicInSkipCache(EventTopic topic) {
        if (topic != null) {
            long tid = 0;
            if (topic.getTid() != null) {
                tid = topic.getTid();
            }
            if (skipTopics != null) {
                EventTopic eventTopic = null;
                for (int i = 0; i < skipTopics.size(); i++) {
                    eventTopic = skipTopics.get(i);
                    if (eventTopic != null && eventTopic.getTid() != null && eventTopic.getTid() == tid) {
                        skipTopics.set(i, topic);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds the topic to the skip list, or replaces the entry with the same tid; a topic with no
     * tid is treated as tid 0.
     */
    public void addEventTopicInSkipCache(EventTopic topic) {
        if (topic != null) {
            if (skipTopics == null) {
                skipTopics = new ArrayList<>();
            }
            long tid = 0;
            if (topic.getTid() != null) {
                tid = topic.getTid();
            }
            boolean hasInclude = false;
            for (int i = 0; i < skipTopics.size(); i++) {
                EventTopic eventTopic = skipTopics.get(i);
                if (eventTopic != null && eventTopic.getTid() != null && eventTopic.getTid() == tid) {
                    hasInclude = true;
                    skipTopics.set(i, topic);
                    break;
                }
            }
            if (!hasInclude) {
                skipTopics.add(topic);
            }
        }
    }

    /**
     * Tries the "all" scope first and "owned" second; each lookup checks the cache and then the
     * DAO.
     */
    public EventTopic getEventTopic(long tid) {
        EventTopic topic = loadTopic(EVENT_POST_SCOPE_ALL, tid);
        if (topic == null) {
            topic = loadTopic("owned", tid);
        }
        return topic;
    }

    /**
     * A DAO hit is appended to the cached list for the scope, so later lookups find it without
     * reading the table.
     */
    private EventTopic loadTopic(String scope, long tid) {
        EventTopic topic = null;
        if (topicCacheByScope != null) {
            topic = findTopicById(topicCacheByScope.get(scope), tid);
            if (topic != null) {
                return topic;
            }
        }
        topic = EventTopicDao.Instance().queryTopic(tid, scope);
        if (topic != null) {
            cacheTopic(scope, topic);
        }
        return topic;
    }

    private EventTopic findTopicById(List<EventTopic> topics, long tid) {
        EventTopic topic = null;
        if (topics != null) {
            for (int i = 0; i < topics.size(); i++) {
                topic = topics.get(i);
                if (topic != null && topic.getTid() != null && topic.getTid() == tid) {
                    return topic;
                }
            }
        }
        return null;
    }

    /**
     * Looks only in memory, in the "all" list and then the "owned" list; it returns null rather
     * than reading the DAO.
     */
    public EventTopic getEventTopicFromCache(long tid) {
        EventTopic topic;
        if (topicCacheByScope != null) {
            topic = findTopicById(topicCacheByScope.get(EVENT_POST_SCOPE_ALL), tid);
            if (topic != null) {
                return topic;
            }
            topic = findTopicById(topicCacheByScope.get("owned"), tid);
            if (topic != null) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Passes the scope number straight to the uploader.
     */
    public void clearFileSize(int scopeKey) {
        uploader.clearFileSize(scopeKey);
    }

    /**
     * Reads the DAO every time without caching; the constructor and refreshOwnEventPostList call
     * it with tid 0.
     */
    public List<EventPost> quaryLocalPostList(long tid) {
        return EventPostDao.Instance().queryLocalPostList(tid);
    }

    /**
     * Appends the topic to the end of the scope's list, creating the list if the scope has none.
     */
    private void cacheTopic(String scope, EventTopic topic) {
        if (topic == null) {
            return;
        }
        if (topicCacheByScope == null) {
            topicCacheByScope = new HashMap<String, List<EventTopic>>();
        }
        List<EventTopic> topicList = topicCacheByScope.get(scope);
        if (topicList == null) {
            topicList = new ArrayList<EventTopic>();
        }
        topicList.add(topic);
        topicCacheByScope.remove(scope);
        topicCacheByScope.put(scope, topicList);
    }

    /**
     * An item counts as local for any positive status, 5 included.
     */
    public static boolean isLocal(EventPostItem item) {
        Integer localStatus = item.getLocal();
        if (localStatus != null && localStatus > 0) {
            return true;
        }
        return false;
    }

    /**
     * A post with status 5 counts as not local, unlike an item; a null or zero status also counts
     * as not local.
     */
    public static boolean isLocal(EventPost post) {
        Integer localStatus = post.getLocal();
        if (localStatus != null && localStatus > 0 && localStatus != 5) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as the post check, for a raw status value.
     */
    public static boolean isLocal(int localStatus) {
        if (localStatus > 0 && localStatus != 5) {
            return true;
        }
        return false;
    }

    /**
     * The post and its tid must be non-null, since the tid is unboxed into createPostKey. Only a
     * successful insert puts the post at the front of the cached "latest" list, adds its bytes to
     * the uploader totals, and starts uploading when the network is up.
     */
    public void addEventPost(EventPost post) {
        long count = EventPostDao.Instance().insertPost(createPostKey("latest", post.getTid()), post);
        if (count > 0) {
            cachePost("latest", post.getTid(), post, true);
            calculateTotalFileSize(post, false, 1);
            if (Utils.networkIsAvailable(context)) {
                startUpload();
            }
        }
    }

    /**
     * Puts the post back to status 1 and saves it under the "latest" key; the cached lists and
     * byte totals are not changed, and the upload starts only when the network is up.
     */
    public void reuploadEventPost(EventPost post) {
        post.setLocal(1);

        long count = EventPostDao.Instance().updatePost(createPostKey("latest", post.getTid()), post);
        if (count > 0) {
            if (Utils.networkIsAvailable(context)) {
                startUpload();
            }
        }
    }

    /**
     * A local post is removed on the device at once and announced through the message looper. A
     * cloud post is deleted through RPC, and the tables and caches change only when the response
     * status is 0. In both cases the uploader drops the post first. Non-null tid and pid are
     * needed, since removePostFromCache takes them unboxed.
     */
    public void deleteEventPost(final EventPost post) {
        if (post != null) {
            if (isLocal(post)) {
                EventPostDao.Instance().deleteAt(post);
                // Removes the post from the owned, latest and hot lists for its tid and from the
                // all-topics owned list at tid 0, the lists it may have been cached in.
                removePostFromCache("owned", post.getTid(), post.getPid());
                removePostFromCache("latest", post.getTid(), post.getPid());
                removePostFromCache("hot", post.getTid(), post.getPid());
                removePostFromCache("owned", 0, post.getPid());
                uploader.deletePost(post);
                // Takes the post's bytes out of the uploader totals, with errorPlace 1, the same
                // value addEventPost adds with.
                calculateTotalFileSize(post, true, 1);
                List<EventPostItem> items = post.getItemList();
                if (items != null && items.size() > 0) {
                    Gson gson = GsonUtil.createGson();
                    for (EventPostItem item : items) {
                        if (isLocal(item)) {
                            if (item.getType() != null && item.getType() == 1) {
                                // Only local items of type 1 are parsed as LocalFileData, and a
                                // file is deleted only when its path starts with the capture temp
                                // path, so files picked from elsewhere stay on disk.
                                LocalFileData data = gson.fromJson(item.getData(), LocalFileData.class);
                                String filePath = data.getFilePath();
                                if (!TextUtils.isEmpty(filePath) && filePath.startsWith(Config.getCaptureTempPath())) {
                                    File file = new File(filePath);
                                    file.delete();
                                }
                            }
                        }
                    }
                }
                // Sent on the same "/event/post/delete" name as the RPC path, with arg1 0 and the
                // pid under "event_post_id", the key the RPC path puts in its results bundle.
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putLong("event_post_id", post.getPid());
                BTEngine.singleton().getMessageLooper().sendMessage("/event/post/delete", msg);
            } else {
                uploader.deletePost(post);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("pid", post.getPid());
                CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
                    @Override
                    public void onResponse(int command, int status, Object businessObj) {
                        // On success the row is deleted and the stored topic, looked up first in
                        // "all" and then in "owned", is marked as not joined with its post count
                        // lowered by one.
                        if (status == 0) {
                            EventPostDao.Instance().deleteAt(post);
                            long tid = 0;
                            if (post.getTid() != null) {
                                tid = post.getTid();
                            }
                            EventTopic topic = EventTopicDao.Instance().queryTopic(tid, EVENT_POST_SCOPE_ALL);
                            if (topic == null) {
                                topic = EventTopicDao.Instance().queryTopic(tid, "owned");
                            }
                            if (topic != null) {
                                topic.setHasJoin(false);
                                int postNum = 0;
                                if (topic.getPostNum() != null) {
                                    postNum = topic.getPostNum();
                                    postNum --;
                                }
                                // The count never goes below 0: a stored 1 becomes 0, a stored 0
                                // would give -1 and is clamped to 0, and a null count stays 0.
                                if (postNum < 0) {
                                    postNum = 0;
                                }
                                topic.setPostNum(postNum);
                                EventTopicDao.Instance().updateAllTopic(topic);
                            }
                        }
                    }
                    @Override
                    public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                        // Patches the in-memory copies the same way onResponse patched the tables:
                        // the post leaves the four cached lists and the topic's count drops by
                        // one.
                        if (status == 0) {
                            removePostFromCache("owned", post.getTid(), post.getPid());
                            removePostFromCache("latest", post.getTid(), post.getPid());
                            removePostFromCache("hot", post.getTid(), post.getPid());
                            removePostFromCache("owned", 0, post.getPid());

                            long tid = 0;
                            if (post.getTid() != null) {
                                tid = post.getTid();
                            }
                            // The topic is looked up in the scope caches and then in the skip
                            // list, and both updates run, so either copy holding this tid gets the
                            // new count.
                            EventTopic topic = getEventTopicFromCache(tid);
                            if (topic == null) {
                                topic = getSkipEventTopic(tid);
                            }
                            if (topic != null) {
                                topic.setHasJoin(false);
                                int postNum = 0;
                                if (topic.getPostNum() != null) {
                                    postNum = topic.getPostNum();
                                    postNum --;
                                }
                                if (postNum < 0) {
                                    postNum = 0;
                                }
                                topic.setPostNum(postNum);
                                updateTopicInCache(topic);
                                updateEventTopicInSkipCache(topic);
                            }
                        }
                        // The pid goes into the results bundle whatever the status.
                        results.putLong("event_post_id", post.getPid());
                    }
                };
                mRPCClient.runPost("/event/post/delete", params, null,
                        CommonRes.class, listener);
            }
        }
    }

    /**
     * Only delegates; addEventPost and reuploadEventPost call this only when the network is
     * available.
     */
    public void startUpload() {
        uploader.start();
    }

    /** 计算文件上传大小
     * @param post
     * @param isNegative 是否是减
     * @param errorPlace 出错的位置
     * */
    public void calculateTotalFileSize(EventPost post, boolean isNegative, int errorPlace) {
        // Adds up total and uploaded bytes for the media items of types 0, 1 and 2, then adds the
        // sums to, or subtracts them from, the uploader's totals for this pid and errorPlace. For
        // example, a local file of 300 KB with 100 KB in the block-upload table plus a cloud item
        // of 200 KB gives total 500 KB and uploaded 300 KB.
        if (post == null) {
            return;
        }
        List<EventPostItem> items = post.getItemList();
        String srcFileName;
        long totalSize = 0;
        long uploadedSize = 0;
        TableBlockUpload tblBlockUpload = TableBlockUpload.Instance();
        BlockUploadDBAdapter dbAdapter = BlockUploadDBAdapter.Instance();
        long pid = 0;
        int type;
        if (post.getPid() != null) {
            pid = post.getPid();
        }
        if (items != null && items.size() > 0) {
            Gson gson = GsonUtil.createGson();
            for (int i = 0; i < items.size(); i++) {
                EventPostItem item = items.get(i);
                if (item == null || item.getType() == null) {
                    continue;
                }
                type = item.getType();
                Integer local = item.getLocal();
                // Items of any other type, or with empty data, add nothing.
                if (type == 0 || type == 2 || type == 1) {
                    String itemData = item.getData();
                    if (TextUtils.isEmpty(itemData)) {
                        continue;
                    }

                    // when subtracting, every local media item is counted here
                    if (isNegative && (local == null || local != 0)) {
                        // A local item's size is the length of its file, which is 0 when the file
                        // is missing, and its uploaded bytes are read from the block-upload table
                        // by its source path.
                        LocalFileData data = gson.fromJson(itemData, LocalFileData.class);
                        if (data == null || TextUtils.isEmpty(data.getFilePath())) {
                            continue;
                        }
                        File file = new File(data.getFilePath());
                        if (file != null) {
                            totalSize += file.length();
                            srcFileName = data.getSrcFilePath();
                            uploadedSize += tblBlockUpload.getuploadedSize(dbAdapter, srcFileName);
                        }
                        continue;
                    }
                    // When adding, local items are counted the same way as when subtracting.
                    if (local == null || local != 0) {
                        LocalFileData data = gson.fromJson(itemData, LocalFileData.class);
                        if (data == null || TextUtils.isEmpty(data.getFilePath())) {
                            continue;
                        }
                        File file = new File(data.getFilePath());
                        if (file != null) {
                            totalSize += file.length();
                            srcFileName = data.getSrcFilePath();
                            uploadedSize += tblBlockUpload.getuploadedSize(dbAdapter, srcFileName);
                        }
                    } else {
                        // A cloud item, with status 0, has already been uploaded, so its size is
                        // counted as both total and uploaded bytes; when subtracting, cloud items
                        // reach this branch too.
                        FileData data = gson.fromJson(itemData, FileData.class);
                        if (data == null) {
                            continue;
                        }
                        uploadedSize += data.getSize();
                        totalSize += data.getSize();
                    }
                }
            }
        }
        // The totals are read and written back under the same pid and errorPlace; callers pass 1
        // for errorPlace.
        if (isNegative) {
            uploader.setTotalFileSize(uploader.getTotalFileSize(pid, errorPlace) - totalSize
                    , uploader.getUploadedFileSize(pid, errorPlace) - uploadedSize, pid, errorPlace);
        } else {
            uploader.setTotalFileSize(uploader.getTotalFileSize(pid, errorPlace) + totalSize
                    , uploader.getUploadedFileSize(pid, errorPlace) + uploadedSize, pid, errorPlace);
        }
    }

    /**
     * Requests a page of topics for the configured province and city. A refresh replaces the topic
     * table and the cached "all" list, while a page request appends to the cached list only.
     */
    public int refreshEventTopicList(long from, final boolean isRefresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", EVENT_TOPIC_REQUEST_COUNT);
        Config config = BTEngine.singleton().getConfig();
        params.put("provinceId", config.getEventProvince());
        params.put("cityId", config.getEventCity());
        // A start value is sent only for a positive from, so 0 asks for the first page.
        if (from > 0) { //分页请求
            params.put("start", from);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0) {
                    EventTopicListRes res = (EventTopicListRes) businessObj;
                    if (res != null) {
                        List<EventTopic> topicList = res.getList();
                        // On a refresh, EventTopicDao.deleteAll runs before the new list is stored
                        // under the "all" scope; a page request writes nothing to the table.
                        if (isRefresh) {
                            EventTopicDao.Instance().deleteAll();
                            EventTopicDao.Instance().insertTopics(EVENT_POST_SCOPE_ALL, topicList);
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                if (status == 0) {
                    EventTopicListRes res = (EventTopicListRes) businessObj;
                    if (res != null) {
                        List<EventTopic> topicList = res.getList();
                        // A refresh stores the response list as returned, even null; a page
                        // request appends only a non-null list, creating the cached list if it is
                        // missing.
                        if (isRefresh) {
                            if (topicCacheByScope == null) {
                                topicCacheByScope = new HashMap<String, List<EventTopic>>();
                            }
                            topicCacheByScope.remove(EVENT_POST_SCOPE_ALL);
                            topicCacheByScope.put(EVENT_POST_SCOPE_ALL, topicList);
                        } else {
                            if (topicList != null) {
                                if (topicCacheByScope == null) {
                                    topicCacheByScope = new HashMap<String, List<EventTopic>>();
                                }
                                List<EventTopic> topics = topicCacheByScope.get(EVENT_POST_SCOPE_ALL);
                                if (topics == null) {
                                    topics = new ArrayList<EventTopic>();
                                }
                                topics.addAll(topicList);
                                topicCacheByScope.remove(EVENT_POST_SCOPE_ALL);
                                topicCacheByScope.put(EVENT_POST_SCOPE_ALL, topics);
                            }
                        }
                    }
                }
                results.putInt("count", EVENT_TOPIC_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGet("/event/topic/list/get", params,
                EventTopicListRes.class, listener, null);
    }

    /**
     * Requests one page of posts for a topic and scope. A refresh replaces that scope's table rows
     * and users and then merges in local posts by time for the cache; a page request only appends
     * to the cached list.
     */
    public int refreshEventPostList(long tid, final String scope, long from, final boolean isRefresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tid", tid);
        params.put("scope", scope);
        params.put("count", EVENT_POST_REQUEST_COUNT);
        if (from > 0) { //分页请求
            params.put("start", from);
        }
        // A final copy of tid for the listener; the DAO and cache keys both use
        // createPostKey(scope, topicId).
        final long topicId = tid;
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0) {
                    EventPostListRes res = (EventPostListRes) businessObj;
                    // Old rows are deleted only on a refresh, so page requests leave the tables
                    // unchanged.
                    if (res != null && isRefresh) {
                        EventPostDao.Instance().deletePostByScope(scope, topicId);
                        EventPostDao.Instance().insertPosts(createPostKey(scope, topicId), res.getList());
                        EventUserDao.Instance().deteleAllByScope(scope);
                        EventUserDao.Instance().insertList(res.getUserList(), scope);
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                if (status == 0) {
                    EventPostListRes res = (EventPostListRes) businessObj;
                    int key = createPostKey(scope, topicId);
                    if (res != null) {
                        cacheEventUsers(res.getUserList());
                        List<EventPost> posts = res.getList();
                        if (isRefresh) {
                            if (postCacheByKey == null) {
                                postCacheByKey = new HashMap<Integer, List<EventPost>>();
                            }
                            postCacheByKey.remove(key);
                            // Local posts for the topic are merged in by create time for every
                            // scope, not only for "owned".
                            List<EventPost> localPosts = EventPostDao.Instance().queryLocalPostList(topicId);
                            posts = mergePostsByTime(posts, localPosts);
                            postCacheByKey.put(key, posts);
                        } else {
                            // Appended pages are not merged with local posts; they go after
                            // whatever the cached list already holds.
                            if (posts != null) {
                                if (postCacheByKey == null) {
                                    postCacheByKey = new HashMap<Integer, List<EventPost>>();
                                }
                                List<EventPost> tempPosts = postCacheByKey.get(key);
                                if (tempPosts == null) {
                                    tempPosts = new ArrayList<EventPost>();
                                }
                                tempPosts.addAll(posts);
                                postCacheByKey.remove(key);
                                postCacheByKey.put(key, tempPosts);
                            }
                        }
                    }
                }
                results.putInt("count", EVENT_POST_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGet("/event/topic/post/list/get",
                params, EventPostListRes.class, listener, null);
    }

    /**
     * Requests the user's own posts across all topics: no tid is sent, and the results are stored
     * under scope "owned" with tid 0, key 3000. Each response also carries the topics those posts
     * belong to, which replace or extend the cached "owned" topics.
     */
    public int refreshOwnEventPostList(long from, final boolean isRefresh) {
        final String scope = "owned";
        final long tid = 0;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", EVENT_POST_REQUEST_COUNT);
        if (from > 0) { //分页请求
            params.put("start", from);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0) {
                    EventPostListRes res = (EventPostListRes) businessObj;
                    if (res != null && isRefresh) {
                        // A refresh replaces the owned topics, the owned posts at tid 0 and the
                        // owned users in the tables.
                        EventTopicDao.Instance().deleteTopicByScope(scope);
                        EventTopicDao.Instance().insertTopics(scope ,res.getTopicList());
                        EventPostDao.Instance().deletePostByScope(scope, tid);
                        EventPostDao.Instance().insertPosts(createPostKey(scope, tid), res.getList());
                        EventUserDao.Instance().deteleAllByScope(scope);
                        EventUserDao.Instance().insertList(res.getUserList(), scope);
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                if (status == 0) {
                    EventPostListRes res = (EventPostListRes) businessObj;
                    int key = createPostKey(scope, tid);
                    // Local posts are read for tid 0 on every response but used only when merging
                    // on a refresh.
                    List<EventPost> localPosts = quaryLocalPostList(tid);
                    if (res != null) {
                        cacheEventUsers(res.getUserList());
                        List<EventPost> posts = res.getList();
                        List<EventTopic> topics = res.getTopicList();
                        if (isRefresh) {
                            if (postCacheByKey == null) {
                                postCacheByKey = new HashMap<Integer, List<EventPost>>();
                            }
                            // On a refresh, cloud posts and local posts are merged by create time
                            // into a new cached list, and the topic list from the response
                            // replaces the cached "owned" topics.
                            postCacheByKey.remove(key);
                            posts = mergePostsByTime(posts, localPosts);
                            postCacheByKey.put(key, posts);

                            if (topicCacheByScope == null) {
                                topicCacheByScope = new HashMap<String, List<EventTopic>>();
                            }
                            topicCacheByScope.remove(scope);
                            topicCacheByScope.put(scope, topics);
                        } else {
                            // On a page request, posts and topics are appended to their cached
                            // lists, each only when the response holds a non-null list.
                            if (posts != null) {
                                if (postCacheByKey == null) {
                                    postCacheByKey = new HashMap<Integer, List<EventPost>>();
                                }
                                List<EventPost> tempPosts = postCacheByKey.get(key);
                                if (tempPosts == null) {
                                    tempPosts = new ArrayList<EventPost>();
                                }
                                tempPosts.addAll(posts);
                                postCacheByKey.remove(key);
                                postCacheByKey.put(key, tempPosts);
                            }

                            if (topics != null) {
                                if (topicCacheByScope == null) {
                                    topicCacheByScope = new HashMap<String, List<EventTopic>>();
                                }
                                List<EventTopic> tempTopics = topicCacheByScope.get(scope);
                                if (tempTopics == null) {
                                    tempTopics = new ArrayList<EventTopic>();
                                }
                                tempTopics.addAll(topics);
                                topicCacheByScope.remove(scope);
                                topicCacheByScope.put(scope, tempTopics);
                            }
                        }
                    }
                }
                results.putInt("count", EVENT_POST_REQUEST_COUNT);
            }
        };

        return mRPCClient.runGet("/event/owned/post/list/get", params,
                EventPostListRes.class, listener, null);
    }

    /**
     * Likes a post. Status 0 adds one to the like count and marks the post liked; status 15004 is
     * handled the same way except that the count stays as it is. The change is written to the hot,
     * latest and owned rows for the tid and to the owned row for tid 0, and then made in the same
     * four cached lists.
     */
    public int requestAddLike(final String scope, final long tid, final long pid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pid", pid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0 || status == 15004) {
                    // The post is read from the table of the scope passed in, and that copy is
                    // then saved under all four keys.
                    EventPost post = EventPostDao.Instance().queryPost(pid, tid, scope);
                    if (post != null) {
                        int likeNum = 0;
                        boolean isResponse = false;
                        if (post.getLikeNum() != null) {
                            likeNum = post.getLikeNum();
                        }
                        // A negative stored count is raised to 0 first, so -3 becomes 1 after a
                        // successful like, while 4 becomes 5.
                        if (likeNum < 0) {
                            likeNum = 0;
                        }
                        if (status == 0) {
                            likeNum ++;
                            post.setLikeNum(likeNum);
                            isResponse = true;
                        }
                        // With status 15004 the row is written only when the post is not yet
                        // marked liked; a null liked flag counts as not liked.
                        if (!isResponse && (post.getLiked() == null ? true : !post.getLiked())) {
                            isResponse = true;
                        }
                        if (isResponse) {
                            post.setLiked(true);
                            EventPostDao.Instance().updatePost(createPostKey("hot", tid), post);
                            EventPostDao.Instance().updatePost(createPostKey("latest", tid), post);
                            EventPostDao.Instance().updatePost(createPostKey("owned", tid), post);
                            EventPostDao.Instance().updatePost(createPostKey("owned", 0), post);
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                if (status == 0 || status == 15004) {
                    // Each cached copy gets one more like only on status 0 and only when its count
                    // is non-null; all copies found are marked liked under either status.
                    int key = createPostKey("hot", tid);
                    if (postCacheByKey != null && postCacheByKey.containsKey(key)) {
                        List<EventPost> posts = postCacheByKey.get(key);
                        EventPost post = findPostById(posts, pid);
                        if (post != null) {
                            if (status == 0) {
                                if (post.getLikeNum() != null) {
                                    post.setLikeNum(post.getLikeNum() + 1);
                                }
                            }
                            post.setLiked(true);
                        }
                    }
                    key = createPostKey("latest", tid);
                    if (postCacheByKey != null && postCacheByKey.containsKey(key)) {
                        List<EventPost> posts = postCacheByKey.get(key);
                        EventPost post = findPostById(posts, pid);
                        if (post != null) {
                            if (status == 0) {
                                if (post.getLikeNum() != null) {
                                    post.setLikeNum(post.getLikeNum() + 1);
                                }
                            }
                            post.setLiked(true);
                        }
                    }
                    key = createPostKey("owned", tid);
                    if (postCacheByKey != null && postCacheByKey.containsKey(key)) {
                        List<EventPost> posts = postCacheByKey.get(key);
                        EventPost post = findPostById(posts, pid);
                        if (post != null) {
                            if (status == 0) {
                                if (post.getLikeNum() != null) {
                                    post.setLikeNum(post.getLikeNum() + 1);
                                }
                            }
                            post.setLiked(true);
                        }
                    }
                    key = createPostKey("owned", 0);
                    if (postCacheByKey != null && postCacheByKey.containsKey(key)) {
                        List<EventPost> posts = postCacheByKey.get(key);
                        EventPost post = findPostById(posts, pid);
                        if (post != null) {
                            if (status == 0) {
                                if (post.getLikeNum() != null) {
                                    post.setLikeNum(post.getLikeNum() + 1);
                                }
                            }
                            post.setLiked(true);
                        }
                    }
                }
                // The pid goes into the results bundle whatever the status.
                results.putLong("event_post_id", pid);
            }
        };
        return mRPCClient.runPost("/event/post/like", params, null,
                CommonRes.class, listener);
    }

    /**
     * Sends the visit with no listener, so neither the tables nor the caches change.
     */
    public int requestAddVisit(long pid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pid", pid);
        return mRPCClient.runPost("/event/post/visit", params, null,
                CommonRes.class, null);
    }

    /**
     * Sends newPost as the request body. On success the server's post is stored under the "latest"
     * key and put at the front of the cached "latest" list, and the topic is marked joined with
     * its post count raised by one, first in the tables and then in memory.
     */
    public int requestCreatePost(final EventPost newPost) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0) {
                    NewEventPostRes res = (NewEventPostRes) businessObj;
                    long tid = 0;
                    if (newPost.getTid() != null) {
                        tid = newPost.getTid();
                    }
                    // The returned post is inserted only when the response has one; the topic
                    // count is raised either way.
                    if (res != null && res.getPost() != null) {
                        EventPostDao.Instance().insertPost(createPostKey("latest", tid), res.getPost());
                    }
                    EventTopic topic = EventTopicDao.Instance().queryTopic(tid, EVENT_POST_SCOPE_ALL);
                    if (topic == null) {
                        topic = EventTopicDao.Instance().queryTopic(tid, "owned");
                    }
                    if (topic != null) {
                        topic.setHasJoin(true);
                        int postNum = 0;
                        if (topic.getPostNum() != null) {
                            postNum = topic.getPostNum();
                        }
                        // A null count starts at 0, so the first post makes it 1.
                        postNum ++;
                        topic.setPostNum(postNum);
                        EventTopicDao.Instance().updateAllTopic(topic);
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                EventPost post = null;
                if (status == 0) {
                    NewEventPostRes res = (NewEventPostRes) businessObj;
                    if (res != null) {
                        post = res.getPost();
                        EventMgr eventMgr = BTEngine.singleton().getEventMgr();
                        long tid = 0;
                        if (newPost.getTid() != null) {
                            tid = newPost.getTid();
                        }
                        // cachePost ignores a null post, so a response without one leaves the
                        // cached list unchanged.
                        cachePost("latest", tid, post, true);
                        EventTopic topic = eventMgr.getEventTopicFromCache(tid);
                        if (topic == null) {
                            topic = eventMgr.getSkipEventTopic(tid);
                        }
                        if (topic != null) {
                            int postNum = 0;
                            if (topic.getPostNum() != null) {
                                postNum = topic.getPostNum();
                            }
                            postNum++;
                            topic.setPostNum(postNum);
                            topic.setHasJoin(true);
                            updateTopicInCache(topic);
                            updateEventTopicInSkipCache(topic);
                        }
                    }
                }
                // The ids go into the results bundle only when the server returned a post, and the
                // post's tid must then be non-null to be unboxed.
                if (post != null) {
                    results.putLong("event_post_id", post.getPid());
                    results.putLong("event_topic_id", post.getTid());
                }
            }
        };

        return mRPCClient.runPost("/event/post/new", null, newPost,
                NewEventPostRes.class, listener);
    }

    /**
     * The listener does nothing, so a report changes neither the tables nor the caches.
     */
    public int requestReportPost(long pid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pid", pid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {

            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {

            }
        };
        return mRPCClient.runPost("/event/post/report", params, null,
                CommonRes.class, listener);
    }

    /**
     * Fetches one topic by tid and secret, together with its first page of posts. A topic with
     * status 2 stores its posts under "rank" instead of "latest", so tid 12 uses key 4012 rather
     * than 1012. The topic itself goes into the skip list, not the scope caches.
     */
    public int refreshEventTopicOnly(final long tid, final String secret) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tid", tid);
        params.put("secret", secret);
        params.put("postCount", EVENT_POST_REQUEST_COUNT);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int status, Object businessObj) {
                if (status == 0) {
                    EventTopicRes res = (EventTopicRes) businessObj;
                    if (res != null) {
                        String scope = "latest";
                        EventTopic topic = res.getTopic();
                        // onResponse and afterResponse each work out the scope from the same
                        // response, so the table rows and the cached list use the same key.
                        if (topic != null && topic.getStatus() != null
                                && topic.getStatus() == 2) {
                            scope = "rank";
                        }
                        EventPostDao.Instance().deletePostByScope(scope, tid);
                        EventPostDao.Instance().insertPosts(createPostKey(scope, tid), res.getPostList());
                        EventUserDao.Instance().deteleAllByScope(scope);
                        EventUserDao.Instance().insertList(res.getUserList(), scope);
                    }
                }
            }

            @Override
            public void afterResponse(int command, int status, Object businessObj, Bundle results) {
                if (status == 0) {
                    EventTopicRes res = (EventTopicRes) businessObj;
                    if (res != null) {
                        String scope = "latest";
                        EventTopic topic = res.getTopic();
                        if (topic != null && topic.getStatus() != null
                                && topic.getStatus() == 2) {
                            scope = "rank";
                        }
                        int key = createPostKey(scope, tid);
                        cacheEventUsers(res.getUserList());
                        // addEventTopicInSkipCache ignores a null topic, so a response without one
                        // adds nothing to the skip list.
                        addEventTopicInSkipCache(topic);
                        // The cached list is replaced by the server posts as given, without
                        // merging local posts as the list refreshes do.
                        List<EventPost>  posts = res.getPostList();
                        if (postCacheByKey == null) {
                            postCacheByKey = new HashMap<Integer, List<EventPost>>();
                        }
                        postCacheByKey.remove(key);
                        postCacheByKey.put(key, posts);
                    }
                    // The refresh time is recorded on every status 0, even when the response
                    // object is null.
                    cacheSkipRefreshTime(tid, System.currentTimeMillis());
                }
            }
        };
        return mRPCClient.runGet("/event/topic/get", params,
                EventTopicRes.class, listener, null);
    }


}
