/*
 * Mall address with an id and an isDefault flag; only isDefault can be changed, and it may be
 * null.
 */
package com.bravero.webser.mall.api;

public class MallAddress {
    private Long id;
    private Boolean isDefault;

    public Long getId() {
        return id;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }
}
