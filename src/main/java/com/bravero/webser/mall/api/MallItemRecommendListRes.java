/*
 * Response carrying an ArrayList of MallItemRecommend entries, null when the payload omits it.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;

public class MallItemRecommendListRes extends CommonRes {
    private ArrayList<MallItemRecommend> list;

    public ArrayList<MallItemRecommend> getList() {
        return list;
    }
}
