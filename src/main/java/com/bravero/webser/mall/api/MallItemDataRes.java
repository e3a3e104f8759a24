/*
 * Response for one MallItemData plus the server's time as a Date; both are read-only and nullable.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.Date;

public class MallItemDataRes extends CommonRes {
    private MallItemData item;
    private Date serverTime;

    public MallItemData getItem() {
        return item;
    }

    public Date getServerTime() {
        return serverTime;
    }
}
