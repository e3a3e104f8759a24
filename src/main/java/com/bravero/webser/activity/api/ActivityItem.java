/*
 * Mutable bean for one item of an activity: its own itemid, the actid it belongs to, a type code,
 * a data string and a local value, each read and written directly.
 */
package com.bravero.webser.activity.api;

public class ActivityItem {
    private Long itemid;
    /**
     * actid is a plain Long; nothing here checks it against any Activity.
     */
    private Long actid;
    private Integer type;
    private String data;
    private Integer local;

    public Long getItemid() {
        return itemid;
    }

    public Long getActid() {
        return actid;
    }

    public void setActid(Long actid) {
        this.actid = actid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getLocal() {
        return local;
    }

    public void setLocal(Integer local) {
        this.local = local;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }
}
