/*
 * Response carrying an ArrayList of MallOrder entries, null when the payload omits it.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;

public class MallOrdersRes extends CommonRes {
    private ArrayList<MallOrder> list;

    public ArrayList<MallOrder> getList() {
        return list;
    }
}
