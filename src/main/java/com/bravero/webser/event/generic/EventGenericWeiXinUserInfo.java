/*
 * Carries a user id together with weixin login data: access and refresh tokens, expiry, nickname,
 * sex and head image URL. Every field is a String with a plain getter and setter, so nothing here
 * parses, checks or defaults a value.
 */
package com.bravero.webser.event.generic;

public class EventGenericWeiXinUserInfo {
    private String uid;
    private String weixin_access_token;
    /**
     * Expiry is held as text, so a caller that needs a number has to parse it and handle null
     * itself.
     */
    private String weixin_expires_in;
    private String weixin_refresh_token;
    private String weixin_nickname;
    /**
     * Sex is also kept as raw text, with no mapping to named values in this class.
     */
    private String weixin_sex;
    private String weixin_headimgurl;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getWeixin_access_token() {
        return weixin_access_token;
    }

    public void setWeixin_access_token(String weixin_access_token) {
        this.weixin_access_token = weixin_access_token;
    }

    public String getWeixin_expires_in() {
        return weixin_expires_in;
    }

    public void setWeixin_expires_in(String weixin_expires_in) {
        this.weixin_expires_in = weixin_expires_in;
    }

    public String getWeixin_refresh_token() {
        return weixin_refresh_token;
    }

    public void setWeixin_refresh_token(String weixin_refresh_token) {
        this.weixin_refresh_token = weixin_refresh_token;
    }

    public String getWeixin_nickname() {
        return weixin_nickname;
    }

    public void setWeixin_nickname(String weixin_nickname) {
        this.weixin_nickname = weixin_nickname;
    }

    public String getWeixin_sex() {
        return weixin_sex;
    }

    public void setWeixin_sex(String weixin_sex) {
        this.weixin_sex = weixin_sex;
    }

    public String getWeixin_headimgurl() {
        return weixin_headimgurl;
    }

    public void setWeixin_headimgurl(String weixin_headimgurl) {
        this.weixin_headimgurl = weixin_headimgurl;
    }
}
