package com.dw.btime.util.bturl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-app link of the form btime://mode?key=value&..., as the app's web pages and ads carry
 * them. Modes: webview (url), closewebview, share (module, title, summary, weburl, imgurl, ...),
 * module (module=photoselect|videoselect, cbfun, count), intent (url, opened outside the app)
 * and appstore (package, opened in the app store).
 */
public class BTUrl {
    public static final String SCHEME = "btime";

    public String mMode;
    public Map<String, String> mParams = new HashMap<String, String>();

    /** null when url is no in-app link. */
    public static BTUrl parser(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        BTUrl btUrl = new BTUrl();
        btUrl.mMode = uri.getHost();
        for (String key : uri.getQueryParameterNames()) {
            btUrl.mParams.put(key, uri.getQueryParameter(key));
        }
        return btUrl;
    }

    public boolean isWebView() {
        return "webview".equals(mMode);
    }

    public boolean isCloseWeb() {
        return "closewebview".equals(mMode);
    }

    public boolean isShare() {
        return "share".equals(mMode);
    }

    public boolean isAppStore() {
        return "appstore".equals(mMode);
    }

    /** A link that leaves the app and brings nothing back. */
    public boolean isIntentWithNoResult() {
        return "intent".equals(mMode) || isAppStore();
    }

    /** Opens the link's target; source names the screen it came from (for statistics). */
    public void startIntent(Context context, String source) {
        Uri target;
        if (isAppStore()) {
            target = Uri.parse("market://details?id=" + mParams.get("package"));
        } else if (!TextUtils.isEmpty(mParams.get("url"))) {
            target = Uri.parse(mParams.get("url"));
        } else {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, target);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
