package com.dw.btime.engine;

/**
 * The last app-version answer the server gave, and when it was asked.
 */
public class UpdateVersionItem {
    private long updateTime;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
