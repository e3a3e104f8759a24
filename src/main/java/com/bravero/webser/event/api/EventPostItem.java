/*
 * One item of a post: a type code, a data string and a local value; type is read-only here while
 * data and local can be set.
 */
package com.bravero.webser.event.api;

public class EventPostItem {
    private Integer type;
    private String data;
    private Integer local;

    public Integer getType() {
        return type;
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
}
