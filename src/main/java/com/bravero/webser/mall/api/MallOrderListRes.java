/*
 * Response carrying a List of MallOrder entries, null when absent.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class MallOrderListRes extends CommonRes {
    private List<MallOrder> list;

    public List<MallOrder> getList() {
        return list;
    }
}
