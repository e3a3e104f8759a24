/*
 * Response carrying a list of MallFamousBrand entries, null when the payload omits it.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class MallFamousBrandListRes extends CommonRes {
    private List<MallFamousBrand> list;

    public List<MallFamousBrand> getList() {
        return list;
    }
}
