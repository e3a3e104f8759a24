/*
 * Goods entry that exposes only its gid, a read-only boxed Long.
 */
package com.bravero.webser.mall.api;

public class MallGoods {
    private Long gid;

    public Long getGid() {
        return gid;
    }
}
