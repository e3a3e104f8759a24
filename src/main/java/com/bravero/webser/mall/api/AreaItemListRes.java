/*
 * Response carrying a list of AreaItem entries; the list is null when absent.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class AreaItemListRes extends CommonRes {
    private List<AreaItem> list;

    public List<AreaItem> getList() {
        return list;
    }
}
