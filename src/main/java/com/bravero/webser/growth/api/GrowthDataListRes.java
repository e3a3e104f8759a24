/*
 * Response carrying a list of GrowthData records; setList keeps the caller's list itself rather
 * than a copy.
 */
package com.bravero.webser.growth.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class GrowthDataListRes extends CommonRes {
    private List<GrowthData> list;

    public List<GrowthData> getList() {
        return list;
    }

    public void setList(List<GrowthData> list) {
        this.list = list;
    }
}
