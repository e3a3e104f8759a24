/*
 * Wraps a pushed batch: a sender id, a push time, a count kept as text and a list of data records,
 * each held through a plain getter and setter.
 */
package com.bravero.webser.mall.api;

import java.util.List;

public class MallKdGoldSysInfo {
    private String EBusinessID;
    private String PushTime;
    /**
     * Count is a String and is never compared with the size of Data, so nothing here keeps the two
     * in step.
     */
    private String Count;
    private List<MallKdGoldDataInfo> Data;

    public String getEBusinessID() {
        return EBusinessID;
    }

    public void setEBusinessID(String EBusinessID) {
        this.EBusinessID = EBusinessID;
    }

    public String getPushTime() {
        return PushTime;
    }

    public void setPushTime(String pushTime) {
        PushTime = pushTime;
    }

    public String getCount() {
        return Count;
    }

    public void setCount(String count) {
        Count = count;
    }

    public List<MallKdGoldDataInfo> getData() {
        return Data;
    }

    public void setData(List<MallKdGoldDataInfo> data) {
        Data = data;
    }
}
