/*
 * Login response holding a token string, the UserData and a newUser flag.
 */
package com.bravero.webser.user.api;

import com.bravero.webser.commons.api.CommonRes;

public class LoginRes extends CommonRes {
    private String token;
    private UserData userData;
    /**
     * newUser is a primitive with no setter, so it reads false whenever nothing has assigned it.
     */
    private boolean newUser;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public boolean isNewUser() {
        return newUser;
    }
}
