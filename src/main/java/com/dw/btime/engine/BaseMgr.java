package com.dw.btime.engine;

import android.content.Context;

/**
 * Base of the managers: each owns an RPC client named after it and the app context.
 */
public class BaseMgr {
    protected CloudCommand mRPCClient;
    protected Context mContext;

    public BaseMgr(String name) {
        mRPCClient = new CloudCommand(name);
    }

    void init(Context context) {
        mContext = context;
    }

    void release() {
    }
}
