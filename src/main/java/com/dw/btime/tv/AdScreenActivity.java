/*
 * Shows a full-screen splash ad image for a set time and then closes it. A tap inside a touch
 * rectangle opens the ad's destination, which may start an intent, load the embedded web view,
 * share, or pick photos or videos. onCreate reads the rectangle, destination and duration from the
 * engine's ad manager, decodes the image, records the showing, and posts a delayed close message
 * that onHandleMsg routes to closeAd. The clicked and closing flags decide whether closeAd acts.
 * closeOnResume carries a decision from handleAdUrl to onResume, so the ad closes once the user
 * returns from another app.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravero.img.BTRect;
import com.dw.btime.engine.AdScreenMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.Utils;
import com.dw.btime.util.bturl.BTUrl;
import com.dw.btime.view.WebViewEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdScreenActivity extends BTUrlBaseActivity implements WebViewEx.BTWebViewListener{
    private AdScreenMgr adScreenMgr;
    /**
     * Set by the first accepted tap. It blocks later taps and makes the timed, unforced close do
     * nothing, so the opened destination stays on screen.
     */
    private volatile boolean clicked;
    /**
     * Set once by closeAd. After that, touches are only swallowed and further closeAd calls are
     * no-ops.
     */
    private volatile boolean closing;
    private WebViewEx adWebView;
    private ImageView adImageView;
    /**
     * True only when handleAdUrl ran for an image tap (videoAllow true) and did not open the
     * embedded web view. onResume then closes the ad once.
     */
    private boolean closeOnResume;
    private View progressView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_screen);

        adScreenMgr = BTEngine.singleton().getAdScreenMgr();

        // loadAdImage multiplies this rectangle by the display size, so its values here are
        // fractions of the screen.
        mTouchRect = adScreenMgr.getAdScreenTouchRect();
        mDestUrl = BTUrl.parser(adScreenMgr.getAdScreenDestUrl());
        mShowDuration = adScreenMgr.getAdScreenPresentDuration();

        progressView = findViewById(R.id.progress);
        adImageView = (ImageView) findViewById(R.id.ad_screen_image);
        adImageView.setOnTouchListener(touchListener);
        adWebView = (WebViewEx) findViewById(R.id.ad_screen_webView);
        adWebView.setBTWebViewListener(this);
        adWebView.setIsAdScreen(true);
        adWebView.getSettings().setJavaScriptEnabled(true);

        // Any exception from loadAdImage sets failed, including a missing file or a null decode.
        // The activity then finishes without counting a showing.
        boolean failed = false;
        try {
            loadAdImage();
        } catch (OutOfMemoryException e) {
            failed = true;
        } catch (Exception e) {
            failed = true;
        }

        // Set even when loading failed. Being static, adScreenLaunched reports it across instances
        // until onDestroy clears it.
        launched = true;
        if(!failed){
            adScreenMgr.incAdScreenShowedCount();
            adScreenMgr.setAdScreenLastShowTime(System.currentTimeMillis());
        }
        // Runs on both paths, after the show count and time have been stored on success.
        adScreenMgr.unlockUpdate();

        if(!failed){
            // The delay is in milliseconds. The message reaches closeAd(false), which does nothing
            // if the image was already tapped.
            mHandler.sendEmptyMessageDelayed(MSG_OP_CLOSE, mShowDuration);
        }else{
            finish();
        }
    }

    private static boolean launched = false;

    public static boolean adScreenLaunched(){
        return launched;
    }

    @Override
    public void onDestroy(){
        launched = false;
        closeOnResume = false;
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(adWebView != null){
            // Paired with the toggle to true in onPause, so the web view's state follows the
            // activity's visibility.
            adWebView.toggleWebViewState(false);
        }
        if(closeOnResume){
            // Cleared before closing so a later resume cannot close again.
            closeOnResume = false;
            closeAd(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adWebView != null){
            adWebView.toggleWebViewState(true);
        }
    }

    // Decodes the ad image and scales the relative touch rect to the display size.
    private void loadAdImage() throws Exception{
        String imagePath = adScreenMgr.getAdScreenImagePath();
        if(TextUtils.isEmpty(imagePath) || !(new File(imagePath)).exists()){
            //image not exist, just go...
            throw new Exception("ad image not exist!!!");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        BitmapFactory.decodeFile(imagePath, options);

        Point size = Utils.getDisplaySize(this);
        int sizes[];
        // An image that fits the display keeps its own size. A larger one gets a target size from
        // Utils.getFitInSize.
        if(options.outWidth <= size.x && options.outHeight <= size.y){
            sizes = new int[2];
            sizes[0] = options.outWidth;
            sizes[1] = options.outHeight;
        }else{
            sizes = Utils.getFitInSize(options.outWidth, options.outHeight, size.x, size.y);
        }

        // The touch rectangle is scaled by the display, not by the image's drawn size. For
        // example, x 0.1 and width 0.5 on a 1080-wide screen become 108 and 540 pixels, compared
        // later with raw touch coordinates on the image view.
        mTouchRect.setX(size.x * mTouchRect.getX());
        mTouchRect.setWidth(size.x * mTouchRect.getWidth());
        mTouchRect.setY(size.y * mTouchRect.getY());
        mTouchRect.setHeight(size.y * mTouchRect.getHeight());

        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        // Doubles the sample size while the halved image still covers the target on both axes. For
        // example, width 2160 against target 1080: 2160/2 = 1080 passes, giving 2; 2160/4 = 540
        // fails, so it stops at 2. A zero target would satisfy the >= test forever, so the
        // positive check ends the loop.
        while(sizes[0] > 0 && sizes[1] > 0
                && options.outWidth / (sampleSize * 2) >= sizes[0]
                && options.outHeight / (sampleSize * 2) >= sizes[1]){
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        image = BitmapFactory.decodeFile(imagePath, options);
        // A null bitmap becomes an exception, so onCreate finishes the activity.
        if(image == null){
            //decode failed, just go...
            throw new Exception("iamge decode failed!!!");
        }
        adImageView.setImageBitmap(image);
    }

    /**
     * Counts a skip and forces the close, so it works even after the ad was tapped.
     */
    public void skipAd(View v){
        adScreenMgr.incAdScreenSkipedCount();
        closeAd(true);
    }

    /**
     * Returns true for any non-null URL and false for null. videoAllow is true for image taps and
     * false for links from the web page. From a tap, an app-store intent closes at once, and share
     * targets are checked for an installed app first. JavaScript callbacks for photo or video
     * selection are passed only for web-page links. Unrecognised modes close the ad.
     */
    private boolean handleAdUrl(BTUrl btUrl, boolean videoAllow){
        boolean ret = false;
        if(btUrl != null){
            ret = true;
            closeOnResume = videoAllow;
            if(btUrl.isIntentWithNoResult()){
                btUrl.startIntent(this, "");
                if(closeOnResume && btUrl.isAppStore()){
                    closeAd(true);
                }
            }else if(btUrl.isWebView()){
                closeOnResume = false;
                openWebView(btUrl.mParams.get("url"));
            }else if(btUrl.isCloseWeb()){
                closeAd(true);
            }else if(btUrl.isShare()){
                if (closeOnResume) {
                    String module = btUrl.mParams.get("module");
                    if ("weixin".equals(module)) {
                        if (!BTEngine.singleton().getAgencySNS().getIwxapi()
                                .isWXAppInstalled()) {
                            CommonUI.showTipInfo(this, R.string.str_weixin_not_install);
                            closeAd(true);
                            return ret;
                        }
                    } else if ("qq".equals(module)) {
                        if (!Utils.checkApkExist(this, "com.tencent.mobileqq")) {
                            CommonUI.showTipInfo(this, R.string.str_share_qq_not_installed);
                            closeAd(true);
                            return ret;
                        }
                    }
                }
                share(btUrl.mParams, true, closeOnResume);
            }else if("module".equals(btUrl.mMode)){
                Map<String, String> params = btUrl.mParams;
                String module = params.get("module");
                if("photoselect".equals(module)){
                    String cbfun = params.get("cbfun");
                    int count = 1;
                    String countStr = params.get("count");
                    if(countStr != null){
                        countStr = countStr.trim();
                        if(!TextUtils.isEmpty(countStr)){
                            // A non-numeric count makes Integer.valueOf throw
                            // NumberFormatException out of this method.
                            count = Integer.valueOf(countStr);
                        }
                    }
                    selectPhoto(count, closeOnResume ? null : cbfun);
                }else if("videoselect".equals(module)){
                    String cbfun = params.get("cbfun");
                    selectVideo(closeOnResume ? null : cbfun);
                }
            }else{
                closeAd(true);
            }
        }
        return ret;
    }

    @Override
    protected void onQQShared(String callback, int resultCode){
        if(adWebView != null){
            // The page's callback receives "0" for result code 0 and "-1" otherwise.
            adWebView.callJSFunction(callback, resultCode == 0 ? "0" : "-1");
        }
    }

    @Override
    protected void openWebView(String url){
        // Hides the image and shows progress. onProgressChanged swaps in the web view at 100
        // percent, and from then on onKeyUp passes Back through.
        adImageView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        url = Utils.addTrackIdToURL(url);
        adWebView.loadUrl(url);
    }
    @Override
    protected void onSelectCloudPhotos(List<String> pics){
        // The selection callback is used once and then cleared, so a later selection without a new
        // request goes nowhere.
        if(!TextUtils.isEmpty(mSelectJSCallback) && pics != null && !pics.isEmpty()){
            String json = list2json(pics);
            adWebView.callJSFunction(mSelectJSCallback, json);
            mSelectJSCallback = null;
        }
    }

    @Override
    protected void onSelectCloudVideo(String video){
        if(!TextUtils.isEmpty(mSelectJSCallback) && !TextUtils.isEmpty(video)){
            ArrayList<String> list = new ArrayList<String>();
            list.add(video);
            String json = list2json(list);
            adWebView.callJSFunction(mSelectJSCallback, json);
            mSelectJSCallback = null;
        }
    }

    @Override
    protected void share2weixinResult(boolean succeed){
        if(!TextUtils.isEmpty(mJSCallback) && adWebView != null)
            adWebView.callJSFunction(mJSCallback, succeed ? "0" : "-1");
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener(){
        // There is no check of the action type, so the first event inside the rectangle, usually
        // the down, triggers the click. Events are consumed unless active and outside the
        // rectangle. Without a network, an error shows and clicked stays false, so a later tap can
        // retry.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consume = true;
            // A local copy keeps the rectangle fixed through the bounds test.
            BTRect touchRect = mTouchRect;
            if(!closing && !clicked && touchRect != null){
                float left = touchRect.getX();
                float top = touchRect.getY();
                float width = touchRect.getWidth();
                float height = touchRect.getHeight();
                float x = event.getX();
                float y = event.getY();
                if(x >= left && x <= (left + width) && y >= top && y <= (top + height)){
                    if(!Utils.networkIsAvailable(AdScreenActivity.this)) {
                        CommonUI.showError(AdScreenActivity.this, 200);
                    }else {
                        clicked = true;
                        adScreenMgr.clickAdScreen();
                        handleAdUrl(mDestUrl, true);
                    }
                }else{
                    consume = false;
                }
            }
            return consume;
        }
    };

    private static final int MSG_OP_CLOSE = 0x1;
    private static final int MSG_OP_SHARE = 0x2;
    private static final int MSG_OP_SHARE_WEIXIN = 0x3;

    @Override
    protected void onHandleMsg(Message msg) {
        // The share message's obj must be the parameter map. For the WeChat message, arg1 is a
        // string resource, and success means it equals errcode_success.
        if (msg.what == MSG_OP_CLOSE) {
            closeAd(false);
        } else if (msg.what == MSG_OP_SHARE) {
            hideWaitDialog();
            share((Map<String, String>) msg.obj, false, closeOnResume);
        } else if (msg.what == MSG_OP_SHARE_WEIXIN) {
            CommonUI.showError(this, msg.arg1);
            share2weixinResult(msg.arg1 == R.string.errcode_success);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebViewEx view, String url) {
        // Returning false lets the web view load ordinary URLs itself.
        return false;
    }

    @Override
    public boolean shouldLoadingBTUrl(WebViewEx view, BTUrl btUrl) {
        // Page links pass videoAllow false, so they never set closeOnResume and they keep their
        // JavaScript callbacks.
        return handleAdUrl(btUrl, false);
    }

    @Override
    public void onPageStarted(WebViewEx view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebViewEx view, String url) {

    }

    @Override
    public void onProgressChanged(WebViewEx view, int newProgress) {
        // Only the first completion switches from the progress view to the web view.
        if(newProgress >= 100){
            if(adWebView.getVisibility() != View.VISIBLE){
                progressView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebViewEx view, String title) {

    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength){

    }

    private void closeAd(boolean force){
        // For example, the timed close after a tap (force false) does nothing. Skip (force true)
        // closes even after a tap. Any call after closing does nothing.
        if ((!clicked || force) && !closing){
            closing = true;
            finish();
            // No enter animation, and the ad fades out.
            overridePendingTransition(0, R.anim.ad_screen_fadeout);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the image is showing, super.onKeyUp is skipped for Back, so Back cannot dismiss
        // the ad before it closes itself.
        if (adImageView.getVisibility() == View.VISIBLE) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
