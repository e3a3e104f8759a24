/*
 * Item property that exposes only its name, a read-only string.
 */
package com.bravero.webser.mall.api;

public class MallItemProp {
    private String name;

    public String getName() {
        return name;
    }
}
