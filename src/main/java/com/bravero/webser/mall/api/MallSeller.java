/*
 * Seller entry that exposes only its sid, a read-only boxed Long.
 */
package com.bravero.webser.mall.api;

public class MallSeller {
    private Long sid;

    public Long getSid() {
        return sid;
    }
}
