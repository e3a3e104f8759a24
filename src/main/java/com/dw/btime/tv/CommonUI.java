/*
 * Holds the intent extra keys, broadcast action names and activity request codes that screens
 * share, along with helpers for toasts and two dialogs. Every toast helper posts its work to
 * mainHandler, so it can be called from any thread. Plain messages go to the one Toast held in
 * toast, and themed messages go to the one held in customToast. Each call changes the text and
 * duration of that shared toast instead of building a new one, so a fast second message replaces
 * the first. Error helpers turn some numeric codes into localized strings first. showDownloadDlg
 * and showOffLinePrompt build their dialogs through BTDialog.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member, nested classes included, is static, so callers use the class name and never need
 * an instance. Request codes declared here all have distinct values, so any two of them can be
 * told apart in onActivityResult.
 */
public class CommonUI {
    /**
     * Broadcast action names. The string value is the only link between sender and receiver, so
     * changing a value breaks any receiver that filters on the old string.
     */
    public static final String ACTION_APPLIST_CHANGED = "action_applist_changed";

    public static final String ACTION_ALERT_AND_NOTIFY_CHANGED = "action_alert_notify_changed";

    /**
     * Extra keys that describe a media file and its timing. The string values often differ from
     * the constant names (for example "filedate" or "ori_filename"), so search by constant rather
     * than by string.
     */
    public static final String EXTRA_FILE_NAME = "filename";
    public static final String EXTRA_ORI_FILE_NAME = "ori_filename";
    public static final String EXTRA_FILE_WIDTH = "width";
    public static final String EXTRA_FILE_HEIGHT = "height";
    public static final String EXTRA_FILE_DATE = "filedate";
    public static final String EXTRA_DURATION = "duration";
    /**
     * EXTRA_SELECTED_ITEM and EXTRA_SELECTED_TIME both hold "selected_time", so in a Bundle they
     * read and write the same entry. Putting a value under one overwrites a value put under the
     * other.
     */
    public static final String EXTRA_SELECTED_ITEM = "selected_time";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CHANGE_TO_BABYLIST = "changetobabylist";
    public static final String EXTRA_FROM_LOGIN = "from_login";
    public static final String EXTRA_NOT_FROM_LOGIN = "not_from_login";

    /**
     * Broadcast actions for the gesture password prompt. The second action is a separate string,
     * not a negated extra, so a receiver must register for both actions to see both cases.
     */
    public static final String ACTION_NEED_SHOW_GESTUREPWD = "action_need_show_gesture_pwd";
    public static final String ACTION_NOT_NEED_SHOW_GESTUREPWD = "action_not_need_show_gesture_pwd";

    /**
     * Request codes 60 to 64. The gaps between the code groups in this class leave no overlap with
     * 20 to 50 or with 65 and above.
     */
    public static final int REQUEST_CODE_TO_GESTURE_PWD_CREATE = 60;
    public static final int REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE = 61;
    public static final int REQUEST_CODE_TO_GESTURE_PWD_SETTING = 62;
    public static final int REQUEST_CODE_TO_GESTURE_VERIFY = 63;
    public static final int REQUEST_CODE_TO_BABY_INFO_EDIT = 64;

    /**
     * Keys for the media picker: the photo limit, the multi-select flag, the selected files and
     * the picker mode.
     */
    public static final String EXTRA_MAX_PHOTOS = "max_photos";
    public static final String EXTRA_MULTI_SELECT = "multi_sel";
    public static final String EXTRA_SELECTED_FILE = "selected_file";
    public static final String EXTRA_VIEW_SELECTED_FILE = "view_selected_file";
    public static final String EXTRA_VIEW_LOCAL_FILE = "view_local_file";
    public static final String EXTRA_DATE_TYPE = "date_type";
    public static final String EXTRA_CUSTOM_TIME = "custom_time";
    public static final String EXTRA_CURRENT_TIME = "current_time";
    public static final String EXTRA_CAPTURE_TIME = "capture_time";
    public static final String EXTRA_MEDIA_PICKER = "media_picker";
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_AUTO_IMPORT = "auto_import";

    /**
     * Photo count limits. The general and mall import limits are separate constants that both hold
     * 50, so changing one leaves the other at 50. MAX_PHOTOS_PER_ACTIVITY caps a single activity
     * at 9.
     */
    public static final int MAX_IMPORT_PHOTOS = 50;
    public static final int MAX_IMPORT_PHOTOS_MALL = 50;
    public static final int MAX_PHOTOS_PER_ACTIVITY = 9;

    /**
     * Generic keys used across many screens. Because "id", "url" and "title" are short, common
     * words, two different senders putting the same key into one Intent would overwrite each
     * other.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_OK = "ok";

    /**
     * The key string "invis" does not echo its constant name, which matters when reading raw
     * Bundle dumps.
     */
    public static final String EXTRA_INVITE_COUNT = "invis";
    public static final String EXTRA_WEIXIN_INVIS = "weixin_invis";


    /**
     * "from_*" flags that let a target screen know which screen or event opened it. Most of them
     * are read as booleans by the receiver, but nothing here enforces the value type.
     */
    public static final String EXTRA_FROM_VACC_PROMPT = "from_vacc_prompt";
    public static final String EXTRA_FROM_PHOTO_VIEW = "from_photo_view";
    public static final String EXTRA_FROM_SEARCH = "from_search";
    public static final String EXTRA_FROM_NOTIFICATION = "fromnotification";
    public static final String EXTRA_FROM_MSG = "frommsg";
    public static final String EXTRA_FROM_NEW_ACTIVITY = "from_new_activity";
    public static final String EXTRA_FROM_BABYINFO = "from_babyinfo";
    public static final String EXTRA_FROM_BABYLIST_TV = "from_babylist_tv";
    public static final String EXTRA_FROM_CREATE_BABY = "from_create_baby";
    public static final String EXTRA_FROM_EVENT = "from_event";
    public static final String EXTRA_FROM_FORUM_USER = "from_forum_user";
    public static final String EXTRA_FROM_TREASURY_DOWNLOAD_LIST = "from_treasury_download_list";
    public static final String EXTRA_FROM_TREASURY_SEARCH = "from_treasury_search";
    public static final String EXTRA_IS_FROM_MORE = "fromMore";

