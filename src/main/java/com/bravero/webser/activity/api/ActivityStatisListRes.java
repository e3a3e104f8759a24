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
}
