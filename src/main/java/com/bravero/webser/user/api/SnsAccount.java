/*
 * Links a user uid to a social account: screen name, snsType, snsUid, snsToken and expiry. Only
 * snsType can be read back here; the other fields are write-only.
 */
package com.bravero.webser.user.api;

import java.util.Date;

public class SnsAccount {
    private Long uid;
    private String screenName;
    private Integer snsType;
    private String snsUid;
    private String snsToken;
    private Date expireDate;

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public Integer getSnsType() {
        return snsType;
    }

    public void setSnsType(Integer snsType) {
        this.snsType = snsType;
    }

    public void setSnsUid(String snsUid) {
        this.snsUid = snsUid;
    }

    public void setSnsToken(String snsToken) {
        this.snsToken = snsToken;
    }

    /**
     * Keeps the caller's Date object itself, so changing that Date afterwards changes this
     * account's expiry.
     */
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }
}
