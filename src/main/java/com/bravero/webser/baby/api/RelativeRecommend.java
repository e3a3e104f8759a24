/*
 * Mutable bean for one recommendation tied to a baby: bid, recUid and recNickName, a status and a
 * type code, an addTime and a data string, each set and read on its own.
 */
package com.bravero.webser.baby.api;

import java.util.Date;

public class RelativeRecommend {
    private Long bid;
    /**
     * recUid and recNickName are set independently, so nothing here keeps the name in step with
     * the id.
     */
    private Long recUid;
    /**
     * status and type are boxed Integers with no range check; null means unset.
     */
    private Integer status;
    private Integer type;
    private String recNickName;
    /**
     * addTime is a mutable Date stored by reference.
     */
    private Date addTime;
    private String data;

    public Long getBid() {
        return bid;
    }

    public Long getRecUid() {
        return recUid;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getType() {
        return type;
    }

    public String getRecNickName() {
        return recNickName;
    }

    public Date getAddTime() {
        return addTime;
    }

    public String getData() {
        return data;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public void setRecUid(Long recUid) {
        this.recUid = recUid;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRecNickName(String recNickName) {
        this.recNickName = recNickName;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public void setData(String data) {
        this.data = data;
    }
}
