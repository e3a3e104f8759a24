/*
 * Read-only record of an application's appid, appName, appKey and appSecret; AuthDAO indexes each
 * one by its appKey.
 */
package com.bravero.webser.auth;

/**
 * 接入API的应用
 */
public class AppData {

	private Integer appid;
	private String appName;
	private String appKey;
	private String appSecret;

	public Integer getAppid() {
		return appid;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}
}
