/*
 * Mutable bean for activity statistics under a bid and an Integer date, with a total count,
 * separate photo, video and audio counts, an update time and a list of Activity. No value is
 * computed here: count and the three media counts are whatever a caller sets, so nothing keeps
 * them consistent with actList or with each other.
 */
package com.bravero.webser.activity.api;

import java.util.Date;
import java.util.List;

public class ActivityStatis {
    private Long bid;
    /**
     * date is a boxed Integer rather than a java.util.Date, so it carries no time part and null
     * means unset.
     */
    private Integer date;
    private Integer count;
    private Integer photoNum;
    private Integer videoNum;
    private Integer audioNum;
    private Date updateTime;
    /**
     * actList is held by reference and its getter returns that same list.
     */
    private List<Activity> actList;

    public Long getBid() {
        return bid;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public Integer getDate() {
        return date;
    }

    public void setDate(Integer date) {
        this.date = date;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getPhotoNum() {
        return photoNum;
    }

    public void setPhotoNum(Integer photoNum) {
        this.photoNum = photoNum;
    }

    public Integer getVideoNum() {
        return videoNum;
    }

    public void setVideoNum(Integer videoNum) {
        this.videoNum = videoNum;
    }

    public Integer getAudioNum() {
        return audioNum;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public List<Activity> getActList() {
        return actList;
    }

    public void setActList(List<Activity> actList) {
        this.actList = actList;
    }

    public void setAudioNum(Integer audioNum) {
        this.audioNum = audioNum;
    }
}