    /**
     * Key for an application package name.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_POSTION = "position";
    public static final String EXTRA_NEED_CHECK_MAX = "need_check_max";

    /**
     * Character cap of 140 for an activity comment.
     */
    public static final int MAX_ACTI_COMMENT_TEXT_COUNT = 140;

    /**
     * The baby id travels under the short key "bid".
     */
    public static final String EXTRA_BABAY_ID = "bid";

    public static final String EXTRA_IS_FROM_BINDING = "frombanding";

    /**
     * Keys for sharing an image, either by local file path or by URL, plus the share target. The
     * target values appear to be the ShareType ints below.
     */
    public static final String EXTRA_SHARE_IMAGE_PATH = "image_file_path";
    public static final String EXTRA_SHARE_IMAGE_URL = "image_file_url";
    public static final String EXTRA_SHARE_TYPE = "share_type";

    /**
     * Keys for albums, tags and items in the treasury screens. Each prefix groups the data for one
     * kind of screen.
     */
    public static final String EXTRA_TREASURY_TAG_ID = "treasury_tag_id";
    public static final String EXTRA_TREASURY_TAG_NAME = "treasury_tag_name";
    public static final String EXTRA_TREASURY_ALBUM_ID = "treasury_album_id";
    public static final String EXTRA_TREASURY_ALBUM_TITLE = "treasury_album_title";
    public static final String EXTRA_TREASURY_ALBUM_DES = "treasury_album_des";
    public static final String EXTRA_TREASURY_ALBUM_PIC = "treasury_album_pic";
    public static final String EXTRA_TREASURY_ALBUM_PLAY_NUM = "treasury_album_play_num";
    public static final String EXTRA_TREASURY_ALBUM_FAV_COUNT = "treasury_album_fav_count";
    public static final String EXTRA_TREASURY_ALBUM_IS_FAV = "treasury_album_is_fav";

    /**
     * Treasury item and comment keys. The reply text and reply-to values travel together when a
     * reply is being composed.
     */
    public static final String EXTRA_TREASURY_ITEM_ID = "treasury_item_id";
    public static final String EXTRA_TREASURY_ITEM_TITLE = "treasury_item_title";
    public static final String EXTRA_TREASURY_ITEM_PICTURE = "treasury_item_picture";
    public static final String EXTRA_TREASURY_COMMENT_REPLY_TEXT = "treasury_comment_reply_text";

    public static final String EXTRA_TREASURY_COMMENT_REPLY_TO = "treasury_comment_reply_to";
    public static final String EXTRA_TREASURY_ITEM_LIKED = "treasury_item_liked";
    public static final String EXTRA_TREASURY_ITEM_COMMENT_NUM = "treasury_item_comment_num";
    public static final String EXTRA_TREASURY_ITEM_SECRET = "treasury_item_secret";
    public static final String EXTRA_TREASURY_CONTENT_TYPE = "treasury_content_type";

    /**
     * Treasury audio keys cover title, picture, favourite state, URL, id and duration. The
     * "reltitle" key sits in this group but belongs to relatives, not audio.
     */
    public static final String EXTRA_TREASURY_ITEM_DES = "treasury_item_des";
    public static final String EXTRA_TREASURY_AUDIO_TITLE = "treasury_audio_title";
    public static final String EXTRA_TREASURY_AUDIO_PIC = "treasury_audio_pic";
    public static final String EXTRA_TREASURY_AUDIO_IS_FAV = "treasury_audio_is_fav";
    public static final String EXTRA_TREASURY_SEARCH_KEY = "treasury_search_key";
    public static final String EXTRA_RELATIVE_TITLE = "reltitle";
    public static final String EXTRA_TREASURY_AUDIO_URL = "treasury_audio_url";
    public static final String EXTRA_TREASURY_AUDIO_ID = "treasury_audio_id";
    public static final String EXTRA_TREASURY_AUDIO_DURATION = "treasury_audio_duration";

    /**
     * Key for a news share URL.
     */
    public static final String EXTRA_SHARE_NEWS_URL = "news_share_url";

    /**
     * Keys for edit screens. EXTRA_ACCOUNT_EDIT_TYPE carries one of the AccountEditType ints.
     */
    public static final String EXTRA_EDIT_ACTIVITY = "edit_activity";
    public static final String EXTRA_ACCOUNT_EDIT_TYPE = "account_edit_type";
    public static final String EXTRA_LAST_INPUT_FT_NAME = "last_input_ft_name";
    public static final String EXTRA_EDIT_PERSON_INFO_TYPE = "edit_person_info_type";
    public static final String EXTRA_LAST_EDIT_PERSON_INFO = "last_edit_person_info";
    public static final String EXTRA_FROM_APPLY_BABY_LIST = "from_apply_baby_list";
    public static final String EXTRA_SELECT_VIDEO = "sel_video";

    /**
     * Album type and review-mode keys.
     */
    public static final String EXTRA_ALBUM_TYPE = "album_type";
    public static final String EXTRA_ALBUM_REVIEW = "album_review";

    public static final String EXTRA_IS_MODIFY_RELATIVE = "is_modify_relative";

    public static final String EXTRA_ACTION_TYPE = "action_type";

    public static final String EXTRA_IS_EDITED = "is_edited";
    public static final String EXTRA_FORUM_TOPIC_OPER_IS_UPDATE = "forum_topic_oper_is_update";

    /**
     * Broadcast action sent when a parent task completes, so that listening screens can refresh.
     */
    public static final String ACTION_REFRESH_PARENT_TASK_DONE = "action_refresh_parent_task_done";

    /**
     * Keys identifying a request, its owner, a relative and an item.
     */
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_OWNER_ID = "owner_id";
    public static final String EXTRA_RELATIVE_ID = "relativeId";

    public static final String EXTRA_ITEM_ID = "itemId";

