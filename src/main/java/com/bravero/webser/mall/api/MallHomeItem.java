/*
 * Home page entry that exposes only its type, a boxed Integer.
 */
package com.bravero.webser.mall.api;

public class MallHomeItem {
    private Integer type;

    public Integer getType() {
        return type;
    }
}
