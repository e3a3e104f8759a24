/*
 * Manages the shop's client-side data: it sends GET and POST requests through the inherited RPC
 * client and keeps the replies in in-memory caches keyed by directory, area, brand, coupon status
 * or item id. Each request registers a listener with two callbacks. Where the data is persisted,
 * onResponse writes it to the DAO tables. afterResponse merges it into memory, where a refresh
 * replaces a cache entry and a load-more appends to it, and puts paging or id values into the
 * callback's bundle. Getters read memory first, and some fall back to the DAO tables. Every cache
 * is created lazily and set back to null when cleared, so each reader checks for null. The class
 * also keeps a server-time base for countdowns, prepares image templates through Gson, and uploads
 * an ID photo on background threads.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bravero.img.ImgLayer;
import com.bravero.img.ImgPage;
import com.bravero.img.ImgPageSet;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.bravero.webser.mall.api.AreaItem;
import com.bravero.webser.mall.api.AreaItemListRes;
import com.bravero.webser.mall.api.MallAddress;
import com.bravero.webser.mall.api.MallAddressListRes;
import com.bravero.webser.mall.api.MallAddressRes;
import com.bravero.webser.mall.api.MallCommentListRes;
import com.bravero.webser.mall.api.MallCommentRes;
import com.bravero.webser.mall.api.MallCouponItem;
import com.bravero.webser.mall.api.MallCouponItemListRes;
import com.bravero.webser.mall.api.MallCouponItemRes;
import com.bravero.webser.mall.api.MallDirectory;
import com.bravero.webser.mall.api.MallFamousBrand;
import com.bravero.webser.mall.api.MallFamousBrandListRes;
import com.bravero.webser.mall.api.MallGoods;
import com.bravero.webser.mall.api.MallGoodsCountRes;
import com.bravero.webser.mall.api.MallGoodsListRes;
import com.bravero.webser.mall.api.MallGoodsRes;
import com.bravero.webser.mall.api.MallHomeItem;
import com.bravero.webser.mall.api.MallHomeItemsListRes;
import com.bravero.webser.mall.api.MallItemData;
import com.bravero.webser.mall.api.MallItemDataRes;
import com.bravero.webser.mall.api.MallItemModel;
import com.bravero.webser.mall.api.MallItemProp;
import com.bravero.webser.mall.api.MallItemRecommend;
import com.bravero.webser.mall.api.MallItemRecommendListRes;
import com.bravero.webser.mall.api.MallLogisticsRes;
import com.bravero.webser.mall.api.MallOrder;
import com.bravero.webser.mall.api.MallOrderList;
import com.bravero.webser.mall.api.MallOrderListRes;
import com.bravero.webser.mall.api.MallOrdersData;
import com.bravero.webser.mall.api.MallOrdersRes;
import com.bravero.webser.mall.api.MallReject;
import com.bravero.webser.mall.api.MallRejectRes;
import com.bravero.webser.mall.api.MallSeller;
import com.bravero.webser.mall.api.MallTradeRes;
import com.dw.btime.engine.dao.MallAddressDao;
import com.dw.btime.engine.dao.MallDirectoryDao;
import com.dw.btime.engine.dao.MallHomeItemDao;
import com.dw.btime.engine.dao.MallRecommItemDao;
import com.dw.btime.tv.Flurry;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商城的功能管理类
 */
public class MallMgr extends BaseMgr {

    /**
     * Page size sent as the "count" parameter by refreshRecommItems and refreshHomeItems, and
     * echoed back into the response bundle under "count".
     */
    public static final int RECOMM_REQUEST_COUNT = 20;
    /**
     * Page size sent by refreshBrandList. That method's afterResponse writes the literal 20 into
     * the bundle instead of this constant, so the two values must be changed together to keep the
     * echoed count in step with the request.
     */
    public static final int BRAND_REQUEST_COUNT = 20;

    /**
     * Banner source selectors for getMallHomeBannerItem. SHOUYE searches the home items of a
     * directory id, AREA searches the area cache, and BRAND searches the brand cache after casting
     * the id to int. Any other type value finds nothing and returns null.
     */
    public static final int BANNER_TYPE_SHOUYE = 256;
    public static final int BANNER_TYPE_AREA = 257;
    public static final int BANNER_TYPE_BRAND = 258;

    public static final long DIRECTORY_MAMIIN = 100;
    /**
     * Key under which liked items live in recommItemsByDid. It is written by refreshUserLikeList
     * and edited one item at a time by requestUserLikeAdd and requestUserLikeDelete.
     */
    public static final long DIRECTORY_USER_LIKE = -100;//用户收藏的目录

    /**
     * Property name that buildPropTemplates looks for, compared with equals, so the match is exact
     * and case-sensitive.
     */
    public static final String PROP_CUSTOM_NAME = "tl";
    /**
     * Page size for the cart goods list, sent and echoed by refreshGoodsInCard.
     */
    public static final int GOODS_REQUEST_COUNT = 50;

    /**
     * Passing this to refreshOrderList leaves the "status" parameter out of the request, because
     * that method only sends status values that are zero or above.
     */
    public static final int ORDER_STATUS_ALL = -1;
    /**
     * Page size used by both requestDetailCommentList overloads and echoed into their bundles.
     */
    public static final int COMMENT_REQUEST_COUNT = 20;
    /**
     * Page size for refreshCouponList, echoed into its bundle together with the status type.
     */
    public static final int COUPON_REQUEST_COUNT = 20;

    public static final String MSG_PAY_SUCCEED = "MSG.PAY.SUCCEED"; //支付宝支付

    //支付宝 正式和测试环境用不同的连接
    public static final String ALIPAY_SUCCEED_URL = "http://pay.mall.example/alipay/wap/call_back_url";
    public static final String ALIPAY_FAIL_URL = "http://pay.mall.example/alipay/wap/merchant_url";
    public static final String ALIPAY_SUCCEED_URL_TEST = "http://pay.test.mall.example/alipay/wap/call_back_url";
    public static final String ALIPAY_FAIL_URL_TEST = "http://pay.test.mall.example/alipay/wap/merchant_url";

    /**
     * Recommendation lists keyed by directory id. The refreshers fill them, and getRecommItems
     * falls back to MallRecommItemDao on a miss. Key 0 is shared by refreshHomeItems with did 0
     * and by refreshUserRecommItems, and DIRECTORY_USER_LIKE holds the liked items.
     */
    private HashMap<Long, List<MallItemRecommend>> recommItemsByDid;
    /**
     * Written only by the refresh paths of refreshHomeItems and refreshDirectoryItems and never
     * loaded from the database. A directory that has not been refreshed in this process therefore
     * has no top items.
     */
    private HashMap<Long, List<MallItemRecommend>> recommTopItemsByDid; //置顶
    /**
     * Cart goods in server order, with goods added through requestAddGoodToCard placed at the
     * front. The list stays null until the first successful load or add.
     */
    private ArrayList<MallGoods> goodsInCard;
    /**
     * Item details keyed by numIId. An item with a null id is stored under 0.
     */
    private HashMap<Long, MallItemData> itemDataCache; //商品详情
    /**
     * Although the name says did, the entries are keyed by the item id passed to
     * refreshItemDetail. getImgPageSets and getImgPageSet must be called with that same item id.
     */
    private HashMap<Long, ArrayList<ImgPageSet>> imgPageSetsByDid; //图章
    /**
     * Coupon lists keyed by the status type given to refreshCouponList.
     */
    private HashMap<Integer, ArrayList<MallCouponItem>> couponItemsByStatus;
    /**
     * Sellers that came with each coupon page, keyed by the same status type as
     * couponItemsByStatus.
     */
    private HashMap<Integer, ArrayList<MallSeller>> couponSellersByStatus;
    /**
     * One list shared by every status filter. A refresh for any status replaces the whole list.
     */
    private ArrayList<MallOrder> orders;
    /**
     * In-memory mirror of MallAddressDao. Each address request updates the list and the table
     * together.
     */
    private ArrayList<MallAddress> addresses;
    private MallOrdersRes tempOrdersRes; //临时的订单缓存，比如不在订单列表中的订单，放入这个缓存中进行显示

    /**
     * Refreshes fill this map, and getMallHomeItems reloads from MallHomeItemDao when an entry is
     * missing or empty.
     */
    private HashMap<Long, ArrayList<MallHomeItem>> homeItemsByDid;//首页中总节点，对应每个目录id
    private ArrayList<MallDirectory> directories; //首页的目录列表

    /**
     * Memory-only. Entries are keyed by the set id passed to refreshAreaItems.
     */
    private HashMap<Long, ArrayList<MallHomeItem>> areaHomeItemsByDid;//区域首页中总节点
    private HashMap<Long, List<MallItemRecommend>> areaRecommItemsByDid; //底部
    /**
     * Memory-only. Entries are keyed by the int brand id passed to refreshBrandItems.
     */
    private HashMap<Integer, ArrayList<MallHomeItem>> brandHomeItemsById;//品牌首页中总节点
    private HashMap<Integer, List<MallItemRecommend>> brandRecommItemsById; //品牌底部
    /**
     * Second-kill recommendation lists keyed by a long id. They are read by getSecKillList and
     * dropped by clearSecKillCache or clearAllSecKillCache.
     */
    private HashMap<Long, ArrayList<MallItemRecommend>> secKillLists;
    /**
     * getSecKillTime reads this map when needReduce is true and secKillTimesAlt when it is false.
     * A missing key yields 0.
     */
    private HashMap<String, Long> secKillTimes;
    private HashMap<String, Long> secKillTimesAlt;

    private ArrayList<MallFamousBrand> brandList;

    /**
     * Server wall-clock time in milliseconds, taken from the serverTime field of item-detail and
     * home-item replies. A value of 0 or below means no sync has happened yet, and the time
     * methods then fall back to the device clock.
     */
    private long serverTimeBase; //服务器时间
    /**
     * Reading of SystemClock.elapsedRealtime taken together with serverTimeBase. Elapsed realtime
     * keeps running when the user changes the wall clock, so base plus elapsed-since-sync tracks
     * server time.
     */
    private long elapsedAtSync; //同步服务器时间时的开机时长

    /**
     * The lastSel* fields are plain UI selection state with getters and setters. deleteAll resets
     * them to the same values they start with here, so lastSelType and lastSelView return to 1 and
     * the others to 0.
     */
    private long lastSelectBid = 0;
    private int lastStatusPos = 0;
    private int lastAlbumPos = 0; //保存上一次选择的相册位置
    private int lastSelYear = 0;
    private int lastSelMon  = 0;
    private int lastSelType = 1;
    private int lastSelView = 1;

