/*
 * Wraps the Weibo, QQ and WeChat SDK objects created for one Context. Sina calls build
 * WeiboParameters around the token that authFromSina saves in config, and post to the Weibo HTTP
 * API. QQ calls go through one Tencent instance, and authFromQQ saves its token in config the same
 * way. Share results come back through listener callbacks or, where none is given, as tips built
 * by sinaTip and qqListener. Replies to an SNS login arrive separately as messages on the engine's
 * message looper and are passed to whichever login listener is set.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.QQAuthInfo;
import com.dw.btime.engine.SinaAuthInfo;
import com.dw.btime.util.Utils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sign-in and sharing through Sina Weibo, Tencent QQ and WeChat. Every result reaches the caller
 * through the listeners below; code 0 is success, SHARE_CANCEL a cancelled sign-in or share.
 */
public class AgencySNS {
    /**
     * Result codes passed to the Sina listeners and to OnQQShareListener; QQ errors pass the SDK's
     * own error code instead.
     */
    private static final int SHARE_OK = 0;
    private static final int SHARE_CANCEL = 1;
    private static final int SHARE_FAILED = 2;

    /** The message a SNS login's reply is posted under (UserMgr.loginBySns). */
    private static final String MSG_LOGIN_SNS = "/user/login/sns";

    /**
     * Base of each Sina endpoint below; a path such as users/show.json is appended.
     */
    private static final String SINA_API = "https://api.weibo.com/2/";
    /**
     * Redirect address and scope handed to AuthInfo for Weibo sign-in.
     */
    private static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SINA_SCOPE = "all";

    /**
     * Sina sign-in result: on success, the token, expiry and uid as the reply gave them; otherwise
     * all three are null.
     */
    public interface OnSinaAuthListener {
        void onAuth(int resultCode, String token, String expiresIn, String uid);
    }

    public interface OnSinaGetUserInfoListener {
        void onGetUserInfo(int resultCode, Utils.SNSUserInfo userInfo);
    }

    public interface OnSinaShareListener {
        void onShare(int resultCode);
    }

    public interface OnQQShareListener {
        void onShare(int resultCode, String message);
    }

    /**
     * QQ sign-in result: the token, expiry and openid with errMsg null on success; otherwise the
     * three are null and errMsg carries the reason.
     */
    public interface onQQAuthListener {
        void onAuth(String token, String expiresIn, String openId, String errMsg);
    }

    public interface onQQGetUserInfoListener {
        void onGetUserInfo(Utils.SNSUserInfo userInfo, String errMsg);
    }

    public interface onPuzzleImageListener {
        void onPuzzle(String imagePath, Bitmap bitmap);
    }

    public interface onSnsLoginListener {
        void onLoginDone(Message msg);
    }

    private final Context mContext;
    /**
     * Both SDK handles are created once in the constructor and shared by every QQ and WeChat call.
     */
    private final Tencent mTencent;
    private final IWXAPI mIwxapi;
    /**
     * Built lazily by initWeiboShareAPI, which needs an Activity.
     */
    private IWeiboShareAPI mWeiboShareAPI;
    private SsoHandler mSsoHandler;
    private IUiListener mTencentUiListener;
    /**
     * Two separate forwarding targets let two screens listen for the same login message, each
     * through its own looper receiver.
     */
    private onSnsLoginListener mSnsLoginListener;
    private onSnsLoginListener mPerAccSnsListener;

    /**
     * Forwards a login reply only while a target is set; unregistering clears the target.
     */
    private final BTMessageLooper.OnMessageListener mLoginListener = new BTMessageLooper.OnMessageListener() {
        @Override
        public void onMessage(Message msg) {
            if (mSnsLoginListener != null) {
                mSnsLoginListener.onLoginDone(msg);
            }
        }
    };

    private final BTMessageLooper.OnMessageListener mPerAccLoginListener = new BTMessageLooper.OnMessageListener() {
        @Override
        public void onMessage(Message msg) {
            if (mPerAccSnsListener != null) {
                mPerAccSnsListener.onLoginDone(msg);
            }
        }
    };