    /**
     * Forum topic keys. A topic detail screen receives title, group, counts and category together
     * under these names.
     */
    public static final String EXTRA_IS_ACCEPT_INVITE = "is_accept_invite";
    public static final String EXTRA_FORUM_TOPIC_TITLE = "forum_topic_title";
    public static final String EXTRA_FORUM_TOPIC_GROUP_ID = "forum_topic_group_id";
    public static final String EXTRA_FORUM_TOPIC_ID = "forum_topic_id";
    public static final String EXTRA_FORUM_TOPIC_RECEIVER_MSG = "forum_topic_receiver_msg";
    public static final String EXTRA_FORUM_TOPIC_POST_NUM = "forum_topic_post_num";
    public static final String EXTRA_FORUM_TOPIC_PHOTO_POST_NUM = "forum_topic_photo_post_num";
    public static final String EXTRA_FORUM_TOPIC_GROUP_TAG_ID = "forum_topic_group_tag_id";
    public static final String EXTRA_FORUM_TOPIC_CATEGORY_NAME = "forum_topic_category_name";
    public static final String EXTRA_FORUM_TOPIC_OWN_POST_NUM = "forum_topic_own_post_num";
    public static final String EXTRA_FORUM_TOPIC_GROUP_NAME = "forum_topic_group_name";
    public static final String EXTRA_FORUM_SEARCH_ALL_GROUP_ID = "forum_search_all_group_id";

    /**
     * News item keys for the item's id, title and favourite state.
     */
    public static final String EXTRA_NEWS_ID = "news_id";
    public static final String EXTRA_NEWS_TITLE = "news_title";
    public static final String EXTRA_NEWS_IS_FAV = "news_is_fav";

    /**
     * The webview action key carries an int, and WebViewAction lists codes 0 to 7 for it. The URL
     * travels separately under EXTRA_WEBVIEW_URL.
     */
    public static final String EXTRA_WEBVIEW_ACTION = "webview_action";
    public static final String EXTRA_WEBVIEW_URL = "webview_url";

    /**
     * Notification id, generic count and feedback id keys.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    public static final String EXTRA_COUNT = "count";

    public static final String EXTRA_FEEDBACK_ID = "feedback_Id";

    /**
     * Timeline navigation keys for year, month, activity id and description, plus an array of
     * activity ids under "actIds".
     */
    public static final String EXTRA_YEAR = "year";
    public static final String EXTRA_MONTH = "month";
    public static final String EXTRA_ACTIVITY_DES = "act_des";
    public static final String EXTRA_ACTI_ID = "actId";
    public static final String EXTRA_ACTI_DELETED = "act_deleted";
    public static final String EXTRA_ARRAY_ACTI_ID = "actIds";
    public static final String EXTRA_NEED_TO_VACC = "need_to_vacc";
    public static final String EXTRA_ADD_GROWTH = "add_growth";

    /**
     * Growth data key. EXTRA_GROWTH_DATA_CHANGED, declared further down, is the separate flag
     * telling the caller to reload.
     */
    public static final String EXTRA_GROWTH_DATA = "growth_data";

    /**
     * Request codes 20 to 50, declared out of numeric order. A new code must avoid every value
     * already in use here.
     */
    public static final int REQUEST_EDITBABYINFO = 23;

    public static final int REQUEST_CODE_TO_ADD_RELATIVE = 20;
    public static final int REQUEST_NEW_ACTI = 21;
    public static final int REQUEST_OTHER_RELATIVE = 22;

    public static final int REQUEST_CODE_LARGE_VIEW = 40;
    public static final int REQUEST_CODE_SEND_INVITE = 39;
    public static final int REQUEST_CODE_UPLOAD_RECODER = 38;
    public static final int REQUEST_CODE_GROWTH = 30;
    public static final int REQUEST_CODE_COMMENTACTIVITY = 29;
    public static final int REQUEST_CODE_EDIT_ACCOUNT = 28;
    public static final int REQUEST_CODE_REGISTER = 27;
    public static final int REQUEST_CODE_MSG = 26;
    public static final int REQUEST_CODE_ADD_BABY = 25;
    public static final int REQUEST_CODE_SETTING = 24;
    public static final int REQUEST_CODE_RELATION_ASSIST = 83;
    public static final int REQUEST_CODE_ADD_RELATIVE_AST = 84;

    public static final int REQUEST_CODE_TIMELINECELL = 36;
    public static final int REQUEST_CODE_TIMELINESTATIS = 37;

    public static final int REQUEST_CODE_VACCINE_CELL = 34;

    public static final int REQUEST_CODE_TO_TIMELINE = 85;
    public static final int REQUEST_CODE_TO_ABOUT = 86;
    public static final int REQUEST_CODE_VACCINE = 35;

    public static final int REQUEST_CODE_PERSON_INFO = 43;
    public static final int REQUEST_CODE_PERSON_INFO_INPUT = 44;
    public static final int REQUEST_CODE_CHOOSE_PROVINCE = 45;
    public static final int REQUEST_CODE_TO_RELATIVE_INFO = 46;
    public static final int REQUEST_CODE_TO_RELATIVE_CODE_LIST = 47;
    public static final int REQUEST_CODE_TO_RELATIVE_INFO_INPUT = 48;
    public static final int REQUEST_CODE_TO_PERACCOUNTINFO = 49;
    public static final int REQUEST_CODE_TO_GUARDIAN_LIST = 50;

    /**
     * Forum request codes 66 to 71, with REQUEST_CODE_SELECT_BABY placed inside the forum range.
     */
    public static final int REQUEST_CODE_FORUM_TOPIC_DETAIL = 66;
    public static final int REQUEST_CODE_FORUM_CREATE_TOPIC = 67;
    public static final int REQUEST_CODE_FORUM_EDIT_TOPIC = 68;
    public static final int REQUEST_CODE_FORUM_TOPIC_LIST = 69;
    public static final int REQUEST_CODE_SELECT_BABY = 70;
    public static final int REQUEST_CODE_FORUM_MSG = 71;

    /**
     * Privacy, QR code and secret keys.
     */
    public static final String EXTRA_PRIVACY_TYPE = "privacy_type";
    public static final String EXTRA_QRCODE = "qrcode";
    public static final String EXTRA_SECRET = "secret";

    /**
     * Keys for launch origin and coupon, and integer growth values for weight and height.
     */
    public static final String EXTRA_FROM_URL = "from_url";
    public static final String EXTRA_FROM_COUPON = "mall_from_coupon";
    public static final String EXTRA_GROWTH_INT_WEIGHT_VALUE = "growth_int_weight_value";
    public static final String EXTRA_GROWTH_INT_HEIGHT_VALUE = "growth_int_height_value";

