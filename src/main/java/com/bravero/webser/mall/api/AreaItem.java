/*
 * Area entry with id, supperId, level and title, all read-only; AreaItemListRes carries a list of
 * them.
 */
package com.bravero.webser.mall.api;

public class AreaItem {
    private Integer id;
    private Integer supperId;
    private Integer level;
    private String title;

    public Integer getId() {
        return id;
    }

    public Integer getSupperId() {
        return supperId;
    }

    public Integer getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }
}
