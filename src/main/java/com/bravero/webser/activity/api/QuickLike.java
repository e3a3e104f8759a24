/*
 * Mutable bean for a quick like on an activity: actid, owner id, ownerName and a type code.
 * Nothing here stops two objects with the same actid and owner, so duplicates are left to the
 * caller.
 */
package com.bravero.webser.activity.api;

public class QuickLike {
    private Long actid;
    private Long owner;
    private String ownerName;
    private Integer type;

    public void setActid(Long actid) {
        this.actid = actid;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getActid() {
        return actid;
    }
}
