package com.bravero.webser.baby.api;

import java.util.Date;

public class RelativeRecommend {
    private Long bid;
    private Long recUid;
    private Integer status;
    private Integer type;
    private String recNickName;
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
}