    /**
     * Server message payload key and vaccine-notification origin flag.
     */
    public static final String EXTRA_SERVER_MSG_INFO = "server_msg_info";
    public static final String EXTRA_FROM_VACC_NOTI = "from_vacc_noti";

    public static final String EXTRA_FROM_ALBUM = "from_album";
    public static final String EXTRA_FROM_NEWS = "from_news";
    public static final String EXTRA_FROM_GROUP_JOINED = "from_group_joined";

    /**
     * Keys for the guardian selection and for shop topics.
     */
    public static final String EXTRA_SELECT_GUARDIAN_ITEM = "select_guardian_item";

    public static final String EXTRA_SHOP_TOPIC_ID = "shop_topic_id";
    public static final String EXTRA_SHOP_TOPIC_TITLE = "shop_topic_title";

    public static final String EXTRA_FROM_FORUM = "from_forum";
    /**
     * REQUEST_CODE_ALBUM is 65, filling the single gap between 64 and the forum codes.
     */
    public static final int REQUEST_CODE_ALBUM = 65;

    public static final String EXTRA_FROM_PRIVACY = "from_privacy";
    public static final String EXTRA_IS_FROM_UPLOAD = "fromupload";

    /**
     * Email and phone binding keys. "email", "phone" and "code" are short generic strings, so they
     * must not share an Intent with other extras using the same words.
     */
    public static final String EXTRA_EMAILBINDING_FROM_EMAILBINDING = "isFromEmailBinding";
    public static final String EXTRA_EMAILBINDING_EMAIL = "email";
    public static final String EXTRA_PHONEBINDING_PHONE = "phone";
    public static final String EXTRA_PHONEBINDING_FROM_DIALOG = "isfromdialog";
    public static final String EXTRA_IS_FROM_EMAIL = "fromemail";
    public static final String EXTRA_IS_LOGOUT = "is_logout";

    /**
     * Broadcast action sent when an invite flow finishes, plus timeline origin and data-updated
     * flags.
     */
    public static final String ACTION_INVITE_FINISH = "invite_finish";
    public static final String EXTRA_FROM_TIMELINE = "from_timeline";
    public static final String EXTRA_DATA_UPDATED = "data_updated";

    public static final String EXTRA_FROM_TIMELINE_CAMERA = "from_time_line_camera";

    public static final String EXTRA_RELATIVE_CODE_RSNAME = "relative_code_rsname";

    public static final String EXTRA_BABYINFO_EDIT_TYPE = "babyinfo_edit_type";

    /**
     * Phone binding profile keys for screen name, avatar and gender. The flags after them tell the
     * binding screen which step it came from.
     */
    public static final String EXTRA_PHONEBINDING_SCREENNAME = "screenName";
    public static final String EXTRA_PHONEBINDING_BACK = "back";
    public static final String EXTRA_PHONEBINDING_AVATAR = "avatar";
    public static final String EXTRA_PHONEBINDING_GENDER = "gender";
    public static final String EXTRA_PHONEBINDING_NOT_ME = "notme";

    public static final String EXTRA_PHONEBINDING_EXISTPWD = "existPwd";
    public static final String EXTRA_PHONEBINDING_FROM_VALIDATE = "isFromValidate";
    public static final String EXTRA_PHONEBINDING_FROM_VERFITY = "isFromVertify";
    public static final String EXTRA_PHONEBINDING_CODE = "code";
    public static final String EXTRA_PHONEBINDING_REBIND = "rebind";

    /**
     * Password reset and vaccine keys. EXTRA_VACCINE_TYPE carries one of the VaccineType ints.
     */
    public static final String EXTRA_RESET_PWD_IS_PHONE = "isphone";

    public static final String EXTRA_IS_FROM_FORGET_PWD = "isfromforgetcode";
    public static final String EXTRA_VACCINE_ID = "vaccine_id";
    public static final String EXTRA_VACCINE_TYPE = "vaccine_type";

    public static final String EXTRA_IS_FROM_MODIFY = "ismodify";

    public static final String EXTRA_EVENT_POST_ID = "event_post_id";
    public static final String EXTRA_EVENT_TOPIC_ID = "event_topic_id";

    /**
     * Keys packed into vaccine alarm intents: type, baby, prompt time, request code, vaccine name
     * and time.
     */
    public static final String EXTRA_ALARM_TYPE = "alarm_type";
    public static final String EXTRA_ALARM_BABY_ID = "alarm_baby_id";
    public static final String EXTRA_ALARM_BABY_NAME = "alarm_baby_name";
    public static final String EXTRA_ALARM_PROMPT_TIME = "alarm_prompt_time";
    public static final String EXTRA_ALARM_REQUESTCODE = "alarm_requestcode";
    public static final String EXTRA_ALARM_VACC_NAME = "alarm_vacc_name";
    public static final String EXTRA_ALARM_VACC_TIME = "alarm_vacc_time";

    /**
     * Vaccine alarm actions for 1 day ahead, 3 days ahead and the same day. Each needs its own
     * action string so the alarms stay distinct.
     */
    public static final String ACTION_VACC_ALARM_1DAY = "action_vacc_1_day";
    public static final String ACTION_VACC_ALARM_3DAYS = "action_vacc_3_days";
    public static final String ACTION_VACC_ALARM_0DAY = "action_vacc_0_day";

    /**
     * Launch and return actions for the ad screen. The return action differs only by a trailing
     * "_return".
     */
    public static final String ACTION_AD_SCREEN_LAUNCH_INTENT = "action_ad_screen_launch_intent";
    public static final String ACTION_AD_SCREEN_LAUNCH_INTETN_RETURN = "action_ad_screen_launch_intent_return";

    /**
     * Font and activity-time change actions, followed by vaccine flags that separate custom
     * vaccines from added ones.
     */
    public static final String ACTION_IS_FONT_CHANGE = "action_is_font_change";
    public static final String ACTION_IS_ACT_TIME_CHANGE = "action_is_act_time_change";
    public static final String EXTRA_VACCINE_CUSTOM_ID = "vaccine_custom_id";
    public static final String EXTRA_VACCINE_IS_CUSTOM = "vaccine_is_custom";
    public static final String EXTRA_VACCINE_IS_CUSTOM_ADD = "vaccine_is_custom_add";
    public static final String EXTRA_VACCINE_IS_ADD = "vaccine_is_add";

