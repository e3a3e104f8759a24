/*
 * Settings for one ad screen: img and url strings, a touch rectangle, a mode, count and timing
 * values, and a start and end time. Only img has a setter; every other field has a getter alone,
 * and no value is checked or derived here.
 */
package com.bravero.webser.adscreen.api;

import com.bravero.img.BTRect;

import java.util.Date;

public class AdScreen {
    private Integer id;
    private String img;
    private String url;
    /**
     * touchRt is a BTRect whose four Float parts may each be null, as may touchRt itself.
     */
    private BTRect touchRt;
    /**
     * A mode of 0 matches IAdScreen.ADSCREEN_MODE_LAUNCH.
     */
    private Integer mode;
    private Integer maxCount;
    private Integer showDuration;
    /**
     * startTime and endTime are independent Dates; nothing here checks that start comes before
     * end.
     */
    private Date startTime;
    private Date endTime;
    private Integer skipCount;
    private Integer showInterval;

    public Integer getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public BTRect getTouchRt() {
        return touchRt;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public Integer getShowDuration() {
        return showDuration;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Integer getSkipCount() {
        return skipCount;
    }

    public Integer getShowInterval() {
        return showInterval;
    }
}
