/*
 * Response extending CommonRes that pairs one BabyData with one UserData; each is set
 * independently and either may be null.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

public class BindRelativeRes extends CommonRes {
    private BabyData babyData;
    private UserData userData;

    public BabyData getBabyData() {
        return babyData;
    }

    public void setBabyData(BabyData babyData) {
        this.babyData = babyData;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