    /**
     * Forum post keys for scope, post id and host flag.
     */
    public static final String EXTRA_FROM_MSG_INVITE = "from_msg_invite";
    public static final String EXTRA_FORUM_POST_SCOPE = "forum_post_scope";
    public static final String EXTRA_FORUM_POST_ID = "forum_post_id";
    public static final String EXTRA_FORUM_IS_HOST = "forum_is_host";


    /**
     * Keys for selecting a relative: the code, nickname and custom title.
     */
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_SELECT_RELATIVE_CODE = "select_relative_code";
    public static final String EXTRA_FROM_PARENT_AST = "from_parent_ast";
    public static final String EXTRA_SELECT_RELATIVE_NICK = "select_relative_nick";
    public static final String EXTRA_SELECT_CUSTOM_RELATIVE_TITLE = "select_custom_relative_title";
    public static final String EXTRA_RELATIVE_title = "relative_title";


    /**
     * Broadcast action asking for the gesture password to be reset.
     */
    public static final String ACTION_NEED_RESET_GESTUREPWD = "action_need_reset_gesture_pwd";

    public static final String EXTRA_GROWTH_DATA_CHANGED = "growth_data_changed";
    public static final String EXTRA_IS_INVITE_DAD = "is_invite_dad";

    /**
     * Flags for a new baby and for the family selection.
     */
    public static final String EXTRA_IS_NEW_BABY = "is_new_baby";
    public static final String EXTRA_IS_SELECTED_FAMILY = "isselectedfamily";
    public static final String EXTRA_SELECTED_TIME = "selected_time";

    /**
     * Mall order keys. An order screen receives amount, discount, post fee and payment separately
     * under these names, and nothing here ties them together.
     */
    public static final String EXTRA_MALL_AMOUNT = "mall_amount";
    public static final String EXTRA_MALL_ORDER_ID = "mall_order_id";
    public static final String EXTRA_MALL_TEMPLATE_ID = "mall_template_id";
    public static final String EXTRA_MALL_NUMIID = "mall_numiid";
    public static final String EXTRA_MALL_SECID = "mall_secid";
    public static final String EXTRA_MALL_SETID = "mall_setid";
    public static final String EXTRA_MALL_GOODS_CUSTOM_DATA = "mall_goods_custom_data";
    public static final String EXTRA_MALL_DISCOUNT = "mall_discount";
    public static final String EXTRA_MALL_POST_FEE = "mall_post_fee";
    public static final String EXTRA_MALL_PAYMENT = "mall_payment";
    public static final String EXTRA_MALL_GOODS_ID = "mall_goods_id";
    public static final String EXTRA_MALL_COUPON_ID = "mall_coupon_id";
    public static final String EXTRA_MALL_DID = "mall_did";
    public static final String EXTRA_IS_TEMP_ORDER = "is_temp_order";
    public static final String EXTRA_IS_MODULE_SKIP = "is_module_skip";
    public static final String EXTRA_MALL_CUSTOM_VIEW_ONLY = "mall_custom_view_only";

    /**
     * Mall flow flags and broadcast actions for the custom tip and prompt.
     */
    public static final String EXTRA_FROM_MALL_CARD = "from_mall_card";

    public static final String EXTRA_NEED_MALL_SELECT_DLG = "need_mall_select_dlg";
    public static final String ACTION_NEED_MALL_CUSTOM_TIP = "action_need_mall_custom_tip";
    public static final String ACTION_NEED_MALL_CUSTOM_PROMPT = "action_need_mall_custom_prompt";

    /**
     * Mall home item, order, repurchase and brand keys, plus back-navigation flags for merge and
     * family selection.
     */
    public static final String EXTRA_MALL_HOME_ITEM_ID = "mall_home_item_id";

    public static final String EXTRA_FROM_MALL_ORDER = "from_mall_order";
    public static final String EXTRA_MALL_ALLOW_BUY_AGAIN = "mall_allow_buy_again";
    public static final String EXTRA_MALL_BRAND_ID = "mall_brand_id";
    public static final String EXTRA_IS_FROM_MALL = "is_from_mall";
    public static final String EXTRA_MERGE_BABY_BACK = "merge_baby_back";
    public static final String EXTRA_SELECTED_FAMILY_BACK = "selected_family_back";
    
    /**
     * Feedback, forum recommendation, location and edit-origin flags.
     */
    public static final String EXTRA_FROM_FEEDBACK = "from_feedback";

    public static final String EXTRA_FORUM_FROM_RECOMM = "forum_from_recomm";

    public static final String EXTRA_SELECT_LOCATION = "select_location";
    public static final String EXTRA_FROM_EDIT = "from_edit";

    /**
     * The constant name says "DRODER", but the value it holds reads "order_confirm".
     */
    public static final String EXTRA_MALL_FROM_DRODER_CONFIRM = "mall_from_order_confirm";

    /**
     * Relative and secret-tip origin flags. The last key's value differs from its constant name.
     */
    public static final String EXTRA_FROM_RELATIVE_ASSIST = "from_relative_assist";
    public static final String EXTRA_FROM_OTHER_RELATIVE = "from_other_relative";
    public static final String EXTRA_FROM_RELATIVE_REQUEST_LIST = "from_relative_request_list";
    public static final String EXTRA_IS_FROM_SECRET_TIP = "is_from_secret_tip";
    public static final String EXTRA_IS_FROM_FINISH_REAL_INFO = "from_need_to_finish_rela_info";

    /**
     * Growth add and update and relative list request codes, 31 to 33.
     */
    public static final int REQUEST_CODE_ADD_GROWTH = 31;
    public static final int REQUEST_CODE_UPDATE_GROWTH = 32;
    public static final int REQUEST_CODE_TO_RELATIVE_LIST = 33;
    public static final int KEYBOARD_HEIGHT = 100;

    /**
     * API level compared with Build.VERSION.SDK_INT. Level 10 is Android 2.3.3.
     */
    public static final int SDK_INT_GINGERBREAD = 10;
    /**
     * Created once when the class loads and bound to the main looper, so every runnable posted to
     * it runs on the UI thread. This is where Toast objects must be made and shown.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Request codes 41 and 42 for FT input and view.
     */
    public static final int REQUEST_CODE_FT_INPUT = 41;
    public static final int REQUEST_CODE_FT_VIEW = 42;

