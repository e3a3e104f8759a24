/*
 * Response holding one count, a boxed Integer that may be null.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

public class MallGoodsCountRes extends CommonRes {
    private Integer count;

    public Integer getCount() {
        return count;
    }
}
