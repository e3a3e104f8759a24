/*
 * Response carrying a list of MallAddress entries, null when the payload omits it.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class MallAddressListRes extends CommonRes {
    private List<MallAddress> list;

    public List<MallAddress> getList() {
        return list;
    }
}
