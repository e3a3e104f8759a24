/*
 * Response carrying a list of MallGoods entries, null when the payload omits it.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class MallGoodsListRes extends CommonRes {
    private List<MallGoods> list;

    public List<MallGoods> getList() {
        return list;
    }
}
