/*
 * Per-client session state holding a UID, appID, AppData, sign-in flag, channel and token; AuthDAO
 * keys stored sessions by token.
 */
package com.bravero.webser.auth;

/**
 * 客户端会话：token对应的用户与应用
 */
public class AppSessionData {

	private Long UID;
	private Integer appID;
	private AppData appData;
	private boolean signin;
	private Integer channel;
	private String token;

	/**
	 * Copies all six fields from data onto this object; appData is shared by reference rather than
	 * cloned, and a null data throws NullPointerException.
	 */
	public void InitData(AppSessionData data) {
		this.UID = data.UID;
		this.appID = data.appID;
		this.appData = data.appData;
		this.signin = data.signin;
		this.channel = data.channel;
		this.token = data.token;
	}

	public Long getUID() {
		return UID;
	}

	public void setUID(Long UID) {
		this.UID = UID;
	}

	public void setAppID(Integer appID) {
		this.appID = appID;
	}

	public void setAppData(AppData appData) {
		this.appData = appData;
	}

	public void setSignin(boolean signin) {
		this.signin = signin;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
