/*
 * Response extending CommonRes with a list of ActivityStatis plus three separate Activity
 * references, latestPhotoAct, latestVideoAct and latestLikeAct. Each of the three stands alone and
 * may be null; nothing ties them to the entries in list, and every setter keeps the reference it
 * is given.
 */
package com.bravero.webser.activity.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class ActivityStatisListRes extends CommonRes {
    private List<ActivityStatis> list;
    private Activity latestPhotoAct;
    private Activity latestVideoAct;
    private Activity latestLikeAct;

    public List<ActivityStatis> getList() {
        return list;
    }

    public Activity getLatestPhotoAct() {
        return latestPhotoAct;
    }

    public Activity getLatestVideoAct() {
        return latestVideoAct;
    }

    public Activity getLatestLikeAct() {
        return latestLikeAct;
    }

    public void setList(List<ActivityStatis> list) {
        this.list = list;
    }

    public void setLatestPhotoAct(Activity latestPhotoAct) {
        this.latestPhotoAct = latestPhotoAct;
    }

    public void setLatestVideoAct(Activity latestVideoAct) {
        this.latestVideoAct = latestVideoAct;
    }

    public void setLatestLikeAct(Activity latestLikeAct) {
        this.latestLikeAct = latestLikeAct;
    }
}
