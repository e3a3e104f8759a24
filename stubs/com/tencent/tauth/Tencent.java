// Stand-in for the Tencent QQ SDK's Tencent: no QQ account signs in here, so sign-in and shares are cancelled and API requests fail as not signed in.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    /** The SDK's code for a request without a signed-in user. */
    public static final int ERROR_NOT_SIGNED_IN = 100030;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onCancel();
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    public void requestAsync(String graphPath, Bundle params, String httpMethod, IUiListener listener) {
        listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "not signed in", null));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean handleLoginData(Intent data, IUiListener listener) {
        return false;
    }
}
