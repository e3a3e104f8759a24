/*
 * Shows a web page whose address arrives in the launching intent, with a track id appended, inside
 * a WebViewEx and keeps the title bar, a progress view and an empty view in step with it. Each
 * navigation goes through the listener: until the user touches the page, or when the address
 * equals the last finished one, it loads in place; after a touch, addresses containing
 * openbrowser=1 go to an external browser. userTouched and lastUrl are shared by the touch
 * listener and the page callbacks and reset on each finished page. Handler messages hide the
 * progress view, start sharing or report a share result to page JavaScript, and the back key walks
 * the WebView history before closing.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.Utils;
import com.dw.btime.util.bturl.BTUrl;
import com.dw.btime.view.WebViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Help extends BTUrlBaseActivity {
    private WebViewEx webView;
    private TitleBar titleBar;
    private View emptyView;
    private View progressView;
    /**
     * Set on any ACTION_DOWN on the web view and cleared in onPageFinished, so only a navigation
     * that follows a touch on the finished page is treated as user-driven.
     */
    private boolean userTouched = false;
    private String lastUrl = null;
    /**
     * Set by onKeyDown, so onKeyUp acts on the back key only when its press also arrived in this
     * activity.
     */
    private boolean backPressed = false;
    /**
     * Read in onProgressChanged to decide whether the progress view has been visible long enough
     * to hide at once.
     */
    private long pageStartTime;
    private String url;
    /**
     * Lets onPageStarted ignore callbacks that arrive after onDestroy.
     */
    private boolean destroyed = false;

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BTEngine.singleton().getAgencySNS().initWeiboShareAPI(this);
        destroyed = false;
        Intent intent = getIntent();
        // Stays -1 when there is no intent or no extra, which matches none of the title cases
        // below and leaves the title to onReceivedTitle.
        int action = -1;
        if (intent != null) {
            url = intent.getStringExtra("webview_url");
            action = intent.getIntExtra("webview_action", -1);
        }

        setContentView(R.layout.help);
        emptyView = (View) findViewById(R.id.empty);
        progressView = (View) findViewById(R.id.progress);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        if (action == 0) {
            titleBar.setTitle(R.string.str_settings_help);
        } else if (action == 1) {
            titleBar.setTitle(R.string.growth_graph_help_web_title);
        } else if (action == 5) {
            titleBar.setTitle(R.string.str_event_topic_detail);
        } else if (action == 6) {
            titleBar.setTitle(R.string.str_event_topic_sponsor);
        } else if (action == 7) {
            titleBar.setTitle(R.string.str_more_backup);
        }

        webView = (WebViewEx) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11; turning it off keeps pinch zoom while
        // hiding the on-screen zoom buttons.
        if (Build.VERSION.SDK_INT >= 11)
            webView.getSettings().setDisplayZoomControls(false);
        // Copied into a final local so the anonymous listener can read it.
        final int finalAction = action;
        webView.setBTWebViewListener(new WebViewEx.BTWebViewListener() {
            @Override
            public boolean shouldLoadingBTUrl(WebViewEx view, BTUrl btUrl) {
                return loadBTUrl(btUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebViewEx view, String url) {
                // Returning true means the WebView does not load the address itself; this method
                // loads it with a track id, or hands it to a browser and loads nothing.
                if (!userTouched || url.equals(lastUrl)) {
                    setProgressVisible(true);
                    view.loadUrl(Utils.addTrackIdToURL(url));
                } else {
                    if (url.contains("openbrowser=1")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Utils.addTrackIdToURL(url)));
                        startActivity(browserIntent);
                        Utils.sendGestureBroadcast(Help.this, false);
                        Utils.sendAdScreenBroadcast(Help.this, true);
                    } else {
                        setProgressVisible(true);
                        view.loadUrl(Utils.addTrackIdToURL(url));
                    }
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebViewEx view, String title) {
                // Action 4 always takes the page title; other actions keep the title set in
                // onCreate and use the page title only when the bar has none.
                if (finalAction == 4) {
                    titleBar.setTitle(title);
                } else if (TextUtils.isEmpty(titleBar.getTitle())) {
                    titleBar.setTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebViewEx view, int newProgress) {
                // If the page took more than 500 ms the progress view hides at once; otherwise
                // message 1 hides it 500 ms after this call, e.g. a page done 200 ms after
                // starting keeps it visible until about 700 ms.
                if (newProgress == 100) {
                    long duration = System.currentTimeMillis() - pageStartTime;
                    if (duration > 500) {
                        setProgressVisible(false);
                    } else if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(1,
                                500);
                    }
                }
            }

            @Override
            public void onPageStarted(WebViewEx view, String url,
                                      Bitmap favicon) {
                if (destroyed)
                    return;
                pageStartTime = System.currentTimeMillis();
                // The start time is recorded before this early return, so untouched or repeated
                // loads are still timed.
                if (!userTouched || url.equals(lastUrl)) {
                    return;
                }
                if (url.contains("openbrowser=1")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Utils.addTrackIdToURL(url)));
                    startActivity(browserIntent);
                    Utils.sendGestureBroadcast(Help.this, false);
                    Utils.sendAdScreenBroadcast(Help.this, true);
                } else {
                    setProgressVisible(true);
                    // With no network the page is not loaded and the empty view is shown instead.
                    if (Utils.networkIsAvailable(Help.this)) {
                        view.loadUrl(Utils.addTrackIdToURL(url));
                        updateEmptyView(false, false);
                    } else {
                        setProgressVisible(false);
                        updateEmptyView(true, true);
                    }
                }
            }

            @Override
            public void onPageFinished(WebViewEx view, String url) {
                userTouched = false;
                // Stored so a later navigation to the same address loads in place even after
                // another touch.
                lastUrl = view.getUrl();
                // With history the left tool becomes a Close button; without it, a back button;
                // both close the whole activity rather than step back.
                updateLeftTool(view.canGoBack());
            }

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Downloads open the raw address, without a track id, in whatever app handles
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(browserIntent);
                Utils.sendGestureBroadcast(Help.this, false);
                Utils.sendAdScreenBroadcast(Help.this, true);
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.equals(webView)
                        && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    userTouched = true;
                }
                // Returning false lets the WebView still receive the touch for scrolling and
                // clicks.
                return false;
            }
        });
        // The track id is added only after the listener is set, for the first load below.
        url = Utils.addTrackIdToURL(url);
        if (webView != null) {
            // Nothing is loaded yet, so this normally sets up the back button.
            updateLeftTool(webView.canGoBack());
        }
        if (Utils.networkIsAvailable(Help.this)) {
            webView.loadUrl(url);
            updateEmptyView(false, false);
        } else {
            setProgressVisible(false);
            updateEmptyView(true, true);
        }
    }

    @Override
    protected void onHandleMsg(Message msg) {
        // Message 1 is the delayed hide posted by onProgressChanged.
        if (msg.what == 1) {
            setProgressVisible(false);
        } else if (msg.what == 2) {
            hideWaitDialog();
            // msg.obj is expected to be a map of share parameters; a non-empty "cbfun" entry makes
            // share run in callback mode.
            Map urlPairs = (Map) msg.obj;
            String cbFunc = null;
            if (urlPairs != null)
                cbFunc = (String) urlPairs.get("cbfun");
            share(urlPairs, false,
                    TextUtils.isEmpty(cbFunc) ? false : true);
        } else if (msg.what == 3) {
            // arg1 is a string resource id; it is shown, and only errcode_success counts as
            // success for the page callback.
            CommonUI.showError(Help.this, msg.arg1);
            share2weixinResult(msg.arg1 == R.string.errcode_success);
        }
    }

    @Override
    protected void share2weixinResult(boolean result) {
        if (!TextUtils.isEmpty(mJSCallback) && webView != null) {
            // The page callback receives "0" on success and "-1" otherwise.
            webView.callJSFunction(mJSCallback, result ? "0"
                    : "-1");
        }
    }

    @Override
    protected void closeWebview() {
        closePage();
    }

    private void updateEmptyView(boolean visible,
                                 boolean nextVisible) {
        Utils.setEmptyViewVisible(emptyView, this, visible, nextVisible);
    }

    private void updateLeftTool(boolean showBack) {
        if (showBack) {
            TextView title = (TextView) titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            if (title != null)
                title.setText(R.string.str_close);
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {

                @Override
                public void onCancel(View view) {
                    closePage();
                }
            });
        } else {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {

                @Override
                public void onBack(View view) {
                    closePage();
                }
            });
        }
    }

    private void setProgressVisible(boolean on) {
        if (progressView != null) {
            if (on) {
                // Only switches when the state actually differs; a null progress view makes this a
                // no-op.
                if (progressView.getVisibility() == View.GONE
                        || progressView.getVisibility() == View.INVISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                }
            } else if (progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key-up without a matching key-down here is not consumed and returns false.
            if (backPressed) {
                backPressed = false;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closePage();
                }
                return true;
            }
        } else
            return super.onKeyUp(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closePage() {
        finish();
    }

    @Override
    public void onRegisterMessageReceiver() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onSelectCloudPhotos(List<String> keys) {
        if (!TextUtils.isEmpty(mSelectJSCallback) && keys != null
                && !keys.isEmpty()) {
            // The callback is cleared after one use, so a later selection without a new request
            // reaches no page code; null or empty key lists leave it pending.
            String semicolonPaths = list2json(keys);
            webView.callJSFunction(mSelectJSCallback, semicolonPaths);
            mSelectJSCallback = null;
        }
    }

    @Override
    protected void onSelectCloudVideo(String path) {
        if (!TextUtils.isEmpty(mSelectJSCallback)
                && !TextUtils.isEmpty(path)) {
            // A single video path is wrapped in a one-element list so the page gets the same
            // format as for photos.
            List<String> paths = new ArrayList<String>();
            paths.add(path);
            String semicolonPaths = list2json(paths);
            webView.callJSFunction(mSelectJSCallback, semicolonPaths);
            mSelectJSCallback = null;
        }
    }

    @Override
    protected void onQQShared(String cbFunc, int result) {
        if (webView != null) {
            // Result 0 maps to "0", any other value to "-1".
            webView.callJSFunction(cbFunc, result == 0 ? "0"
                    : "-1");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 256:
                // Dialog id 256 is the wait dialog used by showWaitDialog and hideWaitDialog; it
                // cannot be cancelled, so it stays until dismissed in code.
                ProgressDialog waiting = new ProgressDialog(this);
                waiting.setMessage(getString(R.string.waiting));
                waiting.setIndeterminate(true);
                waiting.setCancelable(false);
                waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                return waiting;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 256:
                // Reapplied on each show, since a managed dialog is created once and reused.
                dialog.setCancelable(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void hideWaitDialog() {
        try {
            // dismissDialog throws IllegalArgumentException when the dialog was never shown with
            // showDialog; that case is ignored.
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view state flag is false while the activity is resumed and true while paused.
        if (webView != null)
            webView.toggleWebViewState(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null)
            webView.toggleWebViewState(true);
    }
}
