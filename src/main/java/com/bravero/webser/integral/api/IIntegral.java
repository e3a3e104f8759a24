/*
 * Holds the integral request paths and one exchange type code as static final constants. The
 * compiler copies these String and int constants into each class that reads them, so a changed
 * value reaches a caller only after that caller is recompiled.
 */
package com.bravero.webser.integral.api;

public class IIntegral {

    //获取用户的积分记录
    public final static String APIPATH_INTEGRAL_EXCHANGE_HISTORY_LIST_GET = "/integral/internal/exchange/history/list/get";
    //获取所有的兑换项目
    public final static String APIPATH_INTEGRAL_EXCHANGE_LIST_GET = "/integral/internal/exchange/list/get";
    //获取单个兑换项目
    public final static String APIPATH_INTEGRAL_EXCHANGE_GET = "/integral/internal/exchange/get";
    //新增兑换记录
    public final static String APIPATH_INTEGRAL_EXCHANGE_POST = "/integral/internal/exchange/post";
    //获取用户积分流水记录(带分页）
    public final static String APIPATH_USER_INTEGRAL_SERIAL_GET = "/integral/internal/user/serial/get";
    //获取用户积分
    public final static String APIPATH_USER_INTEGRAL_GET = "/integral/internal/user/info/get";
    //用户签到
    public final static String APIPATH_USER_SIGN_POST = "/integral/internal/user/sign/post";


    /**
     * Unlike the other paths here, this one has no /internal/ segment and sits directly under
     * /integral/url/.
     */
    public final static String APIPATH_URL_GET = "/integral/url/info/get";

    //兑换优惠券
    public final static int INTEGRAL_EXCHANGE_COUPON = 1;//兑换类型1--优惠券
}
