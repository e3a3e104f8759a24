/*
 * Shows the policy page in a WebViewEx with JavaScript and zoom enabled. Every URL it loads gets a
 * track id added. After each page finishes, the title bar's left button is rebuilt from the web
 * history: close when there is history, back when there is none, and both finish the activity. The
 * hardware back key steps back through the web history first and finishes only when there is none.
 * onResume and onPause pass false and true to the view's toggleWebViewState.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dw.btime.util.Utils;
import com.dw.btime.util.bturl.BTUrl;
import com.dw.btime.view.WebViewEx;

public class Policy extends BaseActivity {

    private TitleBar titleBar;
    private WebViewEx webView;
    private View progressView;

    /**
     * The title bar button always finishes the screen; only the hardware back key walks the web
     * history. With history, the cancel tool is relabelled as close.
     */
    private void updateBackButton(boolean canGoBack) {
        if(canGoBack){
            TextView tv = (TextView)titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            if(tv!=null){
                tv.setText(R.string.str_close);
            }
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    finish();
                }
            });
        }else{
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    finish();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_disclaimer);
        webView = (WebViewEx) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setBTWebViewListener(new WebViewEx.BTWebViewListener() {
            @Override
            public void onPageStarted(WebViewEx view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebViewEx view, String url) {
                // Runs after every page load, so the left button tracks the current history depth.
                updateBackButton(view.canGoBack());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebViewEx view, String url) {
                // Each link is reloaded in this same view with the track id added. Returning true
                // stops the view from also loading the original URL. The progress view is shown
                // until progress reaches 100.
                view.loadUrl(Utils.addTrackIdToURL(url));
                progressView.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean shouldLoadingBTUrl(WebViewEx view, BTUrl btUrl) {
                return false;
            }

            @Override
            public void onReceivedTitle(WebViewEx view, String title) {
            }

            @Override
            public void onProgressChanged(WebViewEx view, int newProgress) {
                // Only a complete load hides the indicator; partial progress leaves it visible.
                if (newProgress == 100) {
                    progressView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });
        webView.loadUrl(Utils.addTrackIdToURL("https://www.appsite.example/app/policy.html"));

        if (webView != null) {
            // Sets the first left button before any page has finished loading.
            updateBackButton(webView.canGoBack());
        }
        progressView = findViewById(R.id.progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so the default activity back handling never runs
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRegisterMessageReceiver() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Passes false on resume; onPause passes true, so the two calls always come in pairs.
            webView.toggleWebViewState(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.toggleWebViewState(true);
        }
    }
}
