/*
 * Response extending CommonRes with a list of BabyData, stored and returned by reference.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class BabyListRes extends CommonRes {
    private List<BabyData> list;

    public List<BabyData> getList() {
        return list;
    }

    public void setList(List<BabyData> list) {
        this.list = list;
    }
}
