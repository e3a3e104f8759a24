package com.dw.btime.engine;

/**
 * The QQ authorization kept in Config for sharing; expires is a string of seconds as the SDK gives
 * it.
 */
public class QQAuthInfo {
    private String openId;
    private String token;
    private String expires;
    private long authTime;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }
}