    private boolean mamiMall = false; //是否是妈咪商城
    public static final String LAST_SELECT_ALBUM_POS = "last_select_album_pos";
    public static final String LAST_SELECT_FILE = "last_select_file";
    public static final String LAST_SELECT_STATUS_POS = "last_select_status_pos";
    public static final String LAST_SELECT_TYPE = "last_select_type";
    public static final String LAST_SELECT_VIEW = "last_select_view";
    public static final String LAST_SELECT_MONTH = "last_select_month";
    public static final String LAST_SELECT_YEAR = "last_select_year";

    protected MallMgr() {
        super("RPC-MallMgr");
    }


    public boolean isMamiMall() {
        return mamiMall;
    }

    public void setIsMamiMall(boolean v) {
        mamiMall = v;
    }

    @Override
    void init(Context context) {
        super.init(context);
    }

    @Override
    void release() {
        super.release();
    }

    public int getLastAlbumPos() {
        return lastAlbumPos;
    }

    public void setLastAlbumPos(int lastAlbumPos) {
        this.lastAlbumPos = lastAlbumPos;
    }

    public int getLastSelType() {
        return lastSelType;
    }

    public void setLastSelType(int lastSelType) {
        this.lastSelType = lastSelType;
    }

    public int getLastSelView() {
        return lastSelView;
    }

    public void setLastSelView(int lastSelView) {
        this.lastSelView = lastSelView;
    }

    public int getLastSelMon() {
        return lastSelMon;
    }

    public void setLastSelMon(int lastSelMon) {
        this.lastSelMon = lastSelMon;
    }

    public int getLastSelYear() {
        return lastSelYear;
    }

    public void setLastSelYear(int lastSelYear) {
        this.lastSelYear = lastSelYear;
    }

    public long getLastSelectBid() {
        return lastSelectBid;
    }

    public void setLastSelectBid(long lastSelectBid) {
        this.lastSelectBid = lastSelectBid;
    }

    public int getLastStatusPos() {
        return lastStatusPos;
    }

    public void setLastStatusPos(int lastStatusPos) {
        this.lastStatusPos = lastStatusPos;
    }

    /***************************************************************************************
     * 基础方法
     **************************************************************************************/

    public void deleteAll() {
        // Drops most in-memory caches and empties the four DAO tables, which resets the manager to
        // a fresh state. The area, brand, top-item and second-kill caches and the brand list are
        // not touched here. They have their own clear methods.
        if (recommItemsByDid != null) {
            recommItemsByDid.clear();
            recommItemsByDid = null;
        }
        if (goodsInCard != null) {
            goodsInCard.clear();
            goodsInCard = null;
        }
        if (itemDataCache != null) {
            itemDataCache.clear();
            itemDataCache = null;
        }
        if (imgPageSetsByDid != null) {
            imgPageSetsByDid.clear();
            imgPageSetsByDid = null;
        }
        if (couponItemsByStatus != null) {
            couponItemsByStatus.clear();
            couponItemsByStatus = null;
        }
        if (couponSellersByStatus != null) {
            couponSellersByStatus.clear();
            couponSellersByStatus = null;
        }
        if (orders != null) {
            orders.clear();
            orders = null;
        }
        if (tempOrdersRes != null) {
            tempOrdersRes = null;
        }
        if (directories != null) {
            directories.clear();
            directories = null;
        }
        if (homeItemsByDid != null) {
            homeItemsByDid.clear();
            homeItemsByDid = null;
        }
        if (secKillTimes != null) {
            secKillTimes.clear();
            secKillTimes = null;
        }
        if (secKillTimesAlt != null) {
            secKillTimesAlt.clear();
            secKillTimesAlt = null;
        }
        if (addresses != null) {
            addresses.clear();
            addresses = null;
        }
        // The tables are wiped as well as memory. Otherwise getRecommItems, getAddresses,
        // getMallDirectories and getMallHomeItems would reload the old rows through their database
        // fallbacks.
        MallRecommItemDao.Instance().deleteAll();
        MallAddressDao.Instance().deleteAll();
        MallDirectoryDao.Instance().deleteAll();
        MallHomeItemDao.Instance().deleteAll();
        lastSelectBid = 0;
        lastStatusPos = 0;
        lastAlbumPos = 0;
        lastSelYear = 0;
        lastSelMon = 0;
        lastSelType = 1;
        lastSelView = 1;
    }

    /**
     * Forgets the recommendations of one directory. It also empties the whole cart list and every
     * cached item detail, whatever directory those belong to. The cart and detail maps stay
     * allocated, only emptied.
     */
    public void clearCache(long did) {
        if (recommItemsByDid != null && recommItemsByDid.containsKey(did)) {
            recommItemsByDid.remove(did);
        }
        if (goodsInCard != null) {
            goodsInCard.clear();
        }
        if (itemDataCache != null) {
            itemDataCache.clear();
        }
    }

    /**
     * Sets both coupon maps to null, so the next refreshCouponList call rebuilds them from scratch
     * for each status.
     */
    public void clearCouponCache() {
        if (couponItemsByStatus != null) {
            couponItemsByStatus.clear();
            couponItemsByStatus = null;
        }
        if (couponSellersByStatus != null) {
            couponSellersByStatus.clear();
            couponSellersByStatus = null;
        }
    }

    public void clearOrderCache() {
        if (orders != null) {
            orders.clear();
            orders = null;
        }
    }

    public void clearTempOrderCache() {
        if (tempOrdersRes != null) {
            tempOrdersRes = null;
        }
    }

    /**
     * Clears only the in-memory directory list and home items. The tables are kept, so the next
     * getMallDirectories or getMallHomeItems call reloads from the database. Recommendation caches
     * are left alone.
     */
    public void clearHomeCache() {
        if (directories != null) {
            directories.clear();
            directories = null;
        }
        if (homeItemsByDid != null) {
            homeItemsByDid.clear();
            homeItemsByDid = null;
        }
    }

    /**
     * Removes one directory's recommendations and home items from memory only. Because
     * getRecommItems treats a missing key as a miss, the next read goes back to the database.
     */
    public void clearCacheByDid(long did) {
        if (recommItemsByDid != null && recommItemsByDid.containsKey(did)) {
            recommItemsByDid.remove(did);
        }
        if (homeItemsByDid != null && homeItemsByDid.containsKey(did)) {
            homeItemsByDid.remove(did);
        }
    }

    /**
     * Any version outside 0 through 6 counts as old. For example, 3 returns false, while 7 or -1
     * returns true.
     */
    public boolean isVersionOld(int version) {
        return !(version == 1
                || version == 0
                || version == 4
                || version == 5
                || version == 2
                || version == 3
                || version == 6);
    }

    /**
     * Returns the cached list object itself, not a copy. A later load-more in refreshCouponList
     * appends into this same list.
     */
    public ArrayList<MallCouponItem> getMallCouponList(int status) {
        if (couponItemsByStatus != null && couponItemsByStatus.containsKey(status)) {
            return couponItemsByStatus.get(status);
        }
        return null;
    }

    /**
     * Linear search of the sellers cached for one status. A seller whose sid is null is skipped,
     * and null is returned when the status was never loaded.
     */
    public MallSeller getMallCouponSeller(int status, long id) {
        if (couponSellersByStatus != null && couponSellersByStatus.containsKey(status)) {
            ArrayList<MallSeller> sellers = couponSellersByStatus.get(status);
            if (sellers != null) {
                for (int i = 0; i < sellers.size(); i++) {
                    MallSeller seller = sellers.get(i);
                    if (seller != null && seller.getSid() != null && seller.getSid() == id) {
                        return seller;
                    }
                }
            }
        }
        return null;
    }

    public ArrayList<MallOrder> getMallOrderList() {
        return orders;
    }

    /**
     * List held by the last response stored in tempOrdersRes. It is null when no such response is
     * held.
     */
    public ArrayList<MallOrder> getTempOrderList() {
        if (tempOrdersRes != null) {
            return tempOrdersRes.getList();
        }
        return null;
    }

    public MallOrdersRes getTempMallOrdersRes() {
        return tempOrdersRes;
    }

