/*
 * Mall order with a read-only oid and a status code plus its display text. status and statusText
 * are set separately, and setting one never changes the other.
 */
package com.bravero.webser.mall.api;

public class MallOrder {
    private Long oid;
    private Integer status;
    private String statusText;

    public Long getOid() {
        return oid;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
