package com.dw.btime.engine;

import android.content.Context;

import com.dw.cloudcommand.TaskManager;

/**
 * Base of the managers: each owns an RPC client named after it and the app context.
 */
public class BaseMgr {
    protected CloudCommand mRPCClient;
    protected Context mContext;

    public BaseMgr(String name) {
        mRPCClient = new CloudCommand(name);
    }

    /** Cancels a request this manager made; its answer is then dropped. */
    public void cancelRequest(int requestId) {
        TaskManager.getInstance().cancel(requestId);
    }

    void init(Context context) {
        mContext = context;
    }

    void release() {
    }
}
