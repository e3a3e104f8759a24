/*
 * Plain holder for one signed-in account: screen name, open id, token, expiry and auth time, with
 * no checks or conversions.
 */
package com.dw.btime.engine;

public class QQAccount {
    private String screenName;  
    private String openId;	                
	private String token;
	private String expires;  
	/**
	 * expires is kept as a String that nothing here parses; authTime is a primitive, so it reads 0
	 * until set while the Strings read null.
	 */
	private long   authTime;
    public String getScreenName() {
		return screenName;
	}
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	public String getOpenId() {
		return openId;
	}
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	public String getToken() {
		return token;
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
