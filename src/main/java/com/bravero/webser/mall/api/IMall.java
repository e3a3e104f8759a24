/*
 * Collects the mall request paths and small integer codes as static constants, so callers share
 * one spelling of each. The String and int fields are compile-time constants that the compiler
 * copies into every class reading them, so a changed value reaches a caller only after it is
 * recompiled; the Long seller id is not such a constant. Paths are split between plain /mall/...
 * ones and operation ones mostly under /mall/opt/. The int codes are plain ints grouped by
 * comment, so values repeat across groups and the compiler cannot stop one group's code being
 * passed where another's is expected.
 */
package com.bravero.webser.mall.api;

/**
 * Holds only static members, so code reads them as IMall.NAME and needs no instance. The seller id
 * below is a boxed Long: compared with a long it is unboxed, but == between two Long objects
 * compares references, so a value comparison goes through equals.
 */
public class IMall {

    //系统自营销售Id
    public final static Long MALL_VIRTUAL_SELLER_ID = 0L;

    //获取物流信息
    public final static String APIPATH_MALL_LOGISTICS_GET = "/mall/logistics/get";
    //商品下单时获取商品信息
    public final static String APIPATH_MALL_ORDERS_PREPARE = "/mall/orders/prepare";
    //创建订单
    public final static String APIPATH_MALL_ORDERS_ADD = "/mall/orders/add";
    //删除订单
    public final static String APIPATH_MALL_ORDERS_DELETE = "/mall/orders/delete";
    //取消订单
    public final static String APIPATH_MALL_ORDERS_CANCEL = "/mall/orders/cancel";
    //获取订单详情
    public final static String APIPATH_MALL_ORDERS_DETAIL_GET = "/mall/orders/detail/get";
    //获取订单列表
    public final static String APIPATH_MALL_ORDER_LIST_GET = "/mall/order/list/get";
    //确认收货
    public final static String APIPATH_MALL_ORDER_CONFIRM = "/mall/order/confirm";
    //创建退款单/退货单
    public final static String APIPATH_MALL_ORDER_REJECT_ADD = "/mall/order/reject/add";
    //获取该订单的退货/退款单
    public final static String APIPATH_MALL_ORDER_REJECT_GET = "/mall/order/reject/get";
    //查询用户收货地址列表
    public final static String APIPATH_MALL_RECEIVER_ADDRESS_LIST_GET = "/mall/receiver/address/list/get";
    //添加收货地址
    public final static String APIPATH_MALL_ADDRESS_ADD = "/mall/address/add";
    //修改收货地址
    public final static String APIPATH_MALL_ADDRESS_UPDATE = "/mall/address/update";
    //删除收货地址
    public final static String APIPATH_MALL_ADDRESS_REMOVE = "/mall/address/remove";
    //增加添加身份证
    public final static String APIPATH_MALL_IDCARD_ADD = "/mall/idcard/add";
    //编辑身份证
    public final static String APIPATH_MALL_IDCARD_UPDATE = "/mall/idcard/update";
    //获取身份证信息
    public final static String APIPATH_MALL_IDCARD_GET = "/mall/idcard/get";
    //==========移动端商品导航控制器[start]==========//
    //析取商品导航目录列表
    public final static String APIPATH_MALL_DIRECTORY_ITEMS_GET = "/mall/directory/items/get";
    //==========移动端商品导航控制器[end]==========//

    //获取品牌商品列表
    public final static String APIPATH_MALL_BRAND_ITEMS_GET = "/mall/brand/items/get";
    //获取品牌列表
    public final static String APIPATH_MALL_BRAND_LIST_GET = "/mall/brand/list/get";

    //==========移动端商品列表控制器[start]==========//
    //根据商品分类获取商品信息
    public final static String APIPATH_MALL_HOME_ITEMS_GET = "/mall/home/items/get";
    //析取配货主页信息
    public final static String APIPATH_MALL_RECOMMEND_ITEMS_GET = "/mall/recommend/items/get";
    //析取商品信息(客户端使用）
    public final static String APIPATH_MALL_ITEM_DETAIL_GET = "/mall/item/detail/get";
    //获取商品详细条目下用户记录
    public final static String APIPATH_MALL_ITEM_BUYER_RECORD_GET = "/mall/item/buyer/record/get";
    //获取用户喜欢列表信息
    public final static String APIPATH_MALL_USER_LIKE_ITEMS_GET = "/mall/user/like/items/get";
    //设置用户喜欢商品项目
    public final static String APIPATH_MALL_USER_LIKE_ITEM_ADD = "/mall/user/like/item/add";
    //删除用户喜欢商品项目
    public final static String APIPATH_MALL_USER_LIKE_ITEM_DELETE = "/mall/user/like/item/delete";
    //用户推荐商品列表信息
    public final static String APIPATH_MALL_USER_RECOMMEND_ITEMS_GET = "/mall/user/recommend/items/get";
    //析取商品详情评论列表
    public final static String APIPATH_MALL_ITEM_DETAIL_COMMENTS_GET = "/mall/item/detail/comments/get";
    //==========移动端商品列表控制器[end]==========//
    //通知
    public final static String APIPATH_MALL_NOTIFICATION_GET = "/mall/notification/get";

