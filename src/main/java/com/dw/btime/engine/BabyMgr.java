/*
 * Keeps an in-memory cache of the user's babies, of each baby's relatives and of each baby's
 * recommended relatives. It fills or changes that cache from server calls made through the
 * inherited RPC client. Each request method returns the request id at once. Its Answer callback
 * runs on the worker thread that delivered the response and, only when rc is 0, writes the result
 * into the cache through the synchronized helpers before the main thread is told. Readers get
 * copies of the lists but the stored BabyData, Relative and UserData objects themselves, so
 * changing one changes the cache. Relatives and recommendations are kept per baby id in maps
 * separate from the baby list.
 */
package com.dw.btime.engine;

import android.os.Bundle;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BabyDataRes;
import com.bravero.webser.baby.api.BabyListRes;
import com.bravero.webser.baby.api.BindRelativeRes;
import com.bravero.webser.baby.api.NewBabyRes;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.baby.api.RelativeListRes;
import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.baby.api.RelativeRecommendListRes;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.dao.BabyDao;
import com.dw.btime.util.Utils;
import com.dw.cloudcommand.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The babies the signed-in user is bound to.
 */
public class BabyMgr extends BaseMgr {
    /**
     * Guarded by this object's lock: every method here that touches it is synchronized, because
     * Answer callbacks write it from worker threads while screens read it.
     */
    private final List<BabyData> mBabyList = new ArrayList<BabyData>();

    public BabyMgr() {
        super("RPC-BabyMgr");
    }

    public synchronized List<BabyData> getBabyList() {
        // A copy, so callers can iterate or sort it while callbacks change the cache; the BabyData
        // objects inside are shared with the cache.
        return new ArrayList<BabyData>(mBabyList);
    }

    public synchronized BabyData getBaby(long bid) {
        for (BabyData baby : mBabyList) {
            // The null check avoids unboxing a missing BID; the stored object itself is returned,
            // not a copy.
            if (baby.getBID() != null && baby.getBID() == bid) {
                return baby;
            }
        }
        return null;
    }

    public boolean checkBabyExist(long bid) {
        return getBaby(bid) != null;
    }

    /** The baby of the list in memory, or null. */
    public BabyData getBabyFromCache(long bid) {
        return getBaby(bid);
    }

    /** Tells the server the current user visits the baby (opens its timeline); it counts the visits. */
    public void updateVisitNum(long bid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        // With no listener nothing is cached, though the result still reaches the screens
        // registered on "/baby/visit".
        mRPCClient.runPost("/baby/visit", params, null, CommonRes.class, null);
    }

    private synchronized void setBabyList(List<BabyData> list) {
        // A null list leaves the cache empty; null babies and babies without a BID are dropped,
        // since getBaby could never match them.
        mBabyList.clear();
        if (list != null) {
            for (BabyData baby : list) {
                if (baby != null && baby.getBID() != null) {
                    mBabyList.add(baby);
                }
            }
        }
    }

    private synchronized void removeBaby(long bid) {
        // Reentrant: getBaby takes the same lock this method already holds.
        BabyData baby = getBaby(bid);
        if (baby != null) {
            mBabyList.remove(baby);
        }
    }

    /**
     * Only the baby list is emptied; relatives and recommendations stay in their maps.
     */
    synchronized void clear() {
        mBabyList.clear();
    }

    private synchronized void putBaby(BabyData baby) {
        // baby.getBID() is unboxed here, so the baby passed must carry a BID. Replacing removes
        // the old entry and appends the new one, so an updated baby moves to the end of the list.
        BabyData old = getBaby(baby.getBID());
        if (old != null) {
            mBabyList.remove(old);
        }
        mBabyList.add(baby);
    }