    /**
     * Reads the app ids from resources and registers the WeChat app id with its API at
     * construction.
     */
    public AgencySNS(Context context) {
        mContext = context;
        mTencent = Tencent.createInstance(context.getString(R.string.qq_app_id), context);
        mIwxapi = WXAPIFactory.createWXAPI(context, context.getString(R.string.weixin_app_id));
        mIwxapi.registerApp(context.getString(R.string.weixin_app_id));
    }

    /**
     * Creates and registers the Weibo share API once; later calls keep the first one.
     */
    public void initWeiboShareAPI(Activity activity) {
        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, mContext.getString(R.string.sina_app_key));
            mWeiboShareAPI.registerApp();
        }
    }

    public IWeiboShareAPI getIWeiboShareAPI() {
        return mWeiboShareAPI;
    }

    public IWXAPI getIwxapi() {
        return mIwxapi;
    }

    /**
     * Null until authFromSina has run; each sign-in replaces it.
     */
    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    public Tencent getTencent() {
        return mTencent;
    }

    /**
     * Null until authFromQQ has run; each sign-in replaces it.
     */
    public IUiListener getTencentUiListener() {
        return mTencentUiListener;
    }

    // ---- SNS login replies ----

    public void setSnsLoginListener(onSnsLoginListener listener) {
        mSnsLoginListener = listener;
    }

    public void setPerAccSnsListener(onSnsLoginListener listener) {
        mPerAccSnsListener = listener;
    }

    /**
     * Each register must be matched by its unregister, which also drops the target listener; the
     * per-account pair below works the same way on its own receiver.
     */
    public void onRegisterMessageReceiver(Context context) {
        BTEngine.singleton().getMessageLooper().registerReceiver(MSG_LOGIN_SNS, mLoginListener);
    }

    public void unRegisterMessageReceiver(Context context) {
        BTEngine.singleton().getMessageLooper().unregisterReceiver(MSG_LOGIN_SNS, mLoginListener);
        mSnsLoginListener = null;
    }

    public void onPerAccountMessageReceiver(Context context) {
        BTEngine.singleton().getMessageLooper().registerReceiver(MSG_LOGIN_SNS, mPerAccLoginListener);
    }

    public void unRegPerAccMessageReceiver(Context context) {
        BTEngine.singleton().getMessageLooper().unregisterReceiver(MSG_LOGIN_SNS, mPerAccLoginListener);
        mPerAccSnsListener = null;
    }

    // ---- Sina Weibo ----

    public void authFromSina(Activity activity, boolean enableSSO, int from, final OnSinaAuthListener listener) {
        // A new handler is made for each sign-in, built from the Sina app key and the fixed
        // redirect and scope.
        mSsoHandler = new SsoHandler(activity, new AuthInfo(activity, mContext.getString(R.string.sina_app_key),
                SINA_REDIRECT_URL, SINA_SCOPE));
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("access_token");
                String expiresIn = values.getString("expires_in");
                String uid = values.getString("uid");
                // The token is saved to config with the current time before the listener hears of
                // it, so sinaParams finds it for later calls.
                SinaAuthInfo auth = new SinaAuthInfo();
                auth.setToken(token);
                auth.setExpires(expiresIn);
                auth.setAuthTime(System.currentTimeMillis());
                auth.setSnsUid(uid);
                BTEngine.singleton().getConfig().setSinaAuthInfo(auth);
                listener.onAuth(SHARE_OK, token, expiresIn, uid);
            }

            @Override
            public void onCancel() {
                // Cancel reports SHARE_CANCEL with all three values null.
                listener.onAuth(SHARE_CANCEL, null, null, null);
            }
        });
    }

    public void getSinaUserInfo(String uid, int snsType, final OnSinaGetUserInfoListener listener) {
        // Sends the saved token with the uid; missing JSON fields become empty strings through
        // optString.
        WeiboParameters params = sinaParams();
        params.put("uid", uid);
        // Returns at once; the listener hears the result later through the RequestListener.
        new AsyncWeiboRunner(mContext).requestAsync(SINA_API + "users/show.json", params, "GET", new RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    Utils.SNSUserInfo info = new Utils.SNSUserInfo();
                    info.uid = o.optString("idstr");
                    info.screen_name = o.optString("screen_name");
                    info.avatar = o.optString("avatar_large");
                    info.gender = o.optString("gender");
                    info.location = o.optString("location");
                    listener.onGetUserInfo(SHARE_OK, info);
                } catch (JSONException e) {
                    listener.onGetUserInfo(SHARE_FAILED, null);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                listener.onGetUserInfo(SHARE_FAILED, null);
            }
        });
    }

    /**
     * Goes through the same path as the send methods, but reports to the caller's listener instead
     * of showing a tip.
     */
    public void shareToSina(Activity activity, String text, String imagePath, String imageUrl, OnSinaShareListener listener) {
        postToSina(text, imagePath, imageUrl, listener);
    }

    public void sendActiToSina(Activity activity, com.bravero.webser.activity.api.Activity act, String imagePath,
                               String puzzleImagePath, Bitmap puzzleBitmap, long bid) {
        String text = act.getDes();
        if (TextUtils.isEmpty(text)) {
            text = activity.getString(R.string.str_share_sina_title_1);
        }
        // The post's link follows the text; a post without text uses the default share title,
        // giving title + " " + link.
        text = text + " " + Utils.getActiUrl(act);
        // A puzzle image, when given, is posted instead of the plain image.
        String image = TextUtils.isEmpty(puzzleImagePath) ? imagePath : puzzleImagePath;
        postToSina(text, image, null, sinaTip(activity));
    }

    public void sendImageToSina(Activity activity, String imagePath) {
        // Posts the default share title with the image.
        postToSina(activity.getString(R.string.str_share_sina_title_1), imagePath, null, sinaTip(activity));
    }

    public void sendRecommendToSina(Activity activity, String text) {
        // Text only, so postToSina picks the update endpoint.
        postToSina(text, null, null, sinaTip(activity));
    }

    private WeiboParameters sinaParams() {
        WeiboParameters params = new WeiboParameters(mContext.getString(R.string.sina_app_key));
        SinaAuthInfo auth = BTEngine.singleton().getConfig().getSinaAuthInfo();
        // With no saved sign-in, the token is put as null.
        params.put("access_token", auth != null ? auth.getToken() : null);
        return params;
    }

    private void postToSina(String text, String imagePath, String imageUrl, final OnSinaShareListener listener) {
        WeiboParameters params = sinaParams();
        params.put("status", text);
        String url;
        // Picks the endpoint by content: a local image wins and is uploaded, else a remote image
        // address is sent, else the post is text only.
        if (!TextUtils.isEmpty(imagePath)) {
            params.put("pic", imagePath);
            url = SINA_API + "statuses/upload.json";
        } else if (!TextUtils.isEmpty(imageUrl)) {
            params.put("url", imageUrl);
            url = SINA_API + "statuses/upload_url_text.json";
        } else {
            url = SINA_API + "statuses/update.json";
        }
        new AsyncWeiboRunner(mContext).requestAsync(url, params, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                // Any completed request counts as success; the reply is not read.
                listener.onShare(SHARE_OK);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                listener.onShare(SHARE_FAILED);
            }
        });
    }

    private OnSinaShareListener sinaTip(final Activity activity) {
        return new OnSinaShareListener() {
            @Override
            public void onShare(final int resultCode) {
                // The tip is shown through runOnUiThread, so it runs on the UI thread whichever
                // thread calls back.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUI.showTipInfo(activity, resultCode == SHARE_OK ? R.string.str_share_succeed : R.string.str_share_failed);
                    }
                });
            }
        };
    }

    // ---- Tencent QQ ----

    public void authFromQQ(Activity activity, boolean enableSSO, int from, final onQQAuthListener listener) {
        // Stored so that getTencentUiListener returns the listener of the latest sign-in.
        mTencentUiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The token, expiry and openid are read from the JSON reply and saved to config
                // before the listener is called.
                JSONObject o = (JSONObject) response;
                String token = o.optString("access_token");
                String expiresIn = o.optString("expires_in");
                String openId = o.optString("openid");
                QQAuthInfo auth = new QQAuthInfo();
                auth.setToken(token);
                auth.setExpires(expiresIn);
                auth.setAuthTime(System.currentTimeMillis());
                auth.setOpenId(openId);
                BTEngine.singleton().getConfig().setQQAuthInfo(auth);
                listener.onAuth(token, expiresIn, openId, null);
            }

            @Override
            public void onError(UiError e) {
                listener.onAuth(null, null, null, e.errorMessage);
            }

            @Override
            public void onCancel() {
                // Cancel reports the cancel text as errMsg, so only success comes with a null
                // errMsg.
                listener.onAuth(null, null, null, mContext.getString(R.string.str_cancel_auth));
            }
        };
        mTencent.login(activity, "all", mTencentUiListener);
    }

    public void getQQUserInfo(int snsType, final onQQGetUserInfoListener listener) {
        mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject o = (JSONObject) response;
                Utils.SNSUserInfo info = new Utils.SNSUserInfo();
                info.screen_name = o.optString("nickname");
                info.avatar = o.optString("figureurl_qq_2");
                String gender = o.optString("gender");
                // The two known gender values map to "m" and "f"; anything else, including a
                // missing field, gives "n".
                info.gender = "男".equals(gender) ? "m" : ("女".equals(gender) ? "f" : "n");
                // Province and city are joined with one space, so an empty reply still yields " ".
                info.location = o.optString("province") + " " + o.optString("city");
                listener.onGetUserInfo(info, null);
            }

            @Override
            public void onError(UiError e) {
                listener.onGetUserInfo(null, e.errorMessage);
            }

            @Override
            public void onCancel() {
                // Cancel passes null info and a null message.
                listener.onGetUserInfo(null, null);
            }
        });
    }

    public void add_t(String text, String imagePath, boolean isVideo, OnQQShareListener listener) {
        Bundle params = new Bundle();
        params.putString("content", text);
        String path = "t/add_t";
        // With an image, the post goes to t/add_pic_t with the picture; otherwise it goes to
        // t/add_t as text.
        if (!TextUtils.isEmpty(imagePath)) {
            params.putString("pic", imagePath);
            path = "t/add_pic_t";
        }
        // The result comes back through qqListener, so a null listener shows a tip instead.
        mTencent.requestAsync(path, params, "POST", qqListener(mContext, listener));
    }

    public void add_t(String text, String imagePath, boolean isVideo, OnQQShareListener listener, int from) {
        add_t(text, imagePath, isVideo, listener);
    }

    /** localImage: imgUrl is a file on this device, shared as a picture alone. */
    public void shareToQQ(Activity activity, String url, String title, String imgUrl, String summary,
                          boolean localImage, OnQQShareListener listener) {
        mTencent.shareToQQ(activity, qqParams(url, title, imgUrl, summary, localImage), qqListener(activity, listener));
    }

    public void shareToQQ2(Activity activity, String url, String title, String imgUrl, String summary,
                           String extUrl, boolean localImage, OnQQShareListener listener) {
        Bundle params = qqParams(url, title, imgUrl, summary, localImage);
        // The same bundle as shareToQQ, plus share_qq_ext_str.
        params.putString("share_qq_ext_str", extUrl);
        mTencent.shareToQQ(activity, params, qqListener(activity, listener));
    }

    public void inviteByQQ(Activity activity, String message) {
        // Shares only the app name and the message text, with no link or image; with no listener,
        // the result shows as a tip.
        shareToQQ(activity, null, activity.getString(R.string.app_name), null, message, false, null);
    }

    public void shareToQzone(Activity activity, String title, String url, String summary, String imgUrl,
                             OnQQShareListener listener, boolean fromWeb) {
        ArrayList<String> imgUrls = new ArrayList<String>();
        // An empty image address leaves the list empty rather than holding an empty entry.
        if (!TextUtils.isEmpty(imgUrl)) {
            imgUrls.add(imgUrl);
        }
        mTencent.shareToQzone(activity, qzoneParams(title, url, summary, imgUrls), qqListener(activity, listener));
    }

    public void shareToQzone2(Activity activity, String title, String url, String summary, String extUrl,
                              ArrayList<String> imgUrls, OnQQShareListener listener, boolean fromWeb) {
        // Unlike shareToQzone, the caller's list is passed as given, and share_qq_ext_str is
        // added.
        Bundle params = qzoneParams(title, url, summary, imgUrls);
        params.putString("share_qq_ext_str", extUrl);
        mTencent.shareToQzone(activity, params, qqListener(activity, listener));
    }

    private Bundle qqParams(String url, String title, String imgUrl, String summary, boolean localImage) {
        Bundle params = new Bundle();
        params.putString("appName", mContext.getString(R.string.app_name));
        // A local image is sent alone with req_type 5 and its file path; otherwise req_type 1
        // carries the link, title, image address and summary.
        if (localImage) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imgUrl);
        } else {
            params.putInt("req_type", 1);
            params.putString("targetUrl", url);
            params.putString("title", title);
            params.putString("imageUrl", imgUrl);
            params.putString("summary", summary);
        }
        return params;
    }

    private Bundle qzoneParams(String title, String url, String summary, ArrayList<String> imgUrls) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("targetUrl", url);
        params.putString("summary", summary);
        // Qzone always uses req_type 1 and takes the image addresses as a list.
        params.putStringArrayList("imageUrl", imgUrls);
        return params;
    }

    /** Without a listener the result is shown as a tip. */
    private IUiListener qqListener(final Context context, final OnQQShareListener listener) {
        return new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Success and cancel send this class's codes, with text taken from the given
                // context.
                result(SHARE_OK, context.getString(R.string.str_share_succeed));
            }

            @Override
            public void onError(UiError e) {
                // Errors pass the SDK's errorCode and errorMessage as they are, not SHARE_FAILED.
                result(e.errorCode, e.errorMessage);
            }

            @Override
            public void onCancel() {
                result(SHARE_CANCEL, context.getString(R.string.str_cancel_share));
            }

            private void result(int code, String message) {
                if (listener != null) {
                    listener.onShare(code, message);
                } else {
                    CommonUI.showTipInfo(context, message);
                }
            }
        };
    }

    // ---- WeChat ----
    // Sending needs the WeChat app; where it is missing (as under the stand-in SDK) the user is told.

    public void authFromWeiXin(Activity activity) {
        checkWeixin();
    }

    public void sendMessageToWX(String title, String description, String imagePath, String url, int scene) {
        checkWeixin();
    }

    public void sendActVideoMessage(String title, String description, String imagePath, String url, int scene) {
        checkWeixin();
    }

    public void sendActWebPageMessage(String title, String description, String imagePath, String url,
                                      boolean isMusic, boolean isVideo, int scene) {
        checkWeixin();
    }

    public void sendActMusicMessage(String title, String description, String url, String imageUrl, int scene) {
        checkWeixin();
    }

    public void sendWebPageMessage(String type, String title, String summary, String extUrl, String imgUrl,
                                   String webUrl, int scene, boolean isRecommend) {
        checkWeixin();
    }

    public void sendWebPageMwssage(String title, String description, String imagePath, String url, int scene,
                                   boolean isRecommend) {
        checkWeixin();
    }

    public void sendInvisMessage(String message, String inviteCode, String url, String babyName, String iconPath) {
        checkWeixin();
    }

    /**
     * Shows the not-installed tip through the stored context when the WeChat app is absent.
     */
    private void checkWeixin() {
        if (!mIwxapi.isWXAppInstalled()) {
            CommonUI.showTipInfo(mContext, R.string.str_weixin_not_install);
        }
    }
}
