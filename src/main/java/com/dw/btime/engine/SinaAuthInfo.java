package com.dw.btime.engine;

/**
 * The Sina Weibo authorization kept in Config for sharing; expires is a string of seconds as the
 * SDK gives it.
 */
public class SinaAuthInfo {
    private String snsUid;
    private String token;
    private String expires;
    private long authTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSnsUid(String snsUid) {
        this.snsUid = snsUid;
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