    /**
     * Request codes 72 to 121, assigned in declaration order. A new code should continue after 121
     * to stay unique.
     */
    public static final int REQUEST_CODE_TO_FORUM = 72;
    public static final int REQUEST_CODE_TO_NEWS = 73;
    public static final int REQUEST_CODE_TO_BABY_APPLY_LIST = 74;
    public static final int REQUEST_CODE_TO_ATTENT_REQUEST = 75;
    public static final int REQUEST_CODE_TO_TREASURY_WEB = 76;
    public static final int REQUEST_CODE_TO_TREASURY_TAG_LIST = 77;
    public static final int REQUEST_CODE_TO_TREASURY_ALBUM = 78;
    public static final int REQUEST_CODE_TO_TREASURY_AUDIO_PLAY = 79;
    public static final int REQUEST_CODE_TO_PARENT_ASSIST = 80;
    public static final int REQUEST_CODE_TO_PARENT_AST_TASK = 81;
    public static final int REQUEST_CODE_TO_HELP = 82;
    public static final int REQUEST_CODE_TO_TREASURY_ADD_COMMENT = 87;
    public static final int REQUEST_CODE_TO_TREASURY_COMMENT_LIST = 88;
    public static final int REQUEST_CODE_TO_TREASURY_COMMENT_MSG = 89;
    public static final int REQUEST_CODE_TO_SELECT_ACT_TIME = 90;
    public static final int REQUEST_CODE_TO_SELECT_ACT_PRIVACY = 91;
    public static final int REQUEST_CODE_TO_EDIT_FAMILY = 92;
    public static final int REQUEST_CODE_TO_SELECT_RELATIVE = 93;
    public static final int REQUEST_CODE_TO_SELECT_LOCATION = 94;
    public static final int REQUEST_CODE_TO_EVENT_REG_CREATE = 95;
    public static final int REQUEST_CODE_TO_EVENT_GAME_CREATE = 96;
    public static final int REQUEST_CODE_TO_EVENT_POST_LIST = 97;
    public static final int REQUEST_CODE_TO_FORUM_GROUP_SEARCH = 98;
    public static final int REQUEST_CODE_TO_FORUM_ALL_GROUP = 99;

    public static final int REQUEST_CODE_TO_GET_COUPON = 100;
    public static final int REQUEST_CODE_TO_ORDER_DETAIL = 101;
    public static final int REQUEST_CODE_TO_ADDRESS_LIST = 102;
    public static final int REQUEST_CODE_TO_CREATE_ADDRESS = 103;
    public static final int REQUEST_CODE_TO_MALL_CUSTOMIZE = 104;
    public static final int REQUEST_CODE_TO_MALL_DETAIL = 105;
    public static final int REQUEST_CODE_TO_MALL_PAY = 106;
    public static final int REQUEST_CODE_TO_FORUM_GROUP_DETAIL = 107;
    public static final int REQUEST_CODE_TO_FORUM_HELP_TOPIC = 108;
    public static final int REQUEST_CODE_TO_RETURN_GOOD = 109;
    public static final int REQUEST_CODE_TO_SELECT_COUPON = 110;
    public static final int REQUEST_CODE_TO_SELECT_MANUAL_LOCATION = 111;
    public static final int REQUEST_CODE_TO_REGISTER_NEW = 112;
    public static final int REQUEST_CODE_TO_VALIDATE_CODE = 113;
    public static final int REQUEST_CODE_TO_ALREADYVERTIFY = 114;
    public static final int REQUEST_CODE_TO_REGISTER_FINISH = 115;
    public static final int REQUEST_CODE_TO_EMAIL_BINDING = 116;
    public static final int REQUEST_CODE_TO_ADDRELATIVESHIP = 117;

    public static final int REQUEST_CODE_TO_SELECT_PRIVACY = 118;

    public static final int REQUEST_CODE_TO_RELATIVE_SELECTED = 119;

    public static final int REQUEST_CODE_TO_MERGE_BABY_TO_TIMELINE = 120;

    public static final int REQUEST_CODE_TO_TIMELINE_TO_TV = 121;

    /**
     * Keys for comment id, praise count and favourite state.
     */
    public static final String EXTRA_COMMENT_ID = "commentId";
    public static final String EXTRA_PRAISE_COUNT = "praise_count";
    public static final String EXTRA_IS_FAV = "is_fav";

    // Shared toasts, reused so that a new message replaces the one on screen
    public static Toast toast = null;
    /**
     * Second shared toast, using the custom_theme_toast layout. Keeping it apart from toast means
     * a plain message never has to swap out the custom view.
     */
    public static Toast customToast = null;
    /**
     * Cache for getDataFormat. It stays null until the first call, then keeps the string read on
     * that call.
     */
    public static String dataFormat;

    /**
     * Codes for list loading: 0 when finished, 1 for the first load, 2 for a refresh and 3 for
     * loading more.
     */
    public static final int GET_FINISH = 0;
    public static final int GET_FOR_FIRST = 1;
    public static final int GET_FOR_REFRESH = 2;
    public static final int GET_FOR_MORE = 3;

    /**
     * Returns null until the first plain message has been shown.
     */
    public static Toast getToast() {
        return toast;
    }

    public static Toast getCustomToast() {
        return customToast;
    }


    /**
     * Returns the toast it stores so that showToast* can store and use it in one expression.
     */
    public static Toast setToast(Toast toast) {
        CommonUI.toast = toast;
        return toast;
    }

    public static Toast setCustomToast(Toast customToast) {
        CommonUI.customToast = customToast;
        return customToast;
    }

    /**
     * Share target codes 0 to 4.
     */
    public static class ShareType {
        public static final int SHARE_TYPE_SINA = 0;
        public static final int SHARE_TYPE_WCHAT = 1;
        public static final int SHARE_TYPE_TENCENT = 2;
        public static final int SHARE_TYPE_QQZONE = 3;
        public static final int SHARE_TYPE_QQ = 4;
    }

