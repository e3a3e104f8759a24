/*
 * Mutable bean for one baby: BID, nickName, birthday, gender, weight, height, blood, avatar and
 * cover strings, a secret, relationship, right and guardian values, actiNum and relativesNum, and
 * vaccTime. Each accessor reads or writes one field with no validation, and every field starts as
 * null.
 */
package com.bravero.webser.baby.api;

import java.util.Date;

public class BabyData {
    private Long BID;
    private String nickName;
    /**
     * birthday and vaccTime are mutable Dates stored by reference, so changing the caller's Date
     * changes this object.
     */
    private Date birthday;
    private String gender;
    /**
     * weight, height and blood are boxed Integers with no unit or range check here; null means
     * unset.
     */
    private Integer weight;
    private Integer height;
    private Integer blood;
    private String avatar;
    private String cover;
    private String secret;
    private Integer relationship;
    private Integer right;
    /**
     * guardian is a Boolean, so unboxing an unset value throws NullPointerException.
     */
    private Boolean guardian;
    /**
     * actiNum and relativesNum are stored values set by callers; nothing here recomputes them from
     * activities or relatives.
     */
    private Integer actiNum;
    private Integer relativesNum;
    private Date vaccTime;

    public Long getBID() {
        return BID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getBlood() {
        return blood;
    }

    public void setBlood(Integer blood) {
        this.blood = blood;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSecret() {
        return secret;
    }

    public Integer getRelationship() {
        return relationship;
    }

    public void setRelationship(Integer relationship) {
        this.relationship = relationship;
    }

    public Integer getRight() {
        return right;
    }

    public void setRight(Integer right) {
        this.right = right;
    }

    public void setGuardian(Boolean guardian) {
        this.guardian = guardian;
    }

    public Integer getActiNum() {
        return actiNum;
    }

    public void setActiNum(Integer actiNum) {
        this.actiNum = actiNum;
    }

    public Integer getRelativesNum() {
        return relativesNum;
    }

    public Date getVaccTime() {
        return vaccTime;
    }

    public void setVaccTime(Date vaccTime) {
        this.vaccTime = vaccTime;
    }

    public void setBID(Long BID) {
        this.BID = BID;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRelativesNum(Integer relativesNum) {
        this.relativesNum = relativesNum;
    }
}