    /** Binds the current user (or, signed out, this device) to the baby of an invite code. */
    public int addCurUser(String inviteCode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("inviteCode", inviteCode);
        // The response can carry both the bound baby and the user; each part is used only when it
        // has its id.
        return mRPCClient.runPost("/baby/relative/add/current_user", params, null, BindRelativeRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null) {
                            BindRelativeRes res = (BindRelativeRes) obj;
                            if (res.getBabyData() != null && res.getBabyData().getBID() != null) {
                                putBaby(res.getBabyData());
                            }
                            if (res.getUserData() != null && res.getUserData().getUID() != null) {
                                BTEngine.singleton().getConfig().setUID(res.getUserData().getUID());
                            }
                        }
                    }
                });
    }

    /** Asks the server for the babies of the current user; the answer replaces the list. */
    public int refreshBabyList() {
        return mRPCClient.runGet("/baby/list/get", new HashMap<String, Object>(), BabyListRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null) {
                            // A null list from the server empties the cached babies.
                            setBabyList(((BabyListRes) obj).getList());
                        }
                    }
                }, null);
    }

    /** Unbinds the user from the baby; once the server agrees the baby leaves the list. */
    public int removeRelative(final long bid, long uid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("uid", uid);
        return mRPCClient.runPost("/baby/relative/remove", params, null, CommonRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        // Runs for any answer with rc 0 and drops the baby for whatever uid was
                        // passed, unlike the Relative overload, which does so only for the current
                        // user.
                        removeBaby(bid);
                    }
                });
    }

    /** Keeps a baby changed on this device, in the list and in the database. */
    public void updateBabyLocal(BabyData baby) {
        // The cache is changed first, then BabyDao writes on the calling thread, which for Answer
        // callbacks is the worker thread.
        putBaby(baby);
        BabyDao.Instance().update(baby);
    }

    /** Asks the server for one baby; the answer replaces it in the list. */
    public int refreshBabydata(long bid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        return mRPCClient.runGet("/baby/info/get", params, BabyDataRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null && ((BabyDataRes) obj).getBabyData() != null) {
                            putBaby(((BabyDataRes) obj).getBabyData());
                        }
                    }
                }, null);
    }

    // Profile and family of the babies (baby screens, relatives screens).

    private final HashMap<Long, List<Relative>> mRelatives = new HashMap<Long, List<Relative>>();
    /**
     * Recommendations and their users are paged together per baby id and always replaced or
     * removed as a pair.
     */
    private final HashMap<Long, List<RelativeRecommend>> mRecommends = new HashMap<Long, List<RelativeRecommend>>();
    private final HashMap<Long, List<UserData>> mRecommendUsers = new HashMap<Long, List<UserData>>();
    /** How many recommendations one request asks for. */
    private static final int RECOMMEND_COUNT = 20;

    /** A baby of the list already has this nickname. */
    public synchronized boolean isBabyExist(String nickname) {
        for (BabyData baby : mBabyList) {
            // An exact, case-sensitive match; a null nickname never matches.
            if (nickname != null && nickname.equals(baby.getNickName())) {
                return true;
            }
        }
        return false;
    }

    /** The two ids of "bid1,bid2"; null unless there are two. */
    public long[] makeBids(String bids) {
        if (bids != null) {
            // Examples: "12, 34" gives {12, 34}; "12,34,56" and "12" give null by their count;
            // "12," also gives null, because split drops trailing empty strings; "a,34" gives null
            // through the caught NumberFormatException.
            String[] parts = bids.split(",");
            if (parts.length == 2) {
                try {
                    return new long[]{Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())};
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public void cancelRequest(int requestId) {
        TaskManager.getInstance().cancel(requestId);
    }

    public void updateBabyInCache(BabyData baby) {
        updateBabyLocal(baby);
    }

    /** Creates a baby with the current user as its guardian, the relative titled title. */
    public int createBaby(final BabyData baby, String title) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        // The baby goes as the JSON body, and the title goes in the signed query.
        return mRPCClient.runPost("/baby/new", params, baby, NewBabyRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null && ((NewBabyRes) obj).getBID() != null) {
                            long bid = ((NewBabyRes) obj).getBID();
                            // Sets the id on the caller's own object and caches that same object,
                            // so the caller sees the new BID too.
                            baby.setBID(bid);
                            putBaby(baby);
                            // the server's copy brings the invite secret
                            refreshBabydata(bid);
                        }
                    }
                });
    }

    /** Stores the baby's profile; type (kept as "update_babyinfo_type") says what the screen changed. */
    public int updateBabyData(BabyData baby, final int type) {
        // Only the signed parameters go in the query; the baby is the JSON body.
        return mRPCClient.runPost("/baby/info/update", new HashMap<String, Object>(), baby, BabyDataRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null && ((BabyDataRes) obj).getBabyData() != null) {
                            updateBabyLocal(((BabyDataRes) obj).getBabyData());
                        }
                    }

                    @Override
                    public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
                        // Runs on the main thread for every answer, failed or not, so screens
                        // always learn which change the message is about.
                        bundle.putInt("update_babyinfo_type", type);
                    }
                });
    }

    /** A new invite secret for the baby; the old invite code stops working. */
    public int resetInviteCode(long bid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        return mRPCClient.runPost("/baby/invitation/code/reset", params, null, BabyDataRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null && ((BabyDataRes) obj).getBabyData() != null) {
                            // The response's baby replaces the cached one, so the new invite
                            // secret reaches both the cache and the database.
                            updateBabyLocal(((BabyDataRes) obj).getBabyData());
                        }
                    }
                });
    }

    public interface FileUploadListener {
        void onFileUpload(int code, int requestId, FileData fileData);
    }

    public int uploadAvatar(String file, FileUploadListener listener) {
        return uploadFile(file, listener);
    }

    public int uploadCover(String file, FileUploadListener listener) {
        return uploadFile(file, listener);
    }

    /**
     * Uploads the picture on a thread of its own; the listener gets the server's rc and file data,
     * or 107 when no answer came.
     */
    private int uploadFile(String file, final FileUploadListener listener) {
        // Taken from the counter shared with API requests, so it is distinct from their ids. The
        // upload doesn't go through CloudCommand's run, so no message reaches screens on a path;
        // only this listener hears of it.
        final int requestId = mRPCClient.generateRequestID();
        LocalFileData localFile = new LocalFileData();
        // The file type comes from the config's mapping of the path's extension.
        localFile.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(Utils.getFileType(file)));
        localFile.setFilePath(file);
        localFile.setFarm("file");
        FileUploaderPost.FileUploadRunnable upload = new FileUploaderPost.FileUploadRunnable(localFile,
                new FileUploaderPost.FileUploadListener() {
                    @Override
                    public void onFileUploadDone(LocalFileData localFile, FileDataRes res) {
                        if (listener != null) {
                            listener.onFileUpload(res != null && res.getRc() != null ? res.getRc() : 107,
                                    requestId, res != null ? res.getFileData() : null);
                        }
                    }

                    @Override
                    public void onFileUploadDone(LocalFileData localFile, int errCode) {
                        if (listener != null) {
                            // The uploader's own error code goes through unchanged, with no file
                            // data.
                            listener.onFileUpload(errCode, requestId, null);
                        }
                    }

                    @Override
                    public void onProgress(LocalFileData localFile, long total, long current, float fileScale, long id) {
                    }

                    @Override
                    public void onActProgress(LocalFileData localFile, long actTotal, long actCurrent, float fileScale, long actId) {
                    }
                }, 0, 0, FileUploaderPost.PROGRESS_TYPE_PRE_ACT);
        // Runs on a new thread so the caller returns at once; the listener is called from whatever
        // thread the runnable reports on.
        new Thread(upload).start();
        return requestId;
    }

    // Relatives.

    public synchronized List<Relative> getRelativeList(long bid) {
        List<Relative> list = mRelatives.get(bid);
        // Null when the baby's relatives were never fetched; otherwise a copy holding the shared
        // Relative objects.
        return list == null ? null : new ArrayList<Relative>(list);
    }

    public synchronized Relative getRelative(long bid, long uid) {
        List<Relative> list = mRelatives.get(bid);
        if (list != null) {
            for (Relative relative : list) {
                if (relative.getUID() != null && relative.getUID() == uid) {
                    return relative;
                }
            }
        }
        return null;
    }

    private synchronized void setRelativeList(long bid, List<Relative> list) {
        // A null answer is stored as an empty list, so a fetched baby with no relatives reads as
        // empty, not null.
        mRelatives.put(bid, list != null ? new ArrayList<Relative>(list) : new ArrayList<Relative>());
    }

    private synchronized void removeRelativeLocal(long bid, long uid) {
        Relative relative = getRelative(bid, uid);
        if (relative != null) {
            // The list exists, because getRelative just found the relative in it.
            mRelatives.get(bid).remove(relative);
        }
    }

    /** Asks the server for the baby's relatives; the answer replaces the cached ones (the screens pass more false). */
    public int refreshRelativeList(final long bid, boolean more) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        return mRPCClient.runGet("/baby/relative/list/get", params, RelativeListRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null) {
                            setRelativeList(bid, ((RelativeListRes) obj).getList());
                        }
                    }

                    @Override
                    public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
                        // Puts the baby id in the bundle for every answer, so screens know which
                        // baby the message is for.
                        bundle.putLong("bid", bid);
                    }
                }, null);
    }

    /** Makes the user uid (a recommended one) a relative of the baby, as relative describes. */
    public int addRelative(final long bid, long uid, Relative relative) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("uid", uid);
        return mRPCClient.runPost("/baby/relative/add", params, relative, RelativeListRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null) {
                            // The server answers with the whole relative list, which replaces the
                            // cached one.
                            setRelativeList(bid, ((RelativeListRes) obj).getList());
                        }
                    }
                });
    }

    /**
     * Removes the relative from the baby. Once the server agrees it leaves the cached relatives
     * (when removeLocal) and, being the current user, the baby leaves the list.
     */
    public int removeRelative(final long bid, Relative relative, final boolean removeLocal) {
        // A null relative or a missing UID sends uid 0.
        final long uid = relative != null && relative.getUID() != null ? relative.getUID() : 0;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("uid", uid);
        return mRPCClient.runPost("/baby/relative/remove", params, null, CommonRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (removeLocal) {
                            removeRelativeLocal(bid, uid);
                        }
                        // Removing the current user also unbinds them from the baby, so it leaves
                        // the baby list.
                        if (uid == BTEngine.singleton().getUserMgr().getUID()) {
                            removeBaby(bid);
                        }
                    }
                });
    }

    /**
     * Stores a relative's title, relationship and right (isNew: the user becomes one). With
     * updateBaby the baby's relationship to the current user follows.
     */
    public int updateRelativeInfo(final Relative relative, boolean isNew, final boolean updateBaby) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("isNew", isNew);
        return mRPCClient.runPost("/baby/relative/info/update", params, relative, RelativeListRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        // The relative's own BID picks the cache entry; without one nothing is
                        // cached.
                        if (obj != null && relative.getBID() != null) {
                            setRelativeList(relative.getBID(), ((RelativeListRes) obj).getList());
                            BabyData baby = getBaby(relative.getBID());
                            if (updateBaby && baby != null) {
                                // Changes the cached BabyData in place, because getBaby returns
                                // the stored object.
                                baby.setRelationship(relative.getRelationship());
                            }
                        }
                    }
                });
    }

    // Recommended relatives: family of the user's other babies who are not relatives of this one.

    public synchronized List<RelativeRecommend> getRelativeRecList(long bid) {
        List<RelativeRecommend> list = mRecommends.get(bid);
        return list == null ? null : new ArrayList<RelativeRecommend>(list);
    }

    public synchronized UserData getRelaRecUserData(long bid, long uid) {
        List<UserData> users = mRecommendUsers.get(bid);
        if (users != null) {
            for (UserData user : users) {
                if (user.getUID() != null && user.getUID() == uid) {
                    return user;
                }
            }
        }
        return null;
    }

    private synchronized void putRecommends(long bid, RelativeRecommendListRes res, boolean refresh) {
        List<RelativeRecommend> list = mRecommends.get(bid);
        List<UserData> users = mRecommendUsers.get(bid);
        // A refresh, or a first page, replaces both lists; otherwise the page is appended, so two
        // pages of 20 leave 40 entries. The two maps are only put or removed together, so users is
        // non-null whenever list is.
        if (refresh || list == null) {
            list = new ArrayList<RelativeRecommend>();
            users = new ArrayList<UserData>();
            mRecommends.put(bid, list);
            mRecommendUsers.put(bid, users);
        }
        if (res.getList() != null) {
            list.addAll(res.getList());
        }
        if (res.getUserList() != null) {
            users.addAll(res.getUserList());
        }
    }

    /**
     * The baby's recommendations added before startTime (0: the newest); refresh replaces the
     * cached ones. The bundle's "count" is the number asked for.
     */
    public int refreshRecommands(final long bid, long startTime, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        params.put("count", RECOMMEND_COUNT);
        // A startTime of 0 or less is left out of the query.
        if (startTime > 0) {
            params.put("startTime", startTime);
        }
        return mRPCClient.runGet("/baby/relative/recommend/get", params, RelativeRecommendListRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        if (obj != null) {
                            putRecommends(bid, (RelativeRecommendListRes) obj, refresh);
                        }
                    }

                    @Override
                    public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
                        // Added for every answer, so screens get the page size that was asked for
                        // along with the result.
                        bundle.putInt("count", RECOMMEND_COUNT);
                    }
                }, null);
    }

    /** Clears the baby's recommendations. */
    public int refreshClearRecommand(final long bid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bid", bid);
        return mRPCClient.runPost("/baby/relative/recommend/clean", params, null, CommonRes.class,
                new Answer() {
                    @Override
                    void onOk(Object obj) {
                        // onOk runs on the worker thread, so the maps are cleared under the same
                        // lock the synchronized methods use.
                        synchronized (BabyMgr.this) {
                            mRecommends.remove(bid);
                            mRecommendUsers.remove(bid);
                        }
                    }
                });
    }

    /** Drops the recommendations already added as relatives (status 1). */
    public synchronized void deleteAddedRelativeRec() {
        for (List<RelativeRecommend> list : mRecommends.values()) {
            // Walks backwards so that removing index i leaves the indices still to be visited
            // unchanged; the entries of mRecommendUsers are kept.
            for (int i = list.size() - 1; i >= 0; i--) {
                Integer status = list.get(i).getStatus();
                if (status != null && status == 1) {
                    list.remove(i);
                }
            }
        }
    }

    /** A listener whose onOk gets the answers with rc 0; the message gets nothing more. */
    private abstract static class Answer implements CloudCommand.OnResponseListener {
        /**
         * Called on the worker thread that delivered the response, before the main thread is told.
         */
        abstract void onOk(Object obj);

        @Override
        public void onResponse(int what, int rc, Object obj) {
            // Any other rc, including the local network and parse codes, skips onOk, so the cache
            // keeps its old content; afterResponse still runs.
            if (rc == 0) {
                onOk(obj);
            }
        }

        @Override
        public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
        }
    }
}
