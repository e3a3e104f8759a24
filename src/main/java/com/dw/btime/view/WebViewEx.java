/*
 * Extends WebView so that page, progress, title and download events all go to a single
 * BTWebViewListener, and scroll changes go to an OnScrollChangedListener. Each constructor calls
 * initClients, which installs the two inner clients and makes this view its own download listener.
 * Link clicks are parsed as BTUrl. Intent links are started directly, web-view links on an ad
 * screen load their url parameter in place, and other links go to the listener. The view also
 * offers a helper that builds javascript: calls, and a pause/resume switch done through
 * reflection.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dw.btime.util.bturl.BTUrl;

import java.lang.reflect.Method;

public class WebViewEx extends WebView implements DownloadListener {

    private OnScrollChangedListener scrollListener;
    private BTWebViewListener btListener;
    /**
     * When true, BTUrl web-view links are opened in this view instead of being passed to the
     * listener.
     */
    private boolean adScreen = false;
    private Context context;

    public WebViewEx(Context context) {
        super(context);
        this.context = context;
        initClients();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initClients();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initClients();
    }

    /**
     * Shared by all three constructors, so every instance forwards events the same way.
     */
    private void initClients() {
        setWebChromeClient(new ChromeClient());
        setWebViewClient(new PageClient());

        setDownloadListener(this);
    }

    public void setIsAdScreen(boolean isAdScreen) {
        adScreen = isAdScreen;
    }

    /**
     * Arguments are joined into the call as they are, with no quoting, so callers must pass
     * JavaScript literals. ("f", "1", "2") loads "javascript:f(1, 2);". Empty arguments before the
     * last are skipped, so ("f", "1", "", "3") gives f(1, 3), and passing no arguments gives f().
     */
    public void callJSFunction(String functionName, String... args) {
        if(TextUtils.isEmpty(functionName)){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:" + functionName + "(");
        if(args != null && args.length > 0){
            int i;
            for(i = 0; i <= args.length - 2; i++){
                if(!TextUtils.isEmpty(args[i])){
                    sb.append(args[i] + ", ");
                }
            }
            // After the loop, i equals args.length - 1, so the last argument is always appended
            // and never followed by a comma.
            sb.append(args[i]);
        }
        sb.append(");");
        loadUrl(sb.toString());
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.OnScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public void setBTWebViewListener(BTWebViewListener listener) {
        btListener = listener;
    }

    /**
     * Any exception thrown while intercepting a touch is swallowed, and false is returned, so the
     * touch passes on to child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            ret = false;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public static interface OnScrollChangedListener {
        public void OnScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * The single sink for events from the web view and its inner clients. It is set through
     * setBTWebViewListener.
     */
    public static interface BTWebViewListener {
        public void onReceivedTitle(WebViewEx view, String title);

        public boolean shouldLoadingBTUrl(WebViewEx view, BTUrl btUrl);

        public boolean shouldOverrideUrlLoading(WebViewEx view, String url);

        public void onProgressChanged(WebViewEx view, int newProgress);

        public void onPageFinished(WebViewEx view, String url);

        public void onPageStarted(WebViewEx view, String url, Bitmap favicon);

        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength);
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (btListener != null) {
                btListener.onProgressChanged(WebViewEx.this, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (btListener != null) {
                btListener.onReceivedTitle(WebViewEx.this, title);
            }
        }
    }

    class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handle = false;
            BTUrl btUrl = BTUrl.parser(url);
            if (btListener != null) {
                if (btUrl != null) {
                    if (btUrl.isIntentWithNoResult()) {
                        btUrl.startIntent(context, "");
                        handle = true;
                    } else if (btUrl.isWebView() && adScreen) {
                        // Loads the url parameter of the BTUrl inside this same view.
                        String targetUrl = btUrl.mParams.get("url");
                        view.loadUrl(targetUrl);
                        handle = true;
                    } else {
                        handle = btListener.shouldLoadingBTUrl(WebViewEx.this, btUrl);
                    }
                } else {
                    handle = btListener.shouldOverrideUrlLoading(WebViewEx.this, url);
                }
            }
            return handle;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (btListener != null) {
                btListener.onPageStarted(WebViewEx.this, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (btListener != null) {
                btListener.onPageFinished(WebViewEx.this, url);
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        if (btListener != null) {
            btListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    /**
     * Looks up WebView's onPause or onResume by reflection and invokes it on this view. Any
     * failure is ignored, so the call may do nothing.
     */
    public void toggleWebViewState(boolean pause){
        try {
            Class cls = Class.forName("android.webkit.WebView");
            Method getSize = cls.getMethod(pause ? "onPause" : "onResume",(Class[])null);
            getSize.invoke(this, (Object[])null);
        } catch (Exception e) {
        }
    }
}