    /**
     * Account edit screen modes 0 to 5. The last one is invite-code input, not an account field.
     */
    public static class AccountEditType {
        public static final int ACCOUNT_EDIT_SCREEN_NAME = 0;
        public static final int ACCOUNT_EDIT_PHONE = 1;
        public static final int ACCOUNT_EDIT_EMAIL = 2;
        public static final int ACCOUNT_CHANGE_PWD = 3;
        public static final int ACCOUNT_SET_PWD = 4;
        public static final int INPUT_INVITE = 5;
    }

    /**
     * Reads R.string.data_format_1 only on the first call. Later calls return the cached string
     * whatever context they pass, so a locale change after that first call is not picked up.
     */
    public static String getDataFormat(Context context) {
        if (dataFormat == null) {
            dataFormat = context.getString(R.string.data_format_1);
        }
        return dataFormat;
    }

    /**
     * The flag is cleared before the dialog opens, so the prompt appears once per time something
     * sets isNeedOffLinePrompt back to true. Only an OK button resource is passed, and the
     * negative text slot gets -1.
     */
    public static void showOffLinePrompt(Context context) {
        Config config = BTEngine.singleton().getConfig();
        if (config.isNeedOffLinePrompt()) {
            config.setNeedOffLinePrompt(false);
            BTDialog.showCommonDialog(context, R.string.str_prompt, R.string.str_off_line_prompt, null, true,
                    R.string.str_ok, -1, null);
        }
    }

