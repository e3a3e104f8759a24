package com.bravero.webser.activity.api;

import java.util.Date;
import java.util.List;

public class Activity {
    private Long actid;
    private Long BID;
    private Long owner;
    private String ownerName;
    private String des;
    private Date actiTime;
    private Date createTime;
    private Date updateTime;
    private Integer privacy;
    private String visible;
    private Integer local;
    private Integer itemNum;
    private List<ActivityItem> itemList;
    private Boolean hasPhoto;
    private Boolean hasVideo;
    private Boolean hasAudio;

    public Long getActid() {
        return actid;
    }

    public void setActid(Long actid) {
        this.actid = actid;
    }

    public Long getBID() {
        return BID;
    }

    public void setBID(Long BID) {
        this.BID = BID;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public Date getActiTime() {
        return actiTime;
    }

    public void setActiTime(Date actiTime) {
        this.actiTime = actiTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setPrivacy(Integer privacy) {
        this.privacy = privacy;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Integer getLocal() {
        return local;
    }

    public void setLocal(Integer local) {
        this.local = local;
    }

    public void setItemNum(Integer itemNum) {
        this.itemNum = itemNum;
    }

    public List<ActivityItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<ActivityItem> itemList) {
        this.itemList = itemList;
    }

    public Boolean getHasPhoto() {
        return hasPhoto;
    }

    public Boolean getHasVideo() {
        return hasVideo;
    }

    public Boolean getHasAudio() {
        return hasAudio;
    }
}
