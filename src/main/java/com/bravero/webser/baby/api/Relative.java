/*
 * Mutable bean linking a user to a baby: its own ID, the UID and BID, a title and rsName, a
 * relationship code, right and guardian values, an avatar, and visitNum with visitTime.
 */
package com.bravero.webser.baby.api;

import java.util.Date;

public class Relative {
    private Long ID;
    private Long UID;
    /**
     * UID and BID are plain Long keys; nothing here checks that they refer to an existing user or
     * baby.
     */
    private Long BID;
    private String title;
    private String rsName;
    private Integer relationship;
    /**
     * right and relationship are boxed Integers with no range check here, and each starts null.
     */
    private Integer right;
    private Boolean guardian;
    private String avatar;
    /**
     * visitNum and visitTime are set separately, so nothing keeps the count in step with the time.
     */
    private Integer visitNum;
    /**
     * visitTime is a mutable Date held by reference.
     */
    private Date visitTime;

    public Long getID() {
        return ID;
    }

    public Long getUID() {
        return UID;
    }

    public void setUID(Long UID) {
        this.UID = UID;
    }

    public void setBID(Long BID) {
        this.BID = BID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRsName() {
        return rsName;
    }

    public void setRsName(String rsName) {
        this.rsName = rsName;
    }

    public Integer getRelationship() {
        return relationship;
    }

    public void setRelationship(Integer relationship) {
        this.relationship = relationship;
    }

    public void setRight(Integer right) {
        this.right = right;
    }

    public void setGuardian(Boolean guardian) {
        this.guardian = guardian;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getVisitNum() {
        return visitNum;
    }

    public Date getVisitTime() {
        return visitTime;
    }

    public void setVisitNum(Integer visitNum) {
        this.visitNum = visitNum;
    }

    public void setVisitTime(Date visitTime) {
        this.visitTime = visitTime;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Long getBID() {
        return BID;
    }

    public Integer getRight() {
        return right;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