    /**
     * Searches only the temporary order response, matching on a non-null oid.
     */
    public MallOrder getTempMallOrder(long oid) {
        MallOrder order = null;
        if (tempOrdersRes != null) {
            List<MallOrder> orders = tempOrdersRes.getList();
            if (orders != null) {
                for (int i = 0; i < orders.size(); i++) {
                    order = orders.get(i);
                    if (order != null && order.getOid() != null && order.getOid() == oid) {
                        return order;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks in the main order list first and falls back to the temporary response. An order loaded
     * only through refreshOrderDetail, requestAddOrder or similar calls can therefore still be
     * found.
     */
    public MallOrder getMallOrder(long oid) {
        MallOrder order = null;
        if (orders != null) {
            for (int i = 0; i < orders.size(); i++) {
                MallOrder temp = orders.get(i);
                if (temp != null && temp.getOid() != null && temp.getOid() == oid) {
                    order = temp;
                    break;
                }
            }
        }
        if (order == null) {
            return getTempMallOrder(oid);
        }
        return order;
    }

    /**
     * Only swaps in newOrder for an existing entry with the same oid and never appends. A null oid
     * on newOrder is treated as 0, so it can only match a cached order whose oid is 0.
     */
    private void replaceCachedOrder(MallOrder newOrder) {
        long oid = 0;
        if (newOrder != null) {
            if (newOrder.getOid() != null) {
                oid = newOrder.getOid();
            }
            if (orders != null) {
                for (int i = 0; i < orders.size(); i++) {
                    MallOrder order = orders.get(i);
                    if (order != null && order.getOid() != null && order.getOid() == oid) {
                        orders.set(i, newOrder);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the first cached order with the same oid as newOrder. When none matches, nothing
     * happens.
     */
    private void removeCachedOrder(MallOrder newOrder) {
        long oid = 0;
        if (newOrder != null) {
            if (newOrder.getOid() != null) {
                oid = newOrder.getOid();
            }
            if (orders != null) {
                for (int i = 0; i < orders.size(); i++) {
                    MallOrder order = orders.get(i);
                    if (order != null && order.getOid() != null && order.getOid() == oid) {
                        orders.remove(i);
                        return;
                    }
                }
            }
        }
    }

    public void updateOderAfterPaySucceed(Context context, long orderId) {

    }

    /**
     * Same matching as replaceCachedOrder, but applied to the list inside tempOrdersRes. Nothing
     * is added when no entry matches.
     */
    private void replaceTempOrder(MallOrder newOrder) {
        long oid = 0;
        if (newOrder != null) {
            if (newOrder.getOid() != null) {
                oid = newOrder.getOid();
            }
            if (tempOrdersRes != null) {
                List<MallOrder> tempOrders = tempOrdersRes.getList();
                if (tempOrders != null) {
                    for (int i = 0; i < tempOrders.size(); i++) {
                        MallOrder order = tempOrders.get(i);
                        if (order != null && order.getOid() != null && order.getOid() == oid) {
                            tempOrders.set(i, newOrder);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Memory-only lookup. Details are not persisted, so this returns null until refreshItemDetail
     * has succeeded for the item.
     */
    public MallItemData getMallItemData(long numIId) {
        if (itemDataCache != null && itemDataCache.containsKey(numIId)) {
            return itemDataCache.get(numIId);
        }
        return null;
    }

    /**
     * Replaces any earlier detail for the same numIId. A null id is stored under 0.
     */
    private void cacheItemData(MallItemData data) {
        if (data != null) {
            if (itemDataCache == null) {
                itemDataCache = new HashMap<>();
            }
            long itemId = 0;
            if (data.getNumIId() != null) {
                itemId = data.getNumIId();
            }
            if (itemDataCache.containsKey(itemId)) {
                itemDataCache.remove(itemId);
            }
            itemDataCache.put(itemId, data);
        }
    }

    /**
     * On a miss, whatever the DAO returns for did is stored under that key. The database is
     * therefore read at most once per did until the entry is removed by clearCache,
     * clearCacheByDid or a refresh that puts a new list.
     */
    public List<MallItemRecommend> getRecommItems(long did) {
        List<MallItemRecommend> items;
        if (recommItemsByDid != null && recommItemsByDid.containsKey(did)) {
            items = recommItemsByDid.get(did);
        } else {
            items = MallRecommItemDao.Instance().queryRecommItems(did);
            if (recommItemsByDid == null) {
                recommItemsByDid = new HashMap<>();
            }
            recommItemsByDid.put(did, items);
        }
        return items;
    }

    /**
     * Memory-only. It returns null for a directory that no refresh has filled.
     */
    public List<MallItemRecommend> getRecommTopItems(long did) {
        if (recommTopItemsByDid != null && recommTopItemsByDid.containsKey(did)) {
            return recommTopItemsByDid.get(did);
        }
        return null;
    }

    /**
     * Adds item only when no entry with the same numIId is already in the did list, which keeps
     * the list free of duplicates by id. front decides between prepending and appending, and the
     * list is created on first use.
     */
    private void addRecommItem(long did, MallItemRecommend item, boolean front) {
        if (item != null) {
            long itemId = 0;
            if (item.getNumIId() != null) {
                itemId = item.getNumIId();
            }
            if (recommItemsByDid == null) {
                recommItemsByDid = new HashMap<>();
            }
            List<MallItemRecommend> items = recommItemsByDid.get(did);
            if (!containsRecommItem(items, itemId)) {
                if (items == null) {
                    items = new ArrayList<>();
                }
                if (front) {
                    items.add(0, item);
                } else {
                    items.add(item);
                }
                recommItemsByDid.remove(did);
                recommItemsByDid.put(did, items);
            }
        }
    }

    /**
     * Removes only the first entry whose numIId equals itemId, then stops.
     */
    private void removeRecommItem(long did, long itemId) {
        if (recommItemsByDid != null && recommItemsByDid.containsKey(did)) {
            List<MallItemRecommend> items = recommItemsByDid.get(did);
            if (items != null && !items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    MallItemRecommend rItem = items.get(i);
                    if (rItem != null && rItem.getNumIId() != null) {
                        if (rItem.getNumIId() == itemId) {
                            items.remove(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries with a null numIId never match, so an item id of 0 is not found through them.
     */
    private boolean containsRecommItem(List<MallItemRecommend> items, long itemId) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MallItemRecommend item = items.get(i);
                if (item != null && item.getNumIId() != null) {
                    if (item.getNumIId() == itemId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null sets argument is ignored. The sets cached earlier for the item therefore remain when
     * an item no longer yields any custom templates.
     */
    private void cacheImgPageSets(long itemId, ArrayList<ImgPageSet> sets) {
        if (sets != null) {
            if (imgPageSetsByDid == null) {
                imgPageSetsByDid = new HashMap<>();
            }
            if (imgPageSetsByDid.containsKey(itemId)) {
                imgPageSetsByDid.remove(itemId);
            }
            imgPageSetsByDid.put(itemId, sets);
        }
    }

    /**
     * Returns the template sets built by refreshItemDetail for this item id, or null.
     */
    public ArrayList<ImgPageSet> getImgPageSets(long itemId) {
        if (imgPageSetsByDid != null && imgPageSetsByDid.containsKey(itemId)) {
            return imgPageSetsByDid.get(itemId);
        }
        return null;
    }

    /**
     * Looks up the item's cached sets and returns the first whose tlsId equals tlsId. Sets with a
     * null tlsId are skipped, and null is returned when nothing matches.
     */
    public ImgPageSet getImgPageSet(long did, long tlsId) {
        ImgPageSet set = null;
        if (imgPageSetsByDid != null && imgPageSetsByDid.containsKey(did)) {
            ArrayList<ImgPageSet> sets = imgPageSetsByDid.get(did);
            if (sets != null) {
                for (int i = 0; i < sets.size(); i++) {
                    ImgPageSet pSet = sets.get(i);
                    if (pSet != null && pSet.getTlsId() != null) {
                        if (pSet.getTlsId() == tlsId) {
                            set = pSet;
                            break;
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * Returns the live cart list, which is null before the first load or add.
     */
    public ArrayList<MallGoods> getGoodsInCard() {
        return goodsInCard;
    }

    /**
     * Finds a cart entry by gid. Entries with a null gid are skipped.
     */
    public MallGoods getGoodInCard(long gid) {
        if (goodsInCard != null) {
            for (int i = 0; i < goodsInCard.size(); i++) {
                MallGoods goods = goodsInCard.get(i);
                if (goods != null && goods.getGid() != null) {
                    if (goods.getGid() == gid) {
                        return goods;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the first entry with a matching gid. It then lowers the count stored in the config
     * by one rather than recounting the list, so the stored count stays independent of how many
     * pages of the cart are loaded.
     */
    private void removeGoodFromCard(long gid) {
        if (goodsInCard != null) {
            for (int i = 0; i < goodsInCard.size(); i++) {
                MallGoods goods = goodsInCard.get(i);
                if (goods != null && goods.getGid() != null) {
                    if (goods.getGid() == gid) {
                        goodsInCard.remove(i);
                        // For example, a stored count of 3 becomes 2. A stored count of 0 gives
                        // -1, which is written as 0.
                        int count = BTEngine.singleton().getConfig().getMallCartCount() - 1;
                        setCartCount(count >= 0 ? count : 0);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clamps negative values to 0 before saving the count in the config.
     */
    private void setCartCount(int count) {
        int cartCount = count;
        if (cartCount < 0) {
            cartCount = 0;
        }
        BTEngine.singleton().getConfig().setMallCartCount(cartCount);
    }

    /**
     * Swaps in the updated goods at the position of the matching gid. Nothing is added when the
     * goods are not in the list.
     */
    private void replaceGoodInCard(MallGoods newGoods) {
        long gid = 0;
        if (newGoods != null) {
            if (newGoods.getGid() != null) {
                gid = newGoods.getGid();
            }
            if (goodsInCard != null) {
                for (int i = 0; i < goodsInCard.size(); i++) {
                    MallGoods goods = goodsInCard.get(i);
                    if (goods != null && goods.getGid() != null) {
                        if (goods.getGid() == gid) {
                            goodsInCard.set(i, newGoods);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads from MallAddressDao whenever the list is null or empty. An empty list therefore
     * always causes another database read.
     */
    public ArrayList<MallAddress> getAddresses() {
        if (addresses == null || addresses.isEmpty()) {
            addresses = MallAddressDao.Instance().queryAddresses();
        }
        return addresses;
    }

    /**
     * Searches memory first and queries the database by id when nothing matches there. The
     * database result is not added to the in-memory list.
     */
    public MallAddress getAddress(long addrId) {
        MallAddress address = null;
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                address = addresses.get(i);
                if (address != null && address.getId() != null) {
                    if (address.getId() == addrId) {
                        return address;
                    }
                }
            }
        }
        address = MallAddressDao.Instance().queryAddress(addrId);
        return address;
    }

    /******************************************************************************************
     * 工具方法
     *****************************************************************************************/

    private ArrayList<ImgPageSet> buildPropTemplates(MallItemData data) {
        // Collects the image templates of every model whose propSet JSON contains a property named
        // PROP_CUSTOM_NAME. The result is null when none qualify. A model needs non-null templates
        // and a non-empty propSet to be examined, and each matching property adds that model's
        // templates once.
        ArrayList<ImgPageSet> sets = null;
        if (data != null) {
            List<MallItemModel> models = data.getModels();
            if (models != null) {
                Gson gson = GsonUtil.createGson();
                // The TypeToken keeps the generic element type, so Gson builds MallItemProp
                // objects instead of untyped maps.
                Type type = new TypeToken<List<MallItemProp>>(){}.getType();
                for (int i = 0; i < models.size(); i++) {
                    MallItemModel item = models.get(i);
                    if (item != null && item.getTemplates() != null && !TextUtils.isEmpty(item.getPropSet())) {
                        List<MallItemProp> itemProps = null;
                        try {
                            // A propSet that fails to parse leaves itemProps null, so that model
                            // is skipped and the others are still processed.
                            itemProps = gson.fromJson(item.getPropSet(), type);
                        } catch (Exception e) {}
                        if (itemProps != null) {
                            for (int s = 0; s < itemProps.size(); s++) {
                                MallItemProp prop = itemProps.get(s);
                                if (prop != null) {
                                    // For example, a model whose props parse to names "color" and
                                    // "tl" adds its templates once. A model with only "color" adds
                                    // nothing.
                                    if (PROP_CUSTOM_NAME.equals(prop.getName())) {
                                        if (sets == null) {
                                            sets = new ArrayList<>();
                                        }
                                        sets.addAll(item.getTemplates());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return sets;
    }

    /**
     * Rebuilds the working page list of one template set in three steps: clear, copy, sort.
     * Clearing comes first so that when the set has no pages, or the copy throws, retPageList ends
     * up null instead of keeping an earlier copy.
     */
    public void copyImgPageToRetPage(long did, long tlsId) {
        ImgPageSet set = getImgPageSet(did, tlsId);
        clearRetPageList(set);
        copyImgPageToRetPage2(set);
        sortPageLayers(set);
    }

    private void clearRetPageList(ImgPageSet set) {
        if (set != null) {
            set.setRetPageList(null);
        }
    }

    /**
     * Deep-copies the page list by serializing it to JSON and parsing it back into new objects.
     * Edits and sorting on retPageList then leave imgPageList unchanged. Errors are caught, and in
     * that case retPageList stays null.
     */
    private void copyImgPageToRetPage2(ImgPageSet set) {
        Type type = new TypeToken<ArrayList<ImgPage>>(){}.getType();
        if (set == null || set.getImgPageList() == null) {
            return;
        }
        ArrayList<ImgPage> pages = set.getImgPageList();
        try {
            String gson = GsonUtil.createGson().toJson(pages, type);
            set.setRetPageList((ArrayList<ImgPage>) GsonUtil.createGson().fromJson(gson, type));
        } catch (Exception e) {}
    }

    /**
     * Sorts the layers of every page in the copied list. The original imgPageList keeps its order.
     */
    private void sortPageLayers(ImgPageSet set) {
        if (set != null) {
            ArrayList<ImgPage> pages = set.getRetPageList();
            if (pages != null && !pages.isEmpty()) {
                for (int i = 0; i < pages.size(); i++) {
                    ImgPage page = pages.get(i);
                    if (page != null) {
                        ArrayList<ImgLayer> layers = page.getImgLayerList();
                        sortLayersByZorder(layers);
                    }
                }
            }
        }
    }

    /**
     * Exchange sort that compares each position with every later one and swaps when the left
     * zorder is larger, which gives ascending order. For example, zorders [3,1,2] first become
     * [1,3,2], with 3 swapped with 1, and then [1,2,3], with 3 swapped with 2.
     */
    private void sortLayersByZorder(ArrayList<ImgLayer> layers) {
        if (layers == null) {
            return;
        }
        // 没有zorder的图层沿用上一次取到的值
        int l = 0;
        int r = 0;
        for (int i = 0; i < layers.size(); i++) {
            for (int m = i + 1; m < layers.size(); m++) {
                ImgLayer imgLayerL = layers.get(i);
                ImgLayer imgLayerR = layers.get(m);
                if (imgLayerL != null) {
                    if (imgLayerL.getZorder() != null) {
                        l = imgLayerL.getZorder();
                    }
                }
                if (imgLayerR != null) {
                    if (imgLayerR.getZorder() != null) {
                        r = imgLayerR.getZorder();
                    }
                }
                if (l > r) {
                    Collections.swap(layers, i, m);
                }
            }
        }
    }


    /*******************************************************************************
     * 首页数据
     *******************************************************************************/

    public ArrayList<MallDirectory> getMallDirectories() {
        // Reloads from MallDirectoryDao whenever the list is null or empty. Only refresh calls
        // with did 0 replace the directory list.
        if (directories == null || directories.isEmpty()) {
            directories = MallDirectoryDao.Instance().queryDirectories();
        }
        return directories;
    }

    /**
     * Unlike getRecommItems, this also queries the database when the cached list exists but is
     * empty. A directory with no home items is therefore read from the table on every call.
     */
    public ArrayList<MallHomeItem> getMallHomeItems(long did) {
        ArrayList<MallHomeItem> homeItems = null;
        if (homeItemsByDid != null && homeItemsByDid.containsKey(did)) {
            homeItems = homeItemsByDid.get(did);
        }
        if (homeItems == null || homeItems.isEmpty()){
            homeItems = MallHomeItemDao.Instance().queryHomeItems(did);
            if (homeItemsByDid == null) {
                homeItemsByDid = new HashMap<>();
            }
            homeItemsByDid.put(did, homeItems);
        }
        handleHomeItems(homeItems);
        return homeItems;
    }
    //得到区域item
    public ArrayList<MallHomeItem> getMallAreaHomeItems(long areaId) {
        // Memory-only, filled by refreshAreaItems. It returns null for an area that has not been
        // loaded.
        if (areaHomeItemsByDid != null && areaHomeItemsByDid.containsKey(areaId)) {
            return areaHomeItemsByDid.get(areaId);
        }
        return null;
    }
    //得到区域recomItems
    public List<MallItemRecommend> getAreaRecommItems(long areaId) {
        // Memory-only bottom recommendations of an area. A load-more in refreshAreaItems appends
        // to this list.
        if (areaRecommItemsByDid != null && areaRecommItemsByDid.containsKey(areaId)) {
            return areaRecommItemsByDid.get(areaId);
        }
        return null;
    }

    /**
     * Drops both the items and the recommendations of one area, so the next refreshAreaItems with
     * refresh set starts from empty.
     */
    public void clearAreaCache(long areaId) {
        if (areaHomeItemsByDid != null && areaHomeItemsByDid.containsKey(areaId)) {
            areaHomeItemsByDid.remove(areaId);
        }
        if (areaRecommItemsByDid != null && areaRecommItemsByDid.containsKey(areaId)) {
            areaRecommItemsByDid.remove(areaId);
        }
    }
    //品牌馆
    public ArrayList<MallHomeItem> getMallBrandHomeItems(int bid) {
        // Memory-only, filled by refreshBrandItems under the int brand id.
        if (brandHomeItemsById != null && brandHomeItemsById.containsKey(bid)) {
            return brandHomeItemsById.get(bid);
        }
        return null;
    }

    public List<MallItemRecommend> getBrandRecommItems(int bid) {
        // Memory-only bottom recommendations of a brand. A load-more in refreshBrandItems appends
        // to this list.
        if (brandRecommItemsById != null && brandRecommItemsById.containsKey(bid)) {
            return brandRecommItemsById.get(bid);
        }
        return null;
    }

    /**
     * Drops both caches of one brand. It is distinct from the no-argument clearBrandCache, which
     * clears the famous-brand list.
     */
    public void clearBrandCache(int bid) {
        if (brandHomeItemsById != null && brandHomeItemsById.containsKey(bid)) {
            brandHomeItemsById.remove(bid);
        }
        if (brandRecommItemsById != null && brandRecommItemsById.containsKey(bid)) {
            brandRecommItemsById.remove(bid);
        }
    }

    /**
     * The banner is the first item whose type is 0 in the list chosen by type. For the home type
     * this goes through getMallHomeItems, so it can trigger a database read. Area and brand
     * lookups never do.
     */
    public MallHomeItem getMallHomeBannerItem(long id, int type) {
        ArrayList<MallHomeItem> homeItems = null;
        if (type == BANNER_TYPE_AREA) {
            homeItems = getMallAreaHomeItems(id);
        } else if (type == BANNER_TYPE_SHOUYE) {
            homeItems = getMallHomeItems(id);
        } else if (type == BANNER_TYPE_BRAND) {
            homeItems = getMallBrandHomeItems((int) id);
        }
        if (homeItems != null) {
            for (int i = 0; i < homeItems.size(); i++) {
                MallHomeItem homeItem = homeItems.get(i);
                if (homeItem != null && homeItem.getType() != null) {
                    if (homeItem.getType() == 0) {
                        return homeItem;
                    }
                }
            }
        }
        return null;
    }

    private void handleHomeItems(ArrayList<MallHomeItem> homeItems) {
    }

    /**
     * Returns 0 when the key is absent or the chosen map was never created.
     */
    public long getSecKillTime(String key, boolean needReduce) {
        HashMap<String, Long> temp = (needReduce) ? secKillTimes : secKillTimesAlt;
        long surplusTime = 0;
        if (temp != null && temp.containsKey(key)) {
            surplusTime = temp.get(key);
        }
        return surplusTime;
    }

    /**
     * Milliseconds from now until endTime, where now is server time when known. Before any sync,
     * the base is seeded from the device clock. When the estimate is within one minute of the
     * device clock, the device clock is used instead. For example, base 1,000,000, sync elapsed
     * 5,000 and current elapsed 8,000 give 1,003,000. A device time of 1,030,000 is 27,000 away,
     * so 1,030,000 is used, and an endTime of 1,100,000 yields 70,000.
     */
    public long getCountdownTime(long endTime) {
        if (serverTimeBase <= 0) {
            serverTimeBase = System.currentTimeMillis();
            elapsedAtSync = SystemClock.elapsedRealtime();
        }
        long elapsedTime = SystemClock.elapsedRealtime() - elapsedAtSync; //系统经过的毫秒数
        long currentTime = serverTimeBase + elapsedTime;
        long systemTime = System.currentTimeMillis();

        if (Math.abs(currentTime - systemTime) < 60000) { //相差在1分钟内使用系统时间
            currentTime = systemTime;
        }
        return endTime - currentTime;
    }

    /**
     * Device time until a sync has happened. After that it returns the server base plus the
     * realtime elapsed since the sync, with no one-minute snapping.
     */
    public long getCurrentServerTime() {
        if (serverTimeBase <= 0) {
            return System.currentTimeMillis();
        }
        return SystemClock.elapsedRealtime() - elapsedAtSync + serverTimeBase;
    }

    /**
     * Famous-brand list filled by refreshBrandList. It is null before the first load.
     */
    public ArrayList<MallFamousBrand> getMallBrandList() {
        return brandList;
    }

    /**
     * Clears the famous-brand list, not the per-brand caches cleared by clearBrandCache(int).
     */
    public void clearBrandCache() {
        if (brandList != null) {
            brandList.clear();
            brandList = null;
        }
    }

    /**
     * Finds the entry by comparing each unboxed key with the argument. It returns null when the
     * map is absent or has no matching key.
     */
    public ArrayList<MallItemRecommend> getSecKillList(long key) {
        if (secKillLists != null) {
            Set<Long> keys = secKillLists.keySet();
            for (Long k : keys) {
                if (k != null && k == key) {
                    return secKillLists.get(k);
                }
            }
        }
        return null;
    }

    /**
     * Removes the matching list from the map and also empties that list, so any caller still
     * holding it sees it empty.
     */
    public void clearSecKillCache(long key) {
        if (secKillLists != null) {
            Set<Long> keys = secKillLists.keySet();
            for (Long k : keys) {
                if (k != null && k == key) {
                    ArrayList<MallItemRecommend> recommends = secKillLists.remove(k);
                    if (recommends != null) {
                        recommends.clear();
                    }
                    // Leaving the loop right after the removal keeps the key-set iterator from
                    // advancing over a map that has just changed, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    public void clearAllSecKillCache() {
        if (secKillLists != null) {
            secKillLists.clear();
            secKillLists = null;
        }
    }
//==============================================================================
    //以下是请求网络数据
//=============================================================================
    public int refreshRecommItems(final long did, long start, final boolean refresh) {
        // Loads one page of recommendations for a directory. start and did are sent only when
        // positive, so 0 asks for the first page without a directory filter. With refresh set, the
        // page replaces both the table rows and the cache. Otherwise it is appended to the cache
        // only.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", RECOMM_REQUEST_COUNT);
        if (start > 0) {
            params.put("start", start);
        }
        if (did > 0) {
            params.put("did", did);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                // Persists only on refresh. The table then holds just the first page, which is
                // what getRecommItems reloads after the memory entry is dropped.
                if (rc == 0) {
                    MallItemRecommendListRes res = (MallItemRecommendListRes) data;
                    if (res != null) {
                        if (refresh) {
                            MallRecommItemDao.Instance().deleteByDid(did);
                            MallRecommItemDao.Instance().insertRecommItems(did, res.getList());
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                // On refresh the returned list is stored as is, possibly null. On load-more, a
                // null list leaves the cache untouched and a non-null list is appended to the
                // existing one, which is created empty when absent.
                if (rc == 0) {
                    MallItemRecommendListRes res = (MallItemRecommendListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (recommItemsByDid == null) {
                                recommItemsByDid = new HashMap<>();
                            }
                            recommItemsByDid.remove(did);
                            recommItemsByDid.put(did, res.getList());
                        } else {
                            if (res.getList() != null) {
                                if (recommItemsByDid == null) {
                                    recommItemsByDid = new HashMap<>();
                                }
                                List<MallItemRecommend> items = recommItemsByDid.get(did);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getList());
                                recommItemsByDid.remove(did);
                                recommItemsByDid.put(did, items);
                            }
                        }
                    }
                }
                // The count is put into the bundle even when rc is not 0, so the bundle always
                // carries the page size.
                bundle.putInt("count", RECOMM_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGet("/mall/recommend/items/get", params, MallItemRecommendListRes.class, listener, null);
    }

    /**
     * Loads one page of cart goods. A refresh replaces the list and a load-more appends. The list
     * object is reused rather than recreated, so references held elsewhere see the new contents.
     */
    public int refreshGoodsInCard(long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", GOODS_REQUEST_COUNT);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    // A successful fetch clears the config flag that requestAddGoodToCard sets
                    // when goods are added.
                    BTEngine.singleton().getConfig().setHasNewInGoodCard(false); //消除取到商品的蓝点
                    MallGoodsListRes res = (MallGoodsListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (goodsInCard == null) {
                                goodsInCard = new ArrayList<>();
                            }
                            goodsInCard.clear();
                            if (res.getList() != null) {
                                goodsInCard.addAll(res.getList());
                            }
                        } else {
                            if (goodsInCard == null) {
                                goodsInCard = new ArrayList<>();
                            }
                            if (res.getList() != null) {
                                goodsInCard.addAll(res.getList());
                            }
                        }
                    }
                }
                bundle.putInt("count", GOODS_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGet("/mall/goods/list/get", params, MallGoodsListRes.class, listener, null);
    }

    /**
     * Posts the edited goods. On success, the returned goods replace the cart entry with the same
     * gid. The bundle carries the gid of the goods that were sent, or 0 when it is null, and the
     * fromCard flag.
     */
    public int requestUpdateGood(final MallGoods goods, final boolean fromCard) {
        if (goods == null) {
            // No request is made for null goods, and 0 is returned instead of a value from the RPC
            // client.
            return 0;
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallGoodsRes res = (MallGoodsRes) data;
                    if (res != null) {
                        replaceGoodInCard(res.getGoods());
                    }
                }
                long gid = 0;
                if (goods.getGid() != null) {
                    gid = goods.getGid();
                }
                bundle.putLong("item_id", gid);
                bundle.putBoolean("from_card", fromCard);
            }
        };
        return mRPCClient.runPost("/mall/goods/update", null, goods, MallGoodsRes.class, listener);
    }

    /**
     * Posts the id strings to delete. On success, each id is parsed as a long and removed from the
     * cart, and each removal lowers the stored cart count by one.
     */
    public int requestDeleteGoods(final List<String> ids) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    if (ids != null) {
                        long gid = 0;
                        for (int i = 0; i < ids.size(); i++) {
                            try {
                                gid = Long.valueOf(ids.get(i));
                            } catch (Exception e) {}
                            removeGoodFromCard(gid);
                        }
                    }
                }
            }
        };
        return mRPCClient.runPost("/mall/goodss/delete", null, ids, CommonRes.class, listener);
    }

    /**
     * Loads the details of one item, with comments only when needComments is positive. On success
     * it syncs the server time, caches the detail, and builds and caches the item's image template
     * sets under itemId. The bundle always carries itemId.
     */
    public int refreshItemDetail(final long itemId, int needComments) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The id is sent as a string here, while requestUserLikeAdd and the comment requests pass
        // the long directly.
        params.put("numIId", String.valueOf(itemId));
        if (needComments > 0) {
            params.put("commentCount", needComments);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallItemDataRes res = (MallItemDataRes) data;
                    if (res.getServerTime() != null) {
                        // Updating the base and the elapsed reading together keeps
                        // getCountdownTime and getCurrentServerTime consistent with this reply.
                        serverTimeBase = res.getServerTime().getTime();
                    }
                    elapsedAtSync = SystemClock.elapsedRealtime();
                    if (res != null) {
                        cacheItemData(res.getItem());
                        // The template sets are derived from the freshly returned item rather than
                        // from itemDataCache. When none qualify, cacheImgPageSets keeps the old
                        // sets.
                        ArrayList<ImgPageSet> sets = buildPropTemplates(res.getItem());
                        cacheImgPageSets(itemId, sets);
                    }
                }
                bundle.putLong("item_id", itemId);
            }
        };
        return mRPCClient.runGet("/mall/item/detail/get", params, MallItemDataRes.class, listener, null);
    }

    /**
     * Loads one page of coupons for a status type, along with their sellers. Coupons and sellers
     * are merged independently, so a reply with coupons but no seller list leaves the cached
     * sellers as they were.
     */
    public int refreshCouponList(final int type, final long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("status", type);
        params.put("count", COUPON_REQUEST_COUNT);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallCouponItemListRes res = (MallCouponItemListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (res.getList() != null) {
                                if (couponItemsByStatus == null) {
                                    couponItemsByStatus = new HashMap<>();
                                }
                                // On refresh, each non-null list replaces the entry for the type.
                                // A null list keeps whatever was cached before.
                                if (couponItemsByStatus.containsKey(type)) {
                                    couponItemsByStatus.remove(type);
                                }
                                couponItemsByStatus.put(type, res.getList());
                            }
                            if (res.getSellerList() != null) {
                                if (couponSellersByStatus == null) {
                                    couponSellersByStatus = new HashMap<>();
                                }
                                if (couponSellersByStatus.containsKey(type)) {
                                    couponSellersByStatus.remove(type);
                                }
                                couponSellersByStatus.put(type, res.getSellerList());
                            }
                        } else {
                            if (res.getList() != null) {
                                if (couponItemsByStatus == null) {
                                    couponItemsByStatus = new HashMap<>();
                                }
                                // On load-more, the page is appended to the existing list for the
                                // type, which is created empty when absent.
                                ArrayList<MallCouponItem> couponItems = couponItemsByStatus.get(type);
                                if (couponItems == null) {
                                    couponItems = new ArrayList<>();
                                }
                                couponItems.addAll(res.getList());
                                couponItemsByStatus.remove(type);
                                couponItemsByStatus.put(type, couponItems);
                            }
                            if (res.getSellerList() != null) {
                                if (couponSellersByStatus == null) {
                                    couponSellersByStatus = new HashMap<>();
                                }
                                ArrayList<MallSeller> sellers = couponSellersByStatus.get(type);
                                if (sellers == null) {
                                    sellers = new ArrayList<>();
                                }
                                sellers.addAll(res.getSellerList());
                                couponSellersByStatus.remove(type);
                                couponSellersByStatus.put(type, sellers);
                            }
                        }
                    }
                }
                bundle.putInt("count", COUPON_REQUEST_COUNT);
                bundle.putInt("type", type);
            }
        };
        return mRPCClient.runGet("/mall/coupon/items/get", params, MallCouponItemListRes.class, listener, null);
    }

    /**
     * Posts the id as "mid". The listener does nothing, so no coupon cache is changed. A caller
     * that needs the new coupon listed must refresh the coupon list.
     */
    public int requestAddCoupon(final long mId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mid", mId);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
            }
        };
        return mRPCClient.runPost("/mall/coupon/item/add", params, null, MallCouponItemRes.class, listener);
    }

    /**
     * Loads one page of orders. status is sent only when zero or above, and the page size is a
     * literal 20 that also goes into the bundle along with status under "type". Every status
     * shares the same orders list.
     */
    public int refreshOrderList(final int status, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // ORDER_STATUS_ALL is -1, so it falls on the omitted side of this check.
        if (status >= 0) {
            params.put("status", status);
        }
        params.put("count", 20);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrderListRes res = (MallOrderListRes) data;
                    if (res != null) {
                        List<MallOrder> tempOrders = res.getList();
                        if (refresh) {
                            if (orders == null) {
                                orders = new ArrayList<>();
                            }
                            orders.clear();
                            if (tempOrders != null) {
                                orders.addAll(tempOrders);
                            }
                        } else {
                            if (tempOrders != null) {
                                if (orders == null) {
                                    orders = new ArrayList<>();
                                }
                                orders.addAll(tempOrders);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
                bundle.putInt("type", status);
            }
        };
        return mRPCClient.runGet("/mall/order/list/get", params, MallOrderListRes.class, listener, null);
    }

    /**
     * Fetches the details of the orders named in orderIds, which is URI-encoded into "oidStr". The
     * whole reply becomes the temporary order cache, and every returned order that is also in the
     * main list replaces that entry.
     */
    public int refreshOrderDetail(final String orderIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("oidStr", Utils.paramURIEncode(orderIds));
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrdersRes res = (MallOrdersRes) data;
                    // Assigned before the null check, so a successful but empty reply also clears
                    // the previous temporary orders.
                    tempOrdersRes = res;
                    if (res != null) {
                        ArrayList<MallOrder> orders = res.getList();
                        if (orders != null) {
                            for (int i = 0; i < orders.size(); i++) {
                                MallOrder order = orders.get(i);
                                if (order != null) {
                                    replaceCachedOrder(order);
                                }
                            }
                        }
                    }
                }
            }
        };
        return mRPCClient.runGet("/mall/orders/detail/get", params, MallOrdersRes.class, listener, null);
    }

    /**
     * Posts the id strings to delete. Each order returned by the server is then removed from the
     * main list by oid. The temporary cache is left as it is. The bundle carries the ids that were
     * sent.
     */
    public int requestDeleteOrder(final ArrayList<String> ids) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrderListRes res = (MallOrderListRes) data;
                    if (res != null) {
                        List<MallOrder> mallOrders = res.getList();
                        if (mallOrders != null) {
                            for (int i = 0; i < mallOrders.size(); i++) {
                                MallOrder order = mallOrders.get(i);
                                if (order != null) {
                                    removeCachedOrder(order);
                                }
                            }
                        }
                    }
                }
                bundle.putStringArrayList("ids", ids);
            }
        };
        return mRPCClient.runPost("/mall/orders/delete", null, ids, MallOrderListRes.class, listener);
    }

    /**
     * On success, each order returned by the server replaces its entry in both the main list and
     * the temporary cache, so a cancelled order shows its new state wherever it is displayed.
     */
    public int requestCancelOrder(final ArrayList<String> ids) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrderListRes res = (MallOrderListRes) data;
                    if (res != null) {
                        List<MallOrder> mallOrders = res.getList();
                        if (mallOrders != null) {
                            for (int i = 0; i < mallOrders.size(); i++) {
                                MallOrder order = mallOrders.get(i);
                                if (order != null) {
                                    replaceCachedOrder(order);
                                    replaceTempOrder(order);
                                }
                            }
                        }
                    }
                }
                bundle.putStringArrayList("ids", ids);
            }
        };
        return mRPCClient.runPost("/mall/orders/cancel", null, ids, MallOrderListRes.class, listener);
    }

    /**
     * The reply replaces the temporary cache, and its orders then also overwrite their entries in
     * the main list. The replaceTempOrder calls run against the list that was just stored, so each
     * order swaps in for itself.
     */
    public int requestUpdateOrders(final MallOrdersData ordersData) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrdersRes res = (MallOrdersRes) data;
                    tempOrdersRes = res;
                    if (res != null) {
                        List<MallOrder> mallOrders = res.getList();
                        if (mallOrders != null) {
                            for (int i = 0; i < mallOrders.size(); i++) {
                                MallOrder order = mallOrders.get(i);
                                if (order != null) {
                                    replaceCachedOrder(order);
                                    replaceTempOrder(order);
                                }
                            }
                        }
                    }
                }
            }
        };
        return mRPCClient.runPost("/mall/orders/update", null, ordersData, MallOrdersRes.class, listener);
    }


    /**
     * Replaces the whole address set. onResponse rewrites the address table, and afterResponse
     * refills the in-memory list in place.
     */
    public int refreshAddresses() {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                // The table is cleared before the insert, so addresses removed on the server
                // disappear locally as well.
                if (rc == 0) {
                    MallAddressListRes res = (MallAddressListRes) data;
                    if (res != null) {
                        MallAddressDao.Instance().deleteAll();
                        MallAddressDao.Instance().insertAddresses(res.getList());
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallAddressListRes res = (MallAddressListRes) data;
                    if (res != null) {
                        if (addresses == null) {
                            addresses = new ArrayList<>();
                        }
                        addresses.clear();
                        if (res.getList() != null) {
                            addresses.addAll(res.getList());
                        }
                    }
                }
            }
        };
        return mRPCClient.runGet("/mall/receiver/address/list/get", null, MallAddressListRes.class, listener, null);
    }

    /**
     * Posts the edited address. onResponse first marks the stored row for addrId as not default
     * and then writes the server's copy. afterResponse replaces the matching in-memory entry and,
     * when the returned address is default, clears the default flag on every other entry.
     */
    public int requestUpdateAddress(final long addrId, final MallAddress mAddress) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                if (rc == 0) {
                    MallAddressRes res = (MallAddressRes) data;
                    if (res != null) {
                        // Clearing the default flag before writing the server copy means the row
                        // ends up with whatever default state the server returned.
                        MallAddress temp = MallAddressDao.Instance().queryAddress(addrId);
                        if (temp != null) {
                            temp.setIsDefault(false);
                            MallAddressDao.Instance().updateAddress(temp);
                        }
                        if (res.getAddress() != null) {
                            MallAddressDao.Instance().updateAddress(res.getAddress());
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallAddressRes res = (MallAddressRes) data;
                    if (res != null) {
                        // These locals shadow the method parameters. The in-memory list is
                        // therefore matched against the id the server returned, not the one passed
                        // in.
                        MallAddress mAddress = res.getAddress();
                        long addrId = 0;
                        boolean isDefault = false;
                        if (mAddress != null) {
                            if (mAddress.getId() != null) {
                                addrId = mAddress.getId();
                            }
                            if (mAddress.getIsDefault() != null) {
                                isDefault = mAddress.getIsDefault();
                            }
                        }
                        if (addresses != null) {
                            for (int i = 0; i < addresses.size(); i++) {
                                MallAddress temp = addresses.get(i);
                                if (temp != null && temp.getId() != null) {
                                    // For example, with ids [1,2,3] and a reply of id 3 marked
                                    // default, entries 1 and 2 lose their default flag and entry 3
                                    // is replaced. With a reply of id 1 that is not default, entry
                                    // 1 is replaced and the loop stops at once.
                                    if (temp.getId() == addrId) {
                                        addresses.set(i, mAddress);
                                        if (!isDefault) {
                                            break;
                                        }
                                    } else {
                                        if (isDefault) { //新地址设为默认时，其余地址取消默认
                                            temp.setIsDefault(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        return mRPCClient.runPost("/mall/address/update", null, mAddress, MallAddressRes.class, listener);
    }

    /**
     * Asks the server to remove an address by id. On success, onResponse deletes the row and
     * afterResponse removes the first in-memory entry with that id.
     */
    public int requestDeleteAddress(final long addrId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", addrId);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                if (rc == 0) {
                    MallAddressDao.Instance().deleteAddress(addrId);
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    if (addresses != null) {
                        for (int i = 0; i < addresses.size(); i++) {
                            MallAddress mAddress = addresses.get(i);
                            if (mAddress != null && mAddress.getId() != null) {
                                if (mAddress.getId() == addrId) {
                                    addresses.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        };
        return mRPCClient.runPost("/mall/address/remove", params, null, MallAddressRes.class, listener);
    }

    /**
     * Posts a new address. On success the server's copy, which carries its id, is inserted into
     * the table and placed at the front of the in-memory list.
     */
    public int requestAddAddress(final MallAddress mallAddress) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                if (rc == 0) {
                    MallAddressRes res = (MallAddressRes) data;
                    if (res != null) {
                        MallAddressDao.Instance().insertAddress(res.getAddress());
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallAddressRes res = (MallAddressRes) data;
                    if (res != null) {
                        if (res.getAddress() != null) {
                            if (addresses == null) {
                                addresses = new ArrayList<>();
                            }
                            addresses.add(0, res.getAddress());
                        }
                    }
                }
            }
        };
        return mRPCClient.runPost("/mall/address/add", null, mallAddress, MallAddressRes.class, listener);
    }

    /**
     * The area list is not cached. On success the list is serialized to JSON and written to a text
     * file, and any error while writing is ignored.
     */
    public int refreshAreas() {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    AreaItemListRes res = (AreaItemListRes) data;
                    if (res != null) {
                        try {
                            Type type = new TypeToken<ArrayList<AreaItem>>(){}.getType();
                            String jsonBody = GsonUtil.createGson().toJson(res.getList(), type);
                            StringBuffer sb = new StringBuffer(jsonBody);
                            File dir = new File("/sdcard/crash/");
                            if(!dir.exists()){
                                dir.mkdirs();
                            }
                            FileOutputStream fout = new FileOutputStream("/sdcard/crash/"+"mall_area.txt");
                            fout.write(sb.toString().getBytes());
                            fout.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        };
        return mRPCClient.runGet("/mall/opt/area/list", null, AreaItemListRes.class, listener, null);
    }

    /**
     * Adds goods to the cart. On success it sets the config flag that refreshGoodsInCard clears,
     * places the returned goods at the front of the cart list and takes the cart count from the
     * reply when present. The bundle carries needBack.
     */
    public int requestAddGoodToCard(final MallGoods goods, final boolean needBack) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    BTEngine.singleton().getConfig().setHasNewInGoodCard(true);
                    MallGoodsRes res = (MallGoodsRes) data;
                    if (res != null) {
                        if (goodsInCard == null) {
                            goodsInCard = new ArrayList<>();
                        }
                        if (res.getGoods() != null) {
                            goodsInCard.add(0, res.getGoods());
                        }
                        // The count the server reports overrides the local count instead of adding
                        // one, so the stored value follows the server.
                        Integer count = res.getCartCount();
                        if (count != null) {
                            setCartCount(count);
                        }
                    }
                }
                bundle.putBoolean("need_back", needBack);
            }
        };
        return mRPCClient.runPost("/mall/goods/add", null, goods, MallGoodsRes.class, listener);
    }

    /**
     * Loads the orders that used a coupon, sent as "cpid". The reply becomes the temporary cache,
     * and any of its orders already in the main list replace their entries there.
     */
    public int refreshCoupnUsedOrders(long couponId) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("cpid", couponId); //优惠券id
            CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
                @Override
                public void onResponse(int requestId, int rc, Object data) {
                }

                @Override
                public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                    if (rc == 0) {
                        MallOrdersRes res = (MallOrdersRes) data;
                        tempOrdersRes = res;
                        if (res != null) {
                            ArrayList<MallOrder> mallOrders = res.getList();
                            if (mallOrders != null) {
                                for (int i = 0; i < mallOrders.size(); i++) {
                                    MallOrder order = mallOrders.get(i);
                                    if (order != null) {
                                        replaceCachedOrder(order);
                                    }
                                }
                            }
                        }
                    }
                }
            };
        return  mRPCClient.runGet("/mall/coupon/used/orders/get/v3.1", params, MallOrdersRes.class, listener, null);
    }

    /**
     * The created orders are kept only in the temporary cache, because they are not part of any
     * loaded page of the main list.
     */
    public int requestAddOrder(final MallOrderList orderList) {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrdersRes res = (MallOrdersRes) data;
                    tempOrdersRes = res;
                }
            }
        };
        return mRPCClient.runPost("/mall/orders/add", null, orderList, MallOrdersRes.class, listener);
    }

    /**
     * Confirms one order. On success the returned orders replace their entries in the main list.
     * The reply also becomes the temporary cache. The bundle carries oid and updateDetail.
     */
    public int requestConfirmOrder(long oid, final boolean updateDetail) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("oid", oid); //订单id
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallOrdersRes res = (MallOrdersRes) data;
                    tempOrdersRes = res;
                    if (res != null) {
                        ArrayList<MallOrder> mallOrders = res.getList();
                        if (mallOrders != null) {
                            for (int i = 0; i < mallOrders.size(); i++) {
                                MallOrder order = mallOrders.get(i);
                                if (order != null) {
                                    replaceCachedOrder(order);
                                    replaceTempOrder(order);
                                }
                            }
                        }
                    }
                }
                // Written even when rc is not 0, so the receiver can always tell which order the
                // callback concerns.
                bundle.putLong("item_id", oid);
                bundle.putBoolean("isdetail", updateDetail);
            }
        };
        return mRPCClient.runPost("/mall/order/confirm", params, null, MallOrdersRes.class, listener);
    }

    /**
     * Plain fetch. The listener stores nothing, so the reply reaches callers only through the RPC
     * client's own delivery of the response.
     */
    public int requestTradeInfo(final long tid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tid", tid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
            }
        };
        return mRPCClient.runGet("/mall/trade/info/get", params, MallTradeRes.class, listener, null);
    }

    /**
     * Plain fetch with type fixed at 0. Nothing is cached.
     */
    public int requestLogisticsInfo(final long oid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", 0);
        params.put("oid", oid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {

            }
        };
        return mRPCClient.runGet("/mall/logistics/get", params, MallLogisticsRes.class, listener, null);
    }

    /**
     * Loads the home page data for the key did. did is not sent as a parameter and is used only as
     * the key for the tables and caches. A refresh replaces the items, recommendations and top
     * items, and did 0 also replaces the directory list. A load-more appends recommendations only.
     */
    public int refreshHomeItems(final long did, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", RECOMM_REQUEST_COUNT);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null && refresh) { //只有刷新才进这里
                        // Only did 0 rewrites the directory table, so refreshing a sub-directory
                        // keeps the stored directory list.
                        if (did == 0) {
                            MallDirectoryDao.Instance().deleteAll();
                            MallDirectoryDao.Instance().insertDirectories(res.getDirectorys());
                        }
                        MallHomeItemDao.Instance().deleteByDid(did);
                        MallHomeItemDao.Instance().insertHomeItems(did, res.getItems());
                        MallRecommItemDao.Instance().deleteByDid(did);
                        MallRecommItemDao.Instance().insertRecommItems(did, res.getRecommends());
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (res.getServerTime() != null) {
                            // The server-time sync happens on every successful reply, refresh or
                            // not, before the cache updates.
                            serverTimeBase = res.getServerTime().getTime();
                        }
                        elapsedAtSync = SystemClock.elapsedRealtime();

                        if (refresh) {
                            if (did == 0) {
                                if (directories == null) {
                                    directories = new ArrayList<>();
                                }
                                directories.clear();
                                if (res.getDirectorys() != null) {
                                    directories.addAll(res.getDirectorys());
                                }
                            }
                            if (homeItemsByDid == null) {
                                homeItemsByDid = new HashMap<>();
                            }
                            homeItemsByDid.remove(did);
                            homeItemsByDid.put(did, res.getItems());
                            if (recommItemsByDid == null) {
                                recommItemsByDid = new HashMap<>();
                            }
                            recommItemsByDid.remove(did);
                            recommItemsByDid.put(did, res.getRecommends());
                            if (recommTopItemsByDid == null) {
                                recommTopItemsByDid = new HashMap<>();
                            }
                            recommTopItemsByDid.remove(did);
                            recommTopItemsByDid.put(did, res.getTops());
                        } else { // 加载更多，只有recommend
                            // A load-more carries only further recommendations, so the home items
                            // and top items stay as they are.
                            if (res.getRecommends() != null) {
                                if (recommItemsByDid == null) {
                                    recommItemsByDid = new HashMap<>();
                                }
                                List<MallItemRecommend> items = recommItemsByDid.get(did);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getRecommends());
                                recommItemsByDid.remove(did);
                                recommItemsByDid.put(did, items);
                            }
                        }
                    }
                }
                bundle.putInt("count", RECOMM_REQUEST_COUNT);
            }
        };
        return mRPCClient.runGet("/mall/home/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /**
     * Loads a page of user recommendations into the key-0 recommendation list. It always appends,
     * so the caller must clear key 0 first, through clearCache or clearCacheByDid, to start over.
     * Key 0 is the same entry that refreshHomeItems with did 0 fills.
     */
    public int refreshUserRecommItems(long start) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 20);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                long did = 0; // 用户的did,定为0
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (res.getRecommends() != null) {
                            if (recommItemsByDid == null) {
                                recommItemsByDid = new HashMap<>();
                            }
                            List<MallItemRecommend> items = recommItemsByDid.get(did);
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            // The page is appended even when start is 0, because this method has
                            // no refresh mode.
                            items.addAll(res.getRecommends());
                            recommItemsByDid.remove(did);
                            recommItemsByDid.put(did, items);
                        }
                    }
                }
                bundle.putInt("count", 20);
                bundle.putLong("item_id", did);
            }
        };
        return mRPCClient.runGet("/mall/user/recommend/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /**
     * Same flow as refreshHomeItems, but did is sent when it is 0 or above and a different
     * endpoint is used. The bundle also carries did under "item_id".
     */
    public int refreshDirectoryItems(final long did, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 20);
        if (start > 0) {
            params.put("start", start);
        }
        if (did >= 0) {
            params.put("did", did);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null && refresh) { //只有刷新才进这里
                        if (did == 0) {
                            MallDirectoryDao.Instance().deleteAll();
                            MallDirectoryDao.Instance().insertDirectories(res.getDirectorys());
                        }
                        MallHomeItemDao.Instance().deleteByDid(did);
                        MallHomeItemDao.Instance().insertHomeItems(did, res.getItems());
                        MallRecommItemDao.Instance().deleteByDid(did);
                        MallRecommItemDao.Instance().insertRecommItems(did, res.getRecommends());
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (res.getServerTime() != null) {
                            serverTimeBase = res.getServerTime().getTime();
                        }
                        elapsedAtSync = SystemClock.elapsedRealtime();

                        if (refresh) {
                            if (did == 0) {
                                if (directories == null) {
                                    directories = new ArrayList<>();
                                }
                                directories.clear();
                                if (res.getDirectorys() != null) {
                                    directories.addAll(res.getDirectorys());
                                }
                            }
                            if (homeItemsByDid == null) {
                                homeItemsByDid = new HashMap<>();
                            }
                            homeItemsByDid.remove(did);
                            homeItemsByDid.put(did, res.getItems());
                            if (recommItemsByDid == null) {
                                recommItemsByDid = new HashMap<>();
                            }
                            recommItemsByDid.remove(did);
                            recommItemsByDid.put(did, res.getRecommends());
                            if (recommTopItemsByDid == null) {
                                recommTopItemsByDid = new HashMap<>();
                            }
                            recommTopItemsByDid.remove(did);
                            recommTopItemsByDid.put(did, res.getTops());
                        } else { // 加载更多，只有recommend
                            if (res.getRecommends() != null) {
                                if (recommItemsByDid == null) {
                                    recommItemsByDid = new HashMap<>();
                                }
                                List<MallItemRecommend> items = recommItemsByDid.get(did);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getRecommends());
                                recommItemsByDid.remove(did);
                                recommItemsByDid.put(did, items);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
                bundle.putLong("item_id", did);
            }
        };
        return mRPCClient.runGet("/mall/directory/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /**
     * Loads one page of famous brands. A refresh clears and refills the list in place, and a
     * load-more appends.
     */
    public int refreshBrandList(long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", BRAND_REQUEST_COUNT);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {

            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallFamousBrandListRes res = (MallFamousBrandListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (brandList == null) {
                                brandList = new ArrayList<>();
                            }
                            brandList.clear();
                            if (res.getList() != null) {
                                brandList.addAll(res.getList());
                            }
                        } else {
                            if (res.getList() != null) {
                                if (brandList == null) {
                                    brandList = new ArrayList<>();
                                }
                                brandList.addAll(res.getList());
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runGet("/mall/brand/list/get", params, MallFamousBrandListRes.class, listener, null);
    }

    /**
     * Loads liked items into the DIRECTORY_USER_LIKE entry. needTime is sent as "onlyValid". A
     * refresh stores the returned list as is, possibly null, and a load-more appends.
     */
    public int refreshUserLikeList(boolean needTime, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 20);
        params.put("onlyValid", needTime);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (recommItemsByDid == null) {
                                recommItemsByDid = new HashMap<>();
                            }
                            recommItemsByDid.remove(DIRECTORY_USER_LIKE);
                            recommItemsByDid.put(DIRECTORY_USER_LIKE, res.getRecommends());
                        } else { // 加载更多，只有recommend
                            if (res.getRecommends() != null) {
                                if (recommItemsByDid == null) {
                                    recommItemsByDid = new HashMap<>();
                                }
                                List<MallItemRecommend> items = recommItemsByDid.get(DIRECTORY_USER_LIKE);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getRecommends());
                                recommItemsByDid.remove(DIRECTORY_USER_LIKE);
                                recommItemsByDid.put(DIRECTORY_USER_LIKE, items);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runGet("/mall/user/like/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /**
     * Likes an item. Each recommendation returned by the server is prepended to the liked list
     * unless an entry with the same numIId is already there.
     */
    public int requestUserLikeAdd(final long itemId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numIId", itemId);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallItemRecommendListRes res = (MallItemRecommendListRes) data;
                    if (res != null) {
                        ArrayList<MallItemRecommend> items = res.getList();
                        if (items != null && !items.isEmpty()) {
                            for (int i = 0; i < items.size(); i++) {
                                // For example, a list [A,B] and a reply [C,A] give [C,A,B]: C is
                                // prepended and A is skipped as already present.
                                addRecommItem(DIRECTORY_USER_LIKE, items.get(i), true);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runPost("/mall/user/like/item/add", params, null, MallItemRecommendListRes.class, listener);
    }

    /**
     * Unlikes an item. On success, the first liked entry with the same numIId is removed from
     * memory.
     */
    public int requestUserLikeDelete(final long itemId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numIId", itemId);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    removeRecommItem(DIRECTORY_USER_LIKE, itemId);
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runPost("/mall/user/like/item/delete", params, null, CommonRes.class, listener);
    }

    /**
     * Loads one page of an area, sent as "setid". A refresh replaces both its items and its
     * recommendations, and a load-more appends recommendations only.
     */
    public int refreshAreaItems(final long setId, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 20);
        params.put("setid", setId);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (areaHomeItemsByDid == null) {
                                areaHomeItemsByDid = new HashMap<>();
                            }
                            areaHomeItemsByDid.remove(setId);
                            areaHomeItemsByDid.put(setId, res.getItems());

                            if (areaRecommItemsByDid == null) {
                                areaRecommItemsByDid = new HashMap<>();
                            }
                            areaRecommItemsByDid.remove(setId);
                            areaRecommItemsByDid.put(setId, res.getRecommends());
                        } else {
                            if (res.getRecommends() != null) {
                                if (areaRecommItemsByDid == null) {
                                    areaRecommItemsByDid = new HashMap<>();
                                }
                                List<MallItemRecommend> items = areaRecommItemsByDid.get(setId);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getRecommends());
                                areaRecommItemsByDid.remove(setId);
                                areaRecommItemsByDid.put(setId, items);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runGet("/mall/set/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /**
     * Brand counterpart of refreshAreaItems. It is keyed by the int brand id, which is sent as
     * "brandid".
     */
    public int refreshBrandItems(final int bid, long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("count", 20);
        params.put("brandid", bid);
        if (start > 0) {
            params.put("start", start);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                if (rc == 0) {
                    MallHomeItemsListRes res = (MallHomeItemsListRes) data;
                    if (res != null) {
                        if (refresh) {
                            if (brandHomeItemsById == null) {
                                brandHomeItemsById = new HashMap<>();
                            }
                            brandHomeItemsById.remove(bid);
                            brandHomeItemsById.put(bid, res.getItems());
                            if (brandRecommItemsById == null) {
                                brandRecommItemsById = new HashMap<>();
                            }
                            brandRecommItemsById.remove(bid);
                            brandRecommItemsById.put(bid, res.getRecommends());
                        } else {
                            if (res.getRecommends() != null) {
                                if (brandRecommItemsById == null) {
                                    brandRecommItemsById = new HashMap<>();
                                }
                                List<MallItemRecommend> items = brandRecommItemsById.get(bid);
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                items.addAll(res.getRecommends());
                                brandRecommItemsById.remove(bid);
                                brandRecommItemsById.put(bid, items);
                            }
                        }
                    }
                }
                bundle.putInt("count", 20);
            }
        };
        return mRPCClient.runGet("/mall/brand/items/get", params, MallHomeItemsListRes.class, listener, null);
    }

    /*************************************************/
    /**
     * 退货
     *********************************************/

    public int requestOrderRejectAdd(final MallReject reject) {
        // Submits a return request. Instead of swapping whole orders, it copies only status and
        // statusText from the reply's order onto the matching entry in the main list and in the
        // temporary cache. Other cached fields are kept.
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                long oid = 0;
                if (rc == 0) {
                    MallRejectRes res = (MallRejectRes) data;
                    if (res != null) {
                        MallReject reject = res.getReject();
                        if (reject != null) {
                            MallOrder order = reject.getOrder();
                            if (order != null) {
                                if (order != null) {
                                    oid = order.getOid();
                                }
                                if (orders != null) {
                                    for (int i = 0; i < orders.size(); i++) {
                                        MallOrder tempOrder = orders.get(i);
                                        if (tempOrder != null && tempOrder.getOid() != null) {
                                            if (tempOrder.getOid() == oid) {
                                                tempOrder.setStatus(order.getStatus());
                                                tempOrder.setStatusText(order.getStatusText());
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (tempOrdersRes != null) {
                                    List<MallOrder> tempOrders = tempOrdersRes.getList();
                                    if (tempOrders != null) {
                                        for (int i = 0; i < tempOrders.size(); i++) {
                                            MallOrder tempOrder = tempOrders.get(i);
                                            if (tempOrder != null && tempOrder.getOid() != null) {
                                                if (tempOrder.getOid() == oid) {
                                                    tempOrder.setStatus(order.getStatus());
                                                    tempOrder.setStatusText(order.getStatusText());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // oid stays 0 when the request failed or the reply held no order.
                bundle.putLong("item_id", oid);
            }
        };
        return mRPCClient.runPost("/mall/order/reject/add", null, reject, MallRejectRes.class, listener);
    }

    //商品评论
    public int requestDetailCommentList(final long itmeId, final int start, final boolean refresh) {
        // Fetches one page of comments for an item. Nothing is cached, and the bundle carries the
        // page size and the refresh flag. This overload takes an int start.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numIId", itmeId);
        params.put("count", COMMENT_REQUEST_COUNT);
        params.put("start",  start);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                bundle.putInt("count", COMMENT_REQUEST_COUNT);
                bundle.putBoolean("refresh", refresh);
            }
        };
        return mRPCClient.runGet("/mall/item/detail/comments/get", params, MallCommentListRes.class, listener, null);
    }

    /**
     * oid is sent only when positive. The listener stores nothing.
     */
    public int requestOrderRejectGoods(final long orderId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (orderId > 0) {
            params.put("oid", orderId);
        }
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
            }
        };
        return mRPCClient.runGet("/mall/order/reject/get", params, MallRejectRes.class, listener, null);
    }

    /**
     * Uploads an ID photo. The method creates a temp file, prepares the image into it on one
     * thread and uploads it on another. The id from generateRequestID is returned at once, and
     * every later listener callback carries the same id so the caller can match it. Status codes
     * reach the listener through onFileUpload.
     */
    public int uploadIDCard(final String local, final UserMgr.FileUploadListener listener) {
        String suffix = Utils.getFileType(local);
        File t = null;
        try {
            t = File.createTempFile("idcard", suffix);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When no temp file can be created, the listener gets 100 with request id 0, and 0 is
        // returned without starting any thread.
        if (t == null) {
            if (listener != null) {
                listener.onFileUpload(100, 0, null);
            }
            return 0;
        }
        final String temp = t.getAbsolutePath();
        final int requestId = mRPCClient.generateRequestID();
        Thread uploadThread = new Thread(new Runnable() {
            public void run() {
                File tempFile = new File(temp);
                // The empty file made by createTempFile is deleted before copyPhoto writes to the
                // same path.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                boolean ret = false;
                try {
                    ret = Utils.copyPhoto(local, temp, 800, 800, 85);
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                }
                // When the copy fails, the listener gets 106 and the temp file is removed, so no
                // upload starts.
                if (!ret) {
                    if (listener != null) {
                        listener.onFileUpload(106, requestId, null);
                    }
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    return;
                }
                LocalFileData localFileData = new LocalFileData();
                String ext = Utils.getFileType(local);
                localFileData.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(ext));
                localFileData.setFilePath(temp);
                localFileData.setFarm("file");

                FileUploaderPost.FileUploadRunnable r = new FileUploaderPost.FileUploadRunnable(localFileData, new FileUploaderPost.FileUploadListener() {
                    @Override
                    public void onFileUploadDone(LocalFileData localFileData, FileDataRes res) {
                        // 107 is reported when the uploader gives no response at all. Otherwise
                        // the server's rc is passed through.
                        int rc = 107;
                        FileData fileData = null;
                        if (res != null) {
                            rc = res.getRc();
                            // 6001 additionally logs an analytics event before the normal
                            // callback.
                            if (rc == 6001) {
                                Map<String, String> args = new HashMap<String, String>();
                                args.put("From", "upload user head");
                                Flurry.logEvent("Error File Upload Fail", args);
                            }
                            fileData = res.getFileData();
                            // On success the prepared file is moved to the path given by the
                            // second entry returned by getLargeImageUrl and registered with
                            // FileCacheMgr, so the image can be shown from local storage.
                            if (rc == 0 && fileData != null) {
                                String[] ret = ImageUrlUtil.getLargeImageUrl(fileData);
                                if (ret != null) {
                                    File src = new File(localFileData.getFilePath());
                                    File dir = new File(ret[1]);
                                    src.renameTo(dir);
                                    FileCacheMgr.Instance().addFile(ret[1]);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onFileUpload(rc, requestId, fileData);
                        }
                        // After a successful move the temp path no longer exists. This delete
                        // therefore only removes the file when the upload failed or no move
                        // happened.
                        File tempFile = new File(temp);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }

                    @Override
                    public void onFileUploadDone(LocalFileData localFileData, int state) {
                    }

                    @Override
                    public void onProgress(LocalFileData localFileData, long loaded, long total, float readRatio, long speed) {
                    }

                    @Override
                    public void onActProgress(LocalFileData localFileData, long loaded, long total, float progress, long speed) {
                    }

                }, 0, 0, -1);
                // The upload runs on its own thread, while the preparing thread ends here.
                Thread t = new Thread(r);
                t.start();
            }
        });
        uploadThread.start();
        return requestId;
    }


    /**
     * Long-start overload of requestDetailCommentList, with the same endpoint, parameters and
     * bundle contents.
     */
    public int requestDetailCommentList(final long numIId, final long start, final boolean refresh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numIId", numIId);
        params.put("count", COMMENT_REQUEST_COUNT);
        params.put("start",  start);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                bundle.putInt("count", COMMENT_REQUEST_COUNT);
                bundle.putBoolean("refresh", refresh);
            }
        };
        return mRPCClient.runGet("/mall/item/detail/comments/get", params, MallCommentListRes.class, listener, null);
    }

    /**
     * Fetches the number of goods in the cart and stores it in the config when present. The bundle
     * always carries the request id.
     */
    public int requestGoodsCount() {
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
                bundle.putInt("requestId", requestId);
                if (rc == 0) {
                    MallGoodsCountRes res = (MallGoodsCountRes) data;
                    if (res != null) {
                        Integer count = res.getCount();
                        if (count != null) {
                            setCartCount(count);
                        }
                    }
                }
            }
        };
        return mRPCClient.runGet("/mall/goods/count", null, MallGoodsCountRes.class, listener, null);
    }

    /**
     * Fetches the comment for one cart goods id. Nothing is cached.
     */
    public int refrashGoodsComments(final long gid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("gid", gid);
        CloudCommand.OnResponseListener listener = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int rc, Object data) {
            }

            @Override
            public void afterResponse(int requestId, int rc, Object data, Bundle bundle) {
            }
        };
        return mRPCClient.runGet("/mall/goods/comment/get", params, MallCommentRes.class, listener, null);
    }


}
