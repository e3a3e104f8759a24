package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class RelativeRecommendListRes extends CommonRes {
    private List<RelativeRecommend> list;

    public List<RelativeRecommend> getList() {
        return list;
    }
}
