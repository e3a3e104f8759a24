/*
 * Holds shared string constants for a reminder service. The TYPE_ values are category keys, from
 * events and messages to mall and sale items, with "all" among them. The APIPATH_ values are
 * request paths under /remind: getting and resetting unread counts, getting and setting a user's
 * configuration, and operator calls that switch a user's mode and add or list mode flags.
 */
package com.bravero.webser.remind.api;

public class IRemind {
    public final static String TYPE_RELATIVE_RECOMMEND = "relativeRecom";
    public final static String TYPE_EVENT = "event";
    public final static String TYPE_NOTIFICATION = "notification";
    public final static String TYPE_MESSAGE = "message";
    public final static String TYPE_FORUM = "forum";
    public final static String TYPE_NEWS = "news";
    public final static String TYPE_ALL = "all";
    public final static String TYPE_COUPON = "coupon";
    public final static String TYPE_LIBRARY = "library";
    public final static String TYPE_MALL = "mall";
    public final static String TYPE_SALE = "sale";

    public final static String APIPATH_UNREAD_COUNT_GET = "/remind/unread_count/get";
    public final static String APIPATH_UNREAD_COUNT_RESET = "/remind/unread_count/reset";
    public final static String APIPATH_USER_CONFIG_GET = "/remind/user/config/get";
    public final static String APIPATH_USER_CONFIG_SET = "/remind/user/config/set";
    public final static String APIPATH_OPT_USER_MODE_SWITCH_SET = "/remind/opt/user/mode/switch/set";

    public final static String APIPATH_OPT_MODE_FLAG_ADD = "/remind/opt/user/mode/modFlag/add";
    public final static String APIPATH_OPT_MODE_FLAG_GETLIST = "/remind/opt/user/mode/modFlag/getList";
}
