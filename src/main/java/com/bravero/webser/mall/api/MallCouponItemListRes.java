/*
 * Coupon response carrying a list of MallCouponItem and a separate list of MallSeller; both are
 * read-only and null when absent.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;

public class MallCouponItemListRes extends CommonRes {
    private ArrayList<MallCouponItem> list;
    private ArrayList<MallSeller> sellerList;

    public ArrayList<MallCouponItem> getList() {
        return list;
    }

    public ArrayList<MallSeller> getSellerList() {
        return sellerList;
    }
}
