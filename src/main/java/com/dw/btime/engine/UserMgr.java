package com.dw.btime.engine;

/**
 * The signed-in user of this device.
 */
public class UserMgr extends BaseMgr {

    public UserMgr() {
        super("RPC-UserMgr");
    }

    public long getUID() {
        return BTEngine.singleton().getConfig().getUID();
    }

    /** Forgets the user signed in on this device; the device keeps its session token. */
    public void resetDevice() {
        BTEngine.singleton().getConfig().setUID(0);
        BTEngine.singleton().getBabyMgr().clear();
    }
}
