/*
 * Profile of one user as a mutable bean: UID, display and contact fields, pwd, accountType,
 * birthday, place fields and des. Each of the thirteen fields has a plain getter and setter with
 * no checks, so any of them may be null, and setting one never touches another.
 */
package com.bravero.webser.user.api;

import java.util.Date;

public class UserData {
    /**
     * The field name UID is all capitals; java.beans introspection keeps the property name UID for
     * getUID and setUID because the name's first two letters are capitals.
     */
    private Long UID;
    private String screenName;
    private String avatar;
    private String gender;
    private String phone;
    private String email;
    private String pwd;
    /**
     * accountType is boxed, so an absent value is null and unboxing it would throw.
     */
    private Integer accountType;
    private Date birthday;
    private String province;
    private String city;
    private String location;
    private String des;

    public Long getUID() {
        return UID;
    }

    public void setUID(Long UID) {
        this.UID = UID;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public Integer getAccountType() {
        return accountType;
    }

    public void setAccountType(Integer accountType) {
        this.accountType = accountType;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * Stores the Date reference as given, so changing that Date later changes this birthday too.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
