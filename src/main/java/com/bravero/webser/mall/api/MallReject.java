/*
 * Reject record that exposes the MallOrder it refers to.
 */
package com.bravero.webser.mall.api;

public class MallReject {
    private MallOrder order;

    public MallOrder getOrder() {
        return order;
    }
}