    //创建商品评论
    public final static String APIPATH_MALL_COMMENT_ADD = "/mall/comment/add";

    //析取可用优惠券列表
    public final static String APIPATH_MALL_COUPON_ITEMS_GET = "/mall/coupon/items/get";
    //领取优惠券
    public final static String APIPATH_MALL_COUPON_ITEM_ADD = "/mall/coupon/item/add";
    //查询创建订单时可用的优惠券
    public final static String APIPATH_MALL_COUPON_USED_ORDERS_GET = "/mall/coupon/used/orders/get";
    //查询创建订单时可用的优惠券 v3.1
    public final static String APIPATH_MALL_COUPON_USED_ORDERS_GET_V3_1 = "/mall/coupon/used/orders/get/v3.1";

    //申请礼品单
    public final static String APIPATH_MALL_ORDERS_UPDATE = "/mall/orders/update";
    //=========================前app 接口 end===============
    public final static String APIPATH_MALL_GOODS_ADD = "/mall/goods/add";
    /**
     * Written static final here, at the banner add path and at the area list path; Java treats
     * either modifier order the same.
     */
    public static final String APIPATH_MALL_GOODS_UPDATE = "/mall/goods/update";
    public final static String APIPATH_MALL_GOODSS_DELETE = "/mall/goodss/delete";
    /**
     * These goods paths sit directly under /mall/goods/ with no opt segment, unlike the operation
     * paths after the web start marker.
     */
    public final static String APIPATH_MALL_GOODS_COMMENT_GET = "/mall/goods/comment/get";
    public final static String APIPATH_MALL_GOODS_COUNT = "/mall/goods/count";
    public final static String APIPATH_MALL_GOODS_LIST_GET = "/mall/goods/list/get";
    //=======================web 接口 start==========
    public final static String APIPATH_MALL_OPT_PROP_SAVE = "/mall/opt/prop/save";
    public final static String APIPATH_MALL_OPT_PROPS_GET = "/mall/opt/props/get";
    public final static String APIPATH_MALL_OPT_ITEM_PROPS_GET = "/mall/opt/item/props/get";
    public final static String APIPATH_MALL_OPT_ITEM_PROPS_SELECT = "/mall/opt/item/props/select";
    public final static String APIPATH_MALL_OPT_TEMPLATE_UPDATE = "/mall/opt/template/update";
    public final static String APIPATH_MALL_OPT_TEMPLATE_ADD = "/mall/opt/template/add";
    public final static String APIPATH_MALL_OPT_TAGS_ADD = "/mall/opt/tags/add";
    public final static String APIPATH_MALL_OPT_TAGS_GET = "/mall/opt/tags/get";
    /**
     * The path writes itemid as one segment and then repeats id before get, so it cannot be
     * rebuilt from the constant name by turning underscores into slashes.
     */
    public final static String APIPATH_MALL_OPT_ITEMDETAIL_ID_GET = "/mall/opt/itemid/detail/id/get";
    public final static String APIPATH_MALL_OPT_ITEM_DETAIL_ADD ="/mall/opt/item/detail/add";
    public final static String APIPATH_MALL_OPT_ITEM_DETAIL_LIST_GET ="/mall/opt/item/detail/list/get";
    /**
     * Plural imgs and singular img paths are separate: update exists in both forms, delete only in
     * the plural and add only in the singular, so choosing the other constant gives a different
     * path.
     */
    public final static String APIPATH_MALL_OPT_IMGS_UPDATE ="/mall/opt/imgs/update";
    public final static String APIPATH_MALL_OPT_IMGS_DELETE ="/mall/opt/imgs/delete";
    public final static String APIPATH_MALL_OPT_IMG_UPDATE ="/mall/opt/img/update";
    public final static String APIPATH_MALL_OPT_IMG_ADD ="/mall/opt/img/add";
    public final static String APIPATH_MALL_OPT_ITEM_DETAIL_GET ="/mall/opt/item/detail/get";
    /**
     * Pay lives under /mall/opt/trade/, the same parent as the cancel path further down whose
     * constant is named after orders.
     */
    public final static String APIPATH_MALL_OPT_TRADE_PAY="/mall/opt/trade/pay";
    public final static String APIPATH_MALL_OPT_ITEM_STATUS_UPDATE="/mall/opt/item/status/update";
    /**
     *商品推荐榜单
     * 1：已卖，减退
     * 0：未卖，上浮
     */
    public final static String APIPATH_MALL_OPT_ITEM_RECOMMAND_ORDER_UPDATE="/mall/opt/item/recommand/order/update";
    /**
     * The name says ORDER_CANCEL, but the value is /mall/opt/trade/cancel, so anything that reads
     * the path sees a trade segment, not an order segment.
     */
    public final static String APIPATH_MALL_OPT_ORDER_CANCEL="/mall/opt/trade/cancel";
    public final static String APIPATH_MALL_OPT_MODEL_ADD="/mall/opt/model/add";
    public final static String APIPATH_MALL_OPT_MODEL_GET="/mall/opt/model/get";
    public final static String APIPATH_MALL_OPT_MODEL_UPDATE="/mall/opt/model/update";
    public final static String APIPATH_MALL_OPT_SELLER_ADD="/mall/opt/seller/add";
    /**
     * The name leaves out OPT, yet the path sits under /mall/opt/ like the order operations after
     * it.
     */
    public final static String APIPATH_MALL_SEARCH_ORDER_LIST ="/mall/opt/search/order/list";
    public final static String APIPATH_MALL_OPT_ORDER_UPDATE = "/mall/opt/order/update";
    public final static String APIPATH_MALL_OPT_ORDER_DETAIL_GET = "/mall/opt/order/detail/get";
    public final static String APIPATH_MALL_OPT_ORDER_TRACK = "/mall/opt/order/track";
    /**
     * Named APIPATH_OPT with no MALL, but the value starts with /mall/opt/ and uses the
     * reject/goods stem shared by the reject paths below.
     */
    public final static String APIPATH_OPT_REJECT_GOODS_LOG_GET = "/mall/opt/reject/goods/log/get";
    public final static String APIPATH_MALL_OPT_ORDER_LOG_ADD = "/mall/opt/order/log/add";
    public final static String APIPATH_MALL_OPT_ORDER_CONFIRM = "/mall/opt/order/confirm";
    /**
     * This is the confirm path above plus one more segment; the two strings differ and name
     * separate operations.
     */
    public final static String APIPATH_MALL_OPT_ORDER_COMFIRM_LOGISTICS = "/mall/opt/order/confirm/logistics";
    public final static String APIPATH_MALL_OPT_ORDER_CLOSE = "/mall/opt/order/close";
    public final static String APIPATH_MALL_OPT_ORDER_FINISH = "/mall/opt/order/finish";
    public final static String APIPATH_MALL_OPT_ORDER_BY_STATUS = "/mall/opt/order/by/status";
    public final static String APIPATH_MALL_OPT_REFUND_GET = "/mall/opt/refund/get";
    public final static String APIPATH_MALL_OPT_REFUND_UPDATE = "/mall/opt/refund/update";
    /**
     * Reject-goods paths share the /mall/opt/reject/goods/ stem; remark add and remark list nest
     * one level deeper, while list and update sit directly on the stem.
     */
    public final static String APIPATH_MALL_OPT_REJECT_GOODS_LIST = "/mall/opt/reject/goods/list";
    public final static String APIPATH_MALL_OPT_REJECT_GOODS_REMARK_ADD = "/mall/opt/reject/goods/remark/add";
    public final static String APIPATH_MALL_OPT_REJECT_GOODS_REMARK_LIST = "/mall/opt/reject/goods/remark/list";
    public final static String APIPATH_MALL_OPT_REJECT_GOODS_UPDATE="/mall/opt/reject/goods/update";
    public final static String APIPATH_MALL_OPT_PRODUCT_ORDER_GET = "/mall/opt/product/order/get";
    /**
     * Unlike the set paths that follow, this one has no opt segment and reads /mall/set/items/get.
     */
    public final static String APIPATH_MALL_SET_ITEMS_GET = "/mall/set/items/get";
    /**
     * Sets use the plural for the list read and the singular for adding; items inside a set go
     * through set/items/get, set/item/add and set/item/delete.
     */
    public final static String APIPATH_MALL_OPT_SETS_GET = "/mall/opt/sets/get";
    public final static String APIPATH_MALL_OPT_SET_ADD = "/mall/opt/set/add";
    public final static String APIPATH_MALL_OPT_SET_ITEMS_GET = "/mall/opt/set/items/get";
    public final static String APIPATH_MALL_OPT_SET_ITEM_ADD = "/mall/opt/set/item/add";
    public final static String APIPATH_MALL_OPT_SET_ITEM_DELETE = "/mall/opt/set/item/delete";
    public final static String APIPATH_MALL_OPT_ITEMS_GET = "/mall/opt/items/get";
    /**
     * List reads use a plural segment and single writes a singular one, as homebooths/get beside
     * homebooth/add; the same pairing holds for brands, directorys, banners, homedatas, seckills,
     * homenavs, sellers and fullrebate models below.
     */
    public final static String APIPATH_MALL_OPT_HOMEBOOTHS_GET = "/mall/opt/homebooths/get";
    public final static String APIPATH_MALL_OPT_HOMEBOOTH_ADD = "/mall/opt/homebooth/add";
    public final static String APIPATH_MALL_OPT_BRANDS_GET = "/mall/opt/brands/get";
    public final static String APIPATH_MALL_OPT_BRAND_ADD = "/mall/opt/brand/add";
    public final static String APIPATH_MALL_OPT_BRAND_DELETE ="/mall/opt/brand/delete";
    public final static String APIPATH_MALL_OPT_DIRECTORYS_GET = "/mall/opt/directorys/get";
    public final static String APIPATH_MALL_OPT_DIRECTORY_ADD = "/mall/opt/directory/add";
    public final static String APIPATH_MALL_OPT_DIRECTORY_DELETE = "/mall/opt/directory/delete";
    public final static String APIPATH_MALL_OPT_BANNERS_GET = "/mall/opt/banners/get";
    public static final String APIPATH_MALL_OPT_BANNER_ADD = "/mall/opt/banner/add";
    public final static String APIPATH_MALL_OPT_HOMEDATAS_GET = "/mall/opt/homedatas/get";
    public final static String APIPATH_MALL_OPT_HOMEDATA_ADD = "/mall/opt/homedata/add";
    public final static String APIPATH_MALL_OPT_SECKILL_ADD = "/mall/opt/seckill/add";
    public final static String APIPATH_MALL_OPT_SECKILLS_GET = "/mall/opt/seckills/get";
    public final static String APIPATH_MALL_OPT_SECKILL_ITEMS_GET = "/mall/opt/seckill/items/get";
    public final static String APIPATH_MALL_OPT_SECKILL_ITEM_ADD = "/mall/opt/seckill/item/add";
    public final static String APIPATH_MALL_OPT_SECKILL_ITEM_DELETE = "/mall/opt/seckill/item/delete";
    public final static String APIPATH_MALL_OPT_RECOMMEND_ITEMS_GET = "/mall/opt/recommend/items/get";
    public final static String APIPATH_MALL_OPT_RECOMMEND_ITEM_ADD = "/mall/opt/recommend/item/add";
    public final static String APIPATH_MALL_OPT_RECOMMEND_ITEM_DELETE="/mall/opt/recommend/item/delete";
    public final static String APIPATH_MALL_OPT_RECOMMEND_RESET="/mall/opt/recommend/reset";
    public final static String APIPATH_MALL_OPT_HOMENAVS_GET ="/mall/opt/homenavs/get";
    public final static String APIPATH_MALL_OPT_HOMENAV_ADD ="/mall/opt/homenav/add";
    public final static String APIPATH_MALL_OPT_SELLERS_GET ="/mall/opt/sellers/get";
    public final static String APIPATH_MALL_OPT_SELLER_UPDATE = "/mall/opt/seller/update";
    /**
     * Also leaves MALL out of its name while the value stays under /mall/opt/, here below
     * item/comments.
     */
    public final static String APIPATH_OPT_ITEM_COMMENTS_TOP = "/mall/opt/item/comments/top";
    public final static String APIPATH_MALL_OPT_COUPON_MODEL_ADD = "/mall/opt/coupon/model/add";
    public final static String APIPATH_MALL_OPT_COUPON_MODEL_LIST = "/mall/opt/coupon/model/list";
    /**
     * Trade add and trade info sit under /mall/trade/ with no opt segment, apart from the
     * /mall/opt/trade/ pay and cancel paths.
     */
    public final static String APIPATH_MALL_TRADE_ADD = "/mall/trade/add";
    public final static String APIPATH_MALL_TRADE_INFO_GET = "/mall/trade/info/get";
    public final static String APIPATH_MALL_OPT_COUPON_ITEM_ADD = "/mall/opt/coupon/item/add";
    /**
     * The batch path is the single coupon item add path above plus a /batch segment.
     */
    public final static String APIPATH_MALL_OPT_COUPON_ITEM_ADD_BATCH = "/mall/opt/coupon/item/add/batch";
    public final static String APIPATH_MALL_OPT_MEM_REFRESH_HOMEDATA ="/mall/opt/mem/refresh/homedata";
    public final static String APIPATH_MALL_OPT_MEM_REFRESH_ALLITEM ="/mall/opt/mem/refresh/allitem";
    public final static String APIPATH_MALL_OPT_ITEMS_COMPARE ="/mall/opt/items/compare";
    public final static String APIPATH_MALL_OPT_FULLREBATE_MODEL_ADD = "/mall/opt/fullrebate/model/add";
    public final static String APIPATH_MALL_OPT_FULLREBATE_MODELS_GET = "/mall/opt/fullrebate/models/get";
    public final static String APIPATH_MALL_OPT_CART_ITEMS_GET = "/mall/opt/cart/items/get";
    /**
     * From here the segments inactiveItems and bulkDiscounts use camel case, unlike the lower-case
     * paths elsewhere, so their capitalisation is part of the value.
     */
    public final static String APIPATH_MALL_OPT_INACTIVE_ITEM_LIST = "/mall/opt/inactiveItems/list";
    /**
     * The double underscore after OPT in this name, the next one and the bulk discount update name
     * is part of each identifier, so every reference must spell it that way.
     */
    public final static String APIPATH_MALL_OPT__INACTIVE_ITEM_ADD = "/mall/opt/inactiveItems/add";
    public final static String APIPATH_MALL_OPT__INACTIVE_ITEM_DELETE = "/mall/opt/inactiveItems/delete";
    public final static String APIPATH_MALL_OPT_BULK_DISCOUNT_ITEMS_GET = "/mall/opt/bulkDiscounts/items/get";
    public final static String APIPATH_MALL_OPT__BULK_DISCOUNT_UPDATE = "/mall/opt/bulkDiscounts/update";

