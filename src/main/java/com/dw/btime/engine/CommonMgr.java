package com.dw.btime.engine;

import android.os.Bundle;

import com.bravero.webser.commons.api.AppVersionRes;

import java.util.HashMap;

/**
 * App-wide requests: the app version check.
 */
public class CommonMgr extends BaseMgr {

    public CommonMgr() {
        super("RPC-CommonMgr");
    }

    /** Asks the server for a newer version of the app; the time of the check is kept. */
    public int checkAppVersion(String app, int versionCode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app", app);
        params.put("versionCode", versionCode);
        return mRPCClient.runGet("/commons/app/update", params, AppVersionRes.class, new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    Config config = BTEngine.singleton().getConfig();
                    UpdateVersionItem item = config.getUpdateVersionItem();
                    item.setUpdateTime(System.currentTimeMillis());
                    config.setUpdateVersionItem(item);
                }
            }

            @Override
            public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
            }
        }, null);
    }
}
