package com.dw.btime.engine;

import android.os.Bundle;

import com.bravero.webser.commons.api.AppVersionRes;
import com.bravero.webser.commons.api.ClientConfigRes;
import com.bravero.webser.commons.api.CommonRes;

import java.util.HashMap;

/**
 * App-wide requests: the app version check, the client configuration, feedback.
 */
public class CommonMgr extends BaseMgr {

    public CommonMgr() {
        super("RPC-CommonMgr");
    }

    /** Asks the server for a newer version of the app; the time of the check and the answer are kept. */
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
                    AppVersionRes res = (AppVersionRes) obj;
                    if (res != null && res.getVersionCode() != null) {
                        item.setLastVersionCode(res.getVersionCode());
                        item.setDownloadUrl(res.getDownloadUrl());
                        item.setDes(res.getDes());
                        item.setHasNewVersion(res.getVersionCode() > config.getVersionCode());
                    }
                    config.setUpdateVersionItem(item);
                }
            }

            @Override
            public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
            }
        }, null);
    }

    /** Asks the server for the client configuration (the relationship list) and keeps it. */
    public int refreshGetClientConfig() {
        return mRPCClient.runGet("/commons/client/config/get", null, ClientConfigRes.class, new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0 && obj != null) {
                    BTEngine.singleton().getConfig().setRelationshipList(((ClientConfigRes) obj).getRelationshipList());
                }
            }

            @Override
            public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
            }
        }, null);
    }

    /** Sends the user's feedback text; the answer comes on /commons/feedback. */
    public int addFeedback(String content) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("content", content);
        return mRPCClient.runPost("/commons/feedback", params, null, CommonRes.class, null);
    }

    /** Tells the server that the user recommended the app, and where (type). */
    public int reportRecommand(long uid, int type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        params.put("type", type);
        return mRPCClient.runPost("/commons/recommend/report", params, null, CommonRes.class, null);
    }
}
