/*
 * Keeps each baby's growth records (weight, height, record time) in step across a server, a local
 * database reached through GrowthDao, and an in-memory map from baby id to record list. Each
 * request method sends a call through mRPCClient with a listener. Its onResponse writes the reply
 * into the database, and its afterResponse updates the in-memory map, the linked activity
 * containers and the result Bundle. getGrowthList reads the map first, falls back to the database
 * and sorts by record time. A message listener registered at construction triggers refreshes, and
 * static helpers format measurements and grade a baby against reference bounds.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.growth.api.GrowthDataListRes;
import com.bravero.webser.growth.api.GrowthDataRes;
import com.dw.btime.engine.dao.ActivityDao;
import com.dw.btime.engine.dao.GrowthDao;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class GrowthMgr extends BaseMgr {
    /**
     * Per-baby record lists, created lazily by whichever method first writes to it. A key can hold
     * null after a database query or an update finds nothing, and getGrowthList treats that like a
     * missing key.
     */
    private HashMap<Long, List<GrowthData>> growthCache;
    /**
     * Per-baby answer for needSendMsg; a baby with no entry counts as true.
     */
    private HashMap<Long, Boolean> sendMsgFlags;

    /**
     * Message code for refreshing one baby, whose id arrives as a Long in message.obj; any other
     * code has its obj read as a list of babies.
     */
    public static final int REFREDH = 100;
    public static final int GROWTH_DATA_REQUEST_COUNT = 100;

    GrowthMgr() {
        super("RPC-GrowthMgr");
        // messageListener is set by its field initializer, which runs before this constructor
        // body, so a non-null listener is registered for refresh_growth_list messages.
        BTEngine.singleton().getMessageLooper().registerReceiver("refresh_growth_list", messageListener);
    }

    /**
     * Decides whether a baby's own weight and height differ from its newest stored record, which
     * calls for a server refresh. Only babies for which Utils.getBabyRight returns 1 and that
     * carry a weight or a height are checked. A missing value counts as 0 on both sides. With no
     * stored records the answer is true; with a null first record it is false. Example: baby
     * weight 5000 and height 600 against a newest record of 5000 and 590 gives true.
     */
    private boolean isGrowthChanged(BabyData baby) {
        boolean update = false;
        if (baby != null && Utils.getBabyRight(baby) == 1 &&
                (baby.getWeight() != null || baby.getHeight() != null)) {
            int weight = 0;
            if (baby.getWeight() != null) {
                weight = baby.getWeight();
            }
            int height = 0;
            if (baby.getHeight() != null) {
                height = baby.getHeight();
            }
            // Descending order puts the record with the latest record time at index 0; a baby with
            // no id is looked up under 0.
            List<GrowthData> lst = getGrowthList(baby.getBID() != null ? baby.getBID() : 0,
                    false);
            if (lst == null || lst.isEmpty()) {
                update = true;
            } else {
                GrowthData g = lst.get(0);
                if (g != null) {
                    int gweight = 0;
                    if (g.getWeight() != null) {
                        gweight = g.getWeight();
                    }
                    int gheight = 0;
                    if (g.getHeight() != null) {
                        gheight = g.getHeight();
                    }
                    if (weight != gweight || height != gheight) {
                        update = true;
                    }
                }
            }
        }
        return update;
    }

    private BTMessageLooper.OnMessageListener messageListener = new BTMessageLooper.OnMessageListener() {
        @Override
        public void onMessage(Message message) {
            // A REFREDH message reloads one baby's first page and replaces what is stored; the
            // other path refreshes only the babies that isGrowthChanged flags.
            if (message.what == REFREDH) {
                long bid = (Long) message.obj;
                refreshGrowthList(bid, 0, GROWTH_DATA_REQUEST_COUNT, true);
            } else {
                @SuppressWarnings("unchecked")
                List<BabyData> lst = (List<BabyData>) message.obj;
                if (lst != null && lst.size() > 0) {
                    for (int i=0; i<lst.size(); i++) {
                        BabyData baby = lst.get(i);
                        if (baby != null && baby.getBID() != null && isGrowthChanged(baby)) {
                            refreshGrowthList(baby.getBID(), 0, GROWTH_DATA_REQUEST_COUNT, true);
                        }
                    }
                }
            }
        }
    };

    @Override
    void init(Context context) {
        super.init(context);
    }

    @Override
    void release() {
        super.release();
        // Nulling the field makes a second release skip the unregister call.
        if (messageListener != null) {
            BTEngine.singleton().getMessageLooper().unregisterReceiver(messageListener);
            messageListener = null;
        }
    }

    public boolean needSendMsg(long bid) {
        if (sendMsgFlags != null && sendMsgFlags.containsKey(bid)) {
            return sendMsgFlags.get(bid);
        }
        return true;
    }

    /**
     * Creates the flag map on first use and stores the latest flag for the baby in place of any
     * earlier one.
     */
    public void updateSendMsgMap(long bid, boolean send) {
        if (sendMsgFlags == null) {
            sendMsgFlags = new HashMap<Long, Boolean>();
        }
        if (sendMsgFlags.containsKey(bid)) {
            sendMsgFlags.remove(bid);
        }
        sendMsgFlags.put(bid, send);
    }

    /**
     * Returns the cached list for the baby. When the cache has no list or an empty one, it loads
     * up to GROWTH_DATA_REQUEST_COUNT records from the database and caches whatever comes back.
     * The list is sorted in place, so the cached list keeps the order of the last call, and other
     * holders of it see the change.
     */
    public List<GrowthData> getGrowthList(final long bid, final boolean ascending) {
        List<GrowthData> localList = null;
        if (growthCache != null && growthCache.containsKey(bid)) {
            localList = growthCache.get(bid);
        }
        if (localList == null || localList.isEmpty()) {
            // The record limit is passed to the DAO as text, here "100".
            localList = GrowthDao.Instance().queryGrowthList(bid, Integer.toString(GROWTH_DATA_REQUEST_COUNT));
            if (growthCache == null) {
                growthCache = new HashMap<>();
            }
            growthCache.put(bid, localList);
        }
        if (localList != null && localList.size() > 1) {
            Collections.sort(localList, new Comparator() {
                @Override
                public int compare(Object obj, Object obj1) {
                    return compareGrowthData((GrowthData)obj, (GrowthData)obj1);
                }

                // Orders by record time, then flips the sign for descending order. Example:
                // records at times 1000 and 2000 give diff -1000 and factor -1; with ascending
                // false the result is 1, so the 2000 record comes first.
                public int compareGrowthData(GrowthData a, GrowthData b) {
                    int factor;
                    long diff = a.getRecordTime().getTime() - b.getRecordTime().getTime();
                    if (diff > 0) {
                        factor = 1;
                    } else if (diff < 0) {
                        factor = -1;
                    } else {
                        factor = 0;
                    }
                    return ascending ? factor : (0 - factor);
                }
            });
        }
        return localList;
    }

    /**
     * Clears the database only; growthCache keeps its lists, so getGrowthList keeps returning them
     * until they are removed.
     */
    public void deleteAll() {
        GrowthDao.Instance().deleteAll();
    }

    /**
     * Asks the server for a baby's records. bid is sent only when positive, and startTime is sent
     * as "end" only when positive, so 0 leaves either out. The page size sent is always
     * GROWTH_DATA_REQUEST_COUNT; count is only copied into the result Bundle. With replace true,
     * the reply overwrites the baby's stored and cached records. With replace false, it is
     * appended to the cached list and the database is left unchanged.
     */
    public int refreshGrowthList(final long bid, long startTime, final int count,
                                 final boolean replace) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("count", GROWTH_DATA_REQUEST_COUNT);
        if(bid > 0) {
            params.put("bid", bid);
        }
        if (startTime > 0) {
            params.put("end", startTime);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int errorCode,
                                   Object responseObj) {
                if(errorCode == 0) {
                    List<GrowthData> growList = new ArrayList<GrowthData>();
                    GrowthDataListRes res = (GrowthDataListRes)responseObj;
                    if (res != null) {
                        List<GrowthData> list = res.getList();
                        // An empty or missing reply list leaves the database untouched even when
                        // replace is true, so an empty page never wipes stored records.
                        if (list != null && list.size() > 0) {
                            growList.addAll(list);
                            if (replace) {
                                // Deleting first stops records that the server no longer returns
                                // from surviving next to the new page.
                                GrowthDao.Instance().deleteByBid(bid);
                                GrowthDao.Instance().insert(growList);
                            }
                        }

                    }
                }

            }

            @Override
            public void afterResponse(int command, int errorCode,
                                      Object responseObj, Bundle param) {
                if (errorCode == 0) {
                    GrowthDataListRes res = (GrowthDataListRes)responseObj;
                    if (res != null) {
                        List<GrowthData> list = res.getList();
                        if (list != null && list.size() > 0) {
                            if (replace) {
                                if (growthCache == null) {
                                    growthCache = new HashMap<>();
                                }

                                growthCache.remove(bid);
                                growthCache.put(bid, list);


                            } else if(list != null){
                                if (growthCache == null) {
                                    growthCache = new HashMap<>();
                                }
                                // Appending adds the page after whatever is cached, or after
                                // nothing when the baby has no list yet; the sort in getGrowthList
                                // restores the order.
                                List<GrowthData> localList = growthCache.get(bid);
                                if (localList == null) {
                                    localList = new ArrayList<>();
                                }
                                localList.addAll(list);
                                growthCache.remove(bid);
                                growthCache.put(bid, localList);
                            }
                        }
                    }

                }
                // param is written on every outcome, success or error, so it must not be null.
                param.putInt("count", count);
            }
        };

        return mRPCClient.runGet("/growth/get", params,
                GrowthDataListRes.class, listener , null);
    }

    /**
     * Deletes one record on the server. A null record, or a missing or non-positive baby id or
     * record id, returns 0 without a request; otherwise the call's return value is passed back.
     */
    public int removeGrowth(final GrowthData growthData) {
        int rc = 0;
        if (growthData != null){
            final Long bid = growthData.getBid();
            final Long id = growthData.getId();
            if (bid == null || id == null || bid < 1 ||
                    id < 1) {
                return 0;
            }
            HashMap<String, Object> params = new HashMap<>();
            if (id > 0) {
                params.put("id", id);
            }
            if(bid > 0) {
                params.put("bid", bid);
            }
            CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
                @Override
                public void onResponse(int command, int errorCode,
                                       Object responseObj) {
                    GrowthDataRes res = (GrowthDataRes)responseObj;
                    if (res != null && errorCode == 0) {
                        // The stored row is removed by record id, and the activity that the reply
                        // links to the record is removed from the activity store as well.
                        GrowthDao.Instance().deleteByGid(id);
                        Activity act = res.getActivity();
                        if (act != null) {
                            ActivityDao.Instance().deleteAt(act);
                        }
                    }
                }

                @Override
                public void afterResponse(int command, int errorCode,
                                          Object responseObj, Bundle param) {
                    GrowthDataRes res = (GrowthDataRes)responseObj;
                    long actId = 0;
                    if (res != null && errorCode == 0) {
                        Activity act = res.getActivity();
                        if (act != null) {
                            ActivityContainer actMgr =
                                    BTEngine.singleton().getActivityMgr().getActivityContainer(bid);
                            if (actMgr != null) {
                                actMgr.deleteActivity(act, 0, 0);
                            }
                            if (act.getActid() != null) {
                                actId = act.getActid();
                            }
                        }
                        // The baby's whole cached list is dropped rather than edited, so the next
                        // getGrowthList reloads it from the database, where onResponse removes the
                        // row.
                        if (growthCache != null && growthCache.containsKey(bid)) {
                            growthCache.remove(bid);
                        }
                    }
                    // actid is 0 when the reply has no activity or the activity has no id. gid is
                    // the deleted record's id. Both are set even when the request failed.
                    param.putLong("actid", actId);
                    param.putLong("gid", id);
                }
            };
            rc = mRPCClient.runPost("/growth/delete", params, null, GrowthDataRes.class,
                    listener);
        }
        return rc;
    }

    /**
     * Posts a new record as the request body, and a baby id below 1 returns 0 with no request. On
     * success, the returned record and its activity are inserted into the database and the
     * activity is added to the baby's container.
     */
    public int addGrowth(final GrowthData growthData) {
        int rc = 0;
        final long bid = growthData.getBid();
        if (bid < 1) {
            return 0;
        }

        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int errorCode,
                                   Object responseObj) {
                GrowthDataRes res = (GrowthDataRes)responseObj;
                if (res != null && errorCode == 0) {
                    if (res.getGrowthData() != null) {
                        GrowthDao.Instance().insert(res.getGrowthData());
                    }
                    Activity act = res.getActivity();
                    if (act != null) {
                        ActivityDao.Instance().insert(act);
                    }
                }
            }

            @Override
            public void afterResponse(int command, int errorCode,
                                      Object responseObj, Bundle param) {
                GrowthDataRes res = (GrowthDataRes)responseObj;
                if (res != null && errorCode == 0) {
                    Activity act = res.getActivity();
                    if (act != null) {
                        ActivityContainer actMgr =
                                BTEngine.singleton().getActivityMgr().getActivityContainer(bid);
                        if (actMgr != null) {
                            actMgr.addNewActivity(act);
                        }
                    }
                    if (growthCache == null) {
                        growthCache = new HashMap<>();
                    }
                    List<GrowthData> localList = growthCache.get(bid);
                    if (localList != null) {
                        // The new record goes to the end of the cached list, not to its sorted place.
                        // getGrowthList sorts the list on its next call. With nothing cached yet,
                        // getGrowthList loads the stored records, the new one included.
                        localList.add(res.getGrowthData());
                        growthCache.put(bid, localList);
                    }
                }
            }
        };
        rc = mRPCClient.runPost("/growth/add", null, growthData, GrowthDataRes.class, listener);
        return rc;
    }

    /**
     * Posts an edited record, and a baby id below 1 returns 0 with no request. On success, the
     * database row and linked activity are updated, and the cached entry with the same id is
     * swapped for the server's copy.
     */
    public int updateGrowth(final GrowthData growthData) {
        int rc = 0;
        final long bid = growthData.getBid();
        if (bid < 1) {
            return 0;
        }

        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int command, int errorCode,
                                   Object responseObj) {
                GrowthDataRes res = (GrowthDataRes)responseObj;
                if (res != null && errorCode == 0) {
                    if (res.getGrowthData() != null) {
                        GrowthData data = res.getGrowthData();
                        GrowthDao.Instance().update(data);
                        Activity act = res.getActivity();
                        if (act != null) {
                            ActivityDao.Instance().update(act);
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int command, int errorCode,
                                      Object responseObj, Bundle param) {
                GrowthDataRes res = (GrowthDataRes)responseObj;
                if (res != null && errorCode == 0) {
                    if (res.getGrowthData() != null) {
                        Activity act = res.getActivity();
                        if (act != null) {
                            ActivityContainer actMgr =
                                    BTEngine.singleton().getActivityMgr().getActivityContainer(bid);
                            if (actMgr != null) {
                                actMgr.updateActivity(act);
                            }
                        }
                        if (growthCache != null) {
                            List<GrowthData> localList = growthCache.get(bid);
                            GrowthData newData = res.getGrowthData();
                            if (localList != null) {
                                // Only the first entry with a matching id is replaced; with no
                                // match the cached list stays as it was.
                                for(int i=0; i<localList.size(); i++) {
                                    if (localList.get(i) != null && localList.get(i).getId() != null &&
                                            newData.getId() != null &&
                                            localList.get(i).getId().longValue() == newData.getId().longValue()) {
                                        localList.set(i, newData);
                                        break;
                                    }

                                }
                            }

                            // When the baby had no cached list this stores null, which
                            // getGrowthList treats as absent and so reloads from the database.
                            growthCache.put(bid, localList);
                        }
                    }
                }
            }
        };
        rc = mRPCClient.runPost("/growth/update", null, growthData, GrowthDataRes.class, listener);
        return rc;
    }

    /**
     * Formats the value divided by 1000 with three, two or one decimals, as many as the value's
     * last digits need. Example: 3250 has 3250 % 10 == 0 but 3250 % 100 == 50, so it prints
     * "3.25"; 3000 prints "3.0" and 3255 prints "3.255". The added 0.0001 lifts float results that
     * land just under a rounding boundary.
     */
    public static String weight2String(float value) {
        if (value % 10 > 0)
            return String.format(Locale.US, "%.3f", (value/1000.0f) + 0.0001f);
        else if (value % 100 > 0)
            return String.format(Locale.US, "%.2f", (value/1000.0f) + 0.0001f);
        else
            return String.format(Locale.US, "%.1f", (value/1000.0f) + 0.0001f);
    }

    /**
     * Divides by 10 and prints one decimal. Example: 655 gives 65.51 and prints "65.5", with the
     * 0.01 pushing values stored slightly low past the rounding boundary.
     */
    public static String height2String(float value) {
        return String.format(Locale.US, "%.1f", (value/10.0f)  + 0.01f);
    }

    /**
     * Maps a state key to a string resource id: "h_w" for a height grade and a weight grade, or
     * "h_n" or "w_n" when only one is known, with each grade from 0 to 4.
     */
    static Dictionary<String, Integer> growthStateNames;

    /**
     * Fills the table once; later calls find it non-null and do nothing.
     */
    public static void initGrowthStats() {
        if (growthStateNames == null) {
            growthStateNames = new Hashtable<>();
            growthStateNames.put("0_0", R.string.growth_state_0_0);
            growthStateNames.put("0_1", R.string.growth_state_0_1);
            growthStateNames.put("0_2", R.string.growth_state_0_2);
            growthStateNames.put("0_3", R.string.growth_state_0_3);
            growthStateNames.put("0_4", R.string.growth_state_0_4);
            growthStateNames.put("1_0", R.string.growth_state_1_0);
            growthStateNames.put("1_1", R.string.growth_state_1_1);
            growthStateNames.put("1_2", R.string.growth_state_1_2);
            growthStateNames.put("1_3", R.string.growth_state_1_3);
            growthStateNames.put("1_4", R.string.growth_state_1_4);
            growthStateNames.put("2_0", R.string.growth_state_2_0);
            growthStateNames.put("2_1", R.string.growth_state_2_1);
            growthStateNames.put("2_2", R.string.growth_state_2_2);
            growthStateNames.put("2_3", R.string.growth_state_2_3);
            growthStateNames.put("2_4", R.string.growth_state_2_4);
            growthStateNames.put("3_0", R.string.growth_state_3_0);
            growthStateNames.put("3_1", R.string.growth_state_3_1);
            growthStateNames.put("3_2", R.string.growth_state_3_2);
            growthStateNames.put("3_3", R.string.growth_state_3_3);
            growthStateNames.put("3_4", R.string.growth_state_3_4);
            growthStateNames.put("4_0", R.string.growth_state_4_0);
            growthStateNames.put("4_1", R.string.growth_state_4_1);
            growthStateNames.put("4_2", R.string.growth_state_4_2);
            growthStateNames.put("4_3", R.string.growth_state_4_3);
            growthStateNames.put("4_4", R.string.growth_state_4_4);
            growthStateNames.put("h_0", R.string.growth_state_h_0);
            growthStateNames.put("h_1", R.string.growth_state_h_1);
            growthStateNames.put("h_2", R.string.growth_state_h_2);
            growthStateNames.put("h_3", R.string.growth_state_h_3);
            growthStateNames.put("h_4", R.string.growth_state_h_4);
            growthStateNames.put("w_0", R.string.growth_state_w_0);
            growthStateNames.put("w_1", R.string.growth_state_w_1);
            growthStateNames.put("w_2", R.string.growth_state_w_2);
            growthStateNames.put("w_3", R.string.growth_state_w_3);
            growthStateNames.put("w_4", R.string.growth_state_w_4);
        }
    }

    /**
     * Each list holds a measurement at index 0, an upper bound at 1 and a lower bound at 2; an
     * empty list means that measurement is unknown. Each value is graded 0 to 4 against bands
     * inside its bounds, and the pair of grades picks a string resource id. Returns null when both
     * lists are empty.
     */
    public static Integer babyGrowthState(List<Float> stdHeights, List<Float> stdWeights) {

        Integer result = null;
        initGrowthStats();

        int hs = -1;
        int ws = -1;
        // A non-empty list must have at least three entries, since indices 1 and 2 are read.
        if (stdHeights.size() > 0) {
            float value = stdHeights.get(0);
            float maxValue = stdHeights.get(1);
            float minValue = stdHeights.get(2);
            // The bounds range is split at 12/94 and 82/94 of its width. Example: min 60 and max
            // 154 give lowPoint 72 and upPoint 142, so 150 grades 1, 100 grades 2 and 65 grades 3.
            float lowPoint = minValue + (maxValue - minValue)/94.0f * 12.0f;
            float upPoint = minValue + (maxValue - minValue)/94.0f * 82.0f;
            if (value > maxValue) {
                //body too tall
                hs = 0;
            } else if (value >= upPoint) {
                //body a little tall
                hs = 1;
            } else if (value >= lowPoint) {
                //body normal height
                hs = 2;
            } else if (value >= minValue) {
                //body a little short
                hs = 3;
            } else{
                //body too short
                hs = 4;
            }
        }

        if (stdWeights.size() > 0) {
            float value = stdWeights.get(0);
            float maxValue = stdWeights.get(1);
            float minValue = stdWeights.get(2);
            float lowPoint = minValue + (maxValue - minValue)/94.0f * 12.0f;
            float upPoint = minValue + (maxValue - minValue)/94.0f * 82.0f;
            if (value > maxValue) {
                //weight too heavy
                ws = 0;
            } else if (value >= upPoint) {
                //weight a little heavy
                ws = 1;
            } else if (value >= lowPoint) {
                //normal weight
                ws = 2;
            } else if (value >= minValue) {
                //weight a little light
                ws = 3;
            } else {
                //weight too light
                ws = 4;
            }
        }
        String key = null;
        // With one grade missing, the key falls back to the h_ or w_ form. Example: heights
        // grading 1 and no weights give "h_1"; grades 1 and 2 for both give "1_2".
        if (hs < 0 || ws < 0){
            if (hs >= 0) {
                key = String.format(Locale.US, "h_%d", hs);
            } else if (ws >= 0) {
                key = String.format(Locale.US, "w_%d", ws);
            } else {
                return null;
            }
        } else {
            key = String.format(Locale.US, "%d_%d", hs, ws);
        }
        if (key != null) {
            result = growthStateNames.get(key);
        }
        return result;
    }

    /**
     * Removes a baby's records from both the database and the in-memory map, so later reads find
     * nothing stored.
     */
    public void deleteGrouthByBid(long bid){
        GrowthDao.Instance().deleteByBid(bid);
        if (growthCache != null){
            growthCache.remove(bid);
        }
    }
}
