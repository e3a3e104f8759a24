/*
 * Response for one MallGoods together with a cartCount; both are read-only and may be null.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

public class MallGoodsRes extends CommonRes {
    private MallGoods goods;
    private Integer cartCount;

    public MallGoods getGoods() {
        return goods;
    }

    public Integer getCartCount() {
        return cartCount;
    }
}
