/*
 * Identification response giving a code string, an existPassword value and the matching UserData;
 * all three are settable and null when absent.
 */
package com.bravero.webser.identification.api;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

public class IdentUserDataRes extends CommonRes {
    private String code;
    /**
     * existPassword is an Integer, not a Boolean, so it may be null or any number; check for null
     * before unboxing.
     */
    private Integer existPassword;
    private UserData userData;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getExistPassword() {
        return existPassword;
    }

    public void setExistPassword(Integer existPassword) {
        this.existPassword = existPassword;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
