/*
 * Response wrapping one UserData; setUserData stores the object without copying it.
 */
package com.bravero.webser.user.api;

import com.bravero.webser.commons.api.CommonRes;

public class UserDataRes extends CommonRes {
    private UserData userData;

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