    /**
     * No dialog is shown when url is null or empty. The title joins two strings, "update" followed
     * by "prompt". msg is shown as the body without any check.
     */
    public static void showDownloadDlg(final Context context, final String url, String msg,
                                       final boolean isDownloadVideoClipper) {
        if (url != null && !url.equals("")) {
            BTDialog.showCommonDialog(context, context.getResources().getString(R.string.str_update) + context.getResources().getString(R.string.str_prompt), msg, null, true,
                    context.getResources().getString(R.string.str_settings_update_now),
                    context.getResources().getString(R.string.str_settings_update_later), new BTDialog.OnDlgClickListener() {
                        @Override
                        public void onPositiveClick() {
                            // Logs an "App Update" event whose "From" parameter is the simple
                            // class name of the context, for example the name of the activity that
                            // opened the dialog.
                            HashMap<String, String> customParams = new HashMap<String, String>();
                            customParams.put("From", context.getClass().getSimpleName());
                            Flurry.logEvent("App Update", customParams);
                            // When Utils.getRedirectUrl gives nothing for the URL, the positive
                            // click does nothing further and the dialog has already been answered.
                            if (TextUtils.isEmpty(Utils.getRedirectUrl(url))) {
                                return;
                            }
                            // On API level 8 and below the URL is handed straight to whatever app
                            // handles ACTION_VIEW. Higher levels try an in-app download first.
                            if(Build.VERSION.SDK_INT <= 8) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);

                                // After handing off to another app, both branches send the same
                                // two broadcasts with the same values, so the rest of the app sees
                                // one state whichever path opened the link.
                                Utils.sendGestureBroadcast(context, false);
                                Utils.sendAdScreenBroadcast(context, true);
                            }
                            else {
                                // The download title is the video clipper string or the app name,
                                // picked by isDownloadVideoClipper.
                                String fileName = isDownloadVideoClipper ? context.getResources().getString(R.string.video_clipper) : context.getResources().getString(R.string.app_name);
                                long result = Utils.downloadFile(context, url, fileName);
                                // A negative result from Utils.downloadFile, such as -1, falls
                                // back to opening the URL externally. Zero or a positive id means
                                // the download was started and nothing else happens.
                                if(result < 0) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(intent);

                                    Utils.sendGestureBroadcast(context, false);
                                    Utils.sendAdScreenBroadcast(context, true);
                                }
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                    });
        }
    }

    /**
     * Activity time modes: current time, capture time and custom time.
     */
    public static class ActTimeType {
        public static final int DATE_CURRENT = 0;
        public static final int DATE_CAPTURE = 1;
        public static final int DATE_CUSTOM = 2;
    }
    /**
     * Webview modes 0 to 7, carried in EXTRA_WEBVIEW_ACTION.
     */
    public static class WebViewAction{
        public static final int ACTION_HELP_CENTER = 0;
        public static final int ACTION_GROWTH_HELP = 1;
        public static final int ACTION_NOTIFICATIN = 2;
        public static final int ACTION_NEWS = 3;
        public static final int ACTION_FORUM = 4;
        public static final int ACTION_EVENT_DETAIL = 5;
        public static final int ACTION_EVENT_ORG = 6;
        public static final int ACTION_BACKUP = 7;
    }

    /**
     * Builds a path inside Config.CAMERA_DIR named IMG_yyyyMMdd_HHmmss.jpg from the current clock.
     * Two calls within the same second return the same path, so the second capture would overwrite
     * the first. The file itself is not created.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getPhotoFileNameForCameraCapture() {
        // Creates the directory if it is missing. The path is returned even if mkdirs fails.
        File sdDir = new File(Config.CAMERA_DIR);
        if (!sdDir.exists()) {
            sdDir.mkdirs();
        }
        Date date = new Date(System.currentTimeMillis());
        // A new formatter is built on every call. SimpleDateFormat keeps internal state, so
        // sharing one across threads would not be safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        return sdDir.getAbsolutePath() + "/IMG_" + dateFormat.format(date)
                + ".jpg";
    }

    /**
     * Long-duration toast with the given text.
     */
    public static void showError(Context context, String message) {
        CommonUI.showToastText(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Uses Toast.LENGTH_LONG and defers to the three-argument overload.
     */
    public static void showError(Context context, int errorCode) {
        CommonUI.showError(context, errorCode, Toast.LENGTH_LONG);
    }

    /**
     * Shows a localized message for known error codes, otherwise the code itself.
     */
    public static void showError(Context context, int errorCode, int duration) {
        // Starts as the decimal code, so an unlisted code such as 5 shows the text "5".
        String errorString = errorCode + "";
        switch (errorCode) {

            // Codes 100 and 103 each have their own message. Codes 200, 201 and 202 all share the
            // network error message.
            case 100:
                errorString = context.getResources().getString(R.string.err_unkown_try_again_tv);
                break;

            case 103:
                errorString = context.getResources().getString(R.string.err_audio_file_no_exist);
                break;

            case 200:
            case 201:
            case 202:
                errorString = context.getResources().getString(R.string.err_network);
                break;

            default:
                break;
        }

        // errorCode + "" is never empty, so this check only matters when a mapped resource string
        // is itself empty. In that case nothing is shown.
        if (!TextUtils.isEmpty(errorString)) {
            showToastText(context, errorString, duration);
        }
    }


    /**
     * The showTipInfo overloads differ only in input type. A resource id goes to showToastResId,
     * text goes to showToastText, and the duration defaults to Toast.LENGTH_LONG.
     */
    public static void showTipInfo(Context context, int messageId) {
        CommonUI.showTipInfo(context, messageId, Toast.LENGTH_LONG);
    }

    public static void showTipInfo(Context context, int messageId, int duration) {
        CommonUI.showToastResId(context, messageId, duration);
    }

    public static void showTipInfo(Context context, String message) {
        CommonUI.showTipInfo(context, message, Toast.LENGTH_LONG);
    }

    public static void showTipInfo(Context context, String message, int duration) {
        CommonUI.showToastText(context, message, duration);
    }


    /**
     * Posts to the main thread. Once the shared toast exists, each later call only updates its
     * text and duration and calls show() again. The application context is used so the toast does
     * not keep an activity alive.
     */
    public static void showToastResId(final Context context, final int resId, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getToast() != null) {
                        // setText with an invalid resId throws Resources.NotFoundException. It is
                        // caught below and logged, and no toast is shown.
                        getToast().setText(resId);
                        getToast().setDuration(duration);
                    } else {
                        setToast(Toast.makeText(
                                context.getApplicationContext(), resId, duration));
                    }
                    getToast().show();
                } catch (Resources.NotFoundException e) {
                    Log.e("com.dw.btime", "Can't find resource");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same reuse path as showToastResId but with a String. Only the NotFoundException case is
     * logged.
     */
    public static void showToastText(final Context context,
                                     final String text,
                                     final int duration) {
        mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getToast() != null) {
                            getToast().setText(text);
                            getToast().setDuration(duration);
                        } else {
                            setToast(Toast.makeText(
                                    context.getApplicationContext(), text, duration));
                        }
                        getToast().show();
                    } catch (Resources.NotFoundException e) {
                        Log.e("com.dw.btime", "Can't find resource");
                    } catch (Exception e) {
                    }
                }
            });
    }


    /**
     * The showCustomThemeMessage overloads resolve a resource id to text, default the duration to
     * LONG, then default the placement.
     */
    public static void showCustomThemeMessage(Context context, int resId) {
        CommonUI.showCustomThemeMessage(context, resId, Toast.LENGTH_LONG);
    }

    public static void showCustomThemeMessage(Context context, int resId, int duration) {
        CommonUI.showCustomThemeMessage(context, context.getResources().getText(resId), duration);
    }

    public static void showCustomThemeMessage(Context context, CharSequence text) {
        CommonUI.showCustomThemeMessage(context, text, Toast.LENGTH_LONG);
    }

    public static void showCustomThemeMessage(Context context, CharSequence text, int duration) {
        // Default placement is top, full width, offset 55 dp down. TypedValue converts that to
        // pixels with the display density, for example density 2.0 gives 110 px.
        showCustomThemeMessage(context, text, duration, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics()));
    }

    public static void showCustomThemeMessage(final Context context, final CharSequence text, final int duration,
                                              final int gravity, final int xOffset, final int yOffset) {
        // Runs on the main thread for the same reason as the plain toast helpers.
        CommonUI.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getCustomToast() != null) {
                        // Reuse assumes the stored toast's view is the inflated custom_theme_toast
                        // layout with an R.id.message TextView. Only the text and duration change
                        // here.
                        TextView tv = (TextView) getCustomToast().getView().findViewById(R.id.message);
                        tv.setText(text);
                        getCustomToast().setDuration(duration);
                    } else {
                        // makeText creates the Toast and sets its duration, then setView replaces
                        // the default view with the inflated custom_theme_toast layout. The text
                        // is set on the new TextView because the default view is discarded.
                        setCustomToast(Toast.makeText(context.getApplicationContext(), text, duration));
                        LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.custom_theme_toast, null);
                        TextView tv = (TextView) layout.findViewById(R.id.message);
                        tv.setText(text);
                        getCustomToast().setView(layout);
                    }

                    // Gravity and offsets are applied on every call, so a call with a different
                    // position moves the shared toast for later messages too.
                    getCustomToast().setGravity(gravity, xOffset, yOffset);
                    getCustomToast().show();
                } catch (Resources.NotFoundException e) {
                    Log.e("com.dw.btime", "Can't find resource");
                } catch (Exception e) {
                }
            }

        });

    }

    /**
     * Broadcast action for clearing the forum message count.
     */
    public static class BroadcastAction {
        public static final String ACTION_FORUM_MSG_COUNT_CLEAN  = "action_forum_msg_count_clean";
        
    }

    /**
     * Activity privacy codes 0 to 4, with 4 for unknown.
     */
    public static class ActPrivacyType {
        public static final int TYPE_PUBLIC = 0;
        public static final int TYPE_PRIVACY = 1;
        public static final int TYPE_PARENT = 2;
        public static final int TYPE_FAMILY = 3;
        public static final int TYPE_UNKNOW = 4;
    }


    /**
     * Each "_ADD" type is its base type plus 10: MUST 0 becomes 10, and SELECT 1 becomes 11.
     */
    public static class VaccineType {
    	public static final int VACCINE_TYPE_MUST = 0;
    	public static final int VACCINE_TYPE_SELECT = 1;
    	public static final int VACCINE_TYPE_MUST_ADD = 10;
    	public static final int VACCINE_TYPE_SELECT_ADD = 11;
    }
    
    
    /**
     * Vaccine states 0 to 4, from none through completed, postponed and cancelled.
     */
    public static class VaccineStatus {
    	public static int VACCINE_STATE_NONE = 0;
    	public static int VACCINE_STATE_UNCOMPLETEED = 1;
    	public static int VACCINE_STATE_COMPLETEED = 2;
    	public static int VACCINE_STATE_POSTPONE = 3;
    	public static int VACCINE_STATE_CANCEL = 4;
    }
}
