/*
 * Recommended item that exposes only its numIId, a read-only boxed Long.
 */
package com.bravero.webser.mall.api;

public class MallItemRecommend {
    private Long numIId;

    public Long getNumIId() {
        return numIId;
    }
}
