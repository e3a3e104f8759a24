package com.dw.btime.engine;

import android.os.Bundle;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BindRelativeRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The babies the signed-in user is bound to.
 */
public class BabyMgr extends BaseMgr {
    private final List<BabyData> mBabyList = new ArrayList<BabyData>();

    public BabyMgr() {
        super("RPC-BabyMgr");
    }

    public synchronized List<BabyData> getBabyList() {
        return new ArrayList<BabyData>(mBabyList);
    }

    public synchronized BabyData getBaby(long bid) {
        for (BabyData baby : mBabyList) {
            if (baby.getBID() != null && baby.getBID() == bid) {
                return baby;
            }
        }
        return null;
    }

    synchronized void clear() {
        mBabyList.clear();
    }

    private synchronized void putBaby(BabyData baby) {
        BabyData old = getBaby(baby.getBID());
        if (old != null) {
            mBabyList.remove(old);
        }
        mBabyList.add(baby);
    }

    /** Binds the current user (or, signed out, this device) to the baby of an invite code. */
    public int addCurUser(String inviteCode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("inviteCode", inviteCode);
        return mRPCClient.runPost("/baby/relative/add/current_user", params, null, BindRelativeRes.class,
                new CloudCommand.OnResponseListener() {
                    @Override
                    public void onResponse(int what, int rc, Object obj) {
                        if (rc == 0 && obj != null) {
                            BindRelativeRes res = (BindRelativeRes) obj;
                            if (res.getBabyData() != null && res.getBabyData().getBID() != null) {
                                putBaby(res.getBabyData());
                            }
                            if (res.getUserData() != null && res.getUserData().getUID() != null) {
                                BTEngine.singleton().getConfig().setUID(res.getUserData().getUID());
                            }
                        }
                    }

                    @Override
                    public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
                    }
                });
    }
}