    public static final String APIPATH_MALL_OPT_AREA_LIST = "/mall/opt/area/list";
    //=======================web 接口 end===========

    public final static int HOME_BANNER = 0; // 首页banner
    public final static int HOME_NAV = 1; // 首页导航
    /**
     * HOME_BOOTH jumps to 3, so the home codes are 0, 1, 3, 4 and 5, and none of them is 2.
     */
    public final static int HOME_BOOTH = 3; // 首页配货广场
    public final static int HOME_MIDDLE_BANNER = 4; // 首页中部banner

    /**
     * HOME_BRAND equals NAV_SELL at 5 and HOME_BOOTH equals NAV_COUPON at 3; since these are plain
     * ints, the compiler cannot tell one group's code from another's.
     */
    public final static int HOME_BRAND = 5; // 品牌

    //trade api start========
    public final static long SPEC_DIRECTORY_HOME_DID = 0l;
    // 测试环境 SPEC_DIRECTORY_TEST_DID = 1000000
    public final static long SPEC_DIRECTORY_TEST_DID = 1000000l;
    //trade api end========

    // 首页自定义条目类型
    public final static int CUSTOM_TEXT_NORMAL = 0;
    public final static int CUSTOM_TEXT_HIGHLIGHT = 1;

    // 商品导芽
    public final static int NAV_GLOBAL = 2; // 全球购
    /**
     * Navigation codes run from 2 to 5 with no gaps; 0 and 1 are not defined in this group.
     */
    public final static int NAV_COUPON = 3; // 限时抢购
    public final static int NAV_LIKE = 4; // 领券购
    public final static int NAV_SELL = 5; // 自营

    // 订单
    public final static String HUCAI_OUT_TRADE_NO_PREFIX = "HUCAI_";// hucai 前缀

    //优惠券限制
    public final static int COUPON_USE_LIMIT_NORMAL = 0;  //普通类型[可重复使用，优惠类型统计]
    /**
     * Coupon limit codes are just 0 and 1, the same values the address codes use, so the field a
     * value came from decides its meaning.
     */
    public final static int COUPON_USE_LIMIT_ONCE = 1; //一次性使用优惠券[使用一次后，映射状态为不可用]

    //地址使用情况
    public final static int ADDRESS_AVIABLE = 0;  //可用
    /**
     * With ADDRESS_AVIABLE, the only address codes are 0 and 1, and a stored value outside these
     * matches neither constant.
     */
    public final static int ADDRESS_USER_DELETE = 1;//用户删除不可用
}
