/*
 * In-memory store of applications keyed by appKey and sessions keyed by token, both
 * ConcurrentHashMap so concurrent requests can read and write them. createSession mints and
 * registers a session, which loadbyToken, removeSession and removeSessions then find or drop.
 */
package com.bravero.webser.auth;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用与会话的存储（内存）
 */
public class AuthDAO {

	private final Map<String, AppData> apps = new ConcurrentHashMap<String, AppData>();
	private final Map<String, AppSessionData> sessions = new ConcurrentHashMap<String, AppSessionData>();
	private String webClientAppKey;

	public void addApp(AppData app) {
		apps.put(app.getAppKey(), app);
	}

	// Every version of an app shares its key here.
	public AppData loadbyAppKey(String key, Integer versionCode) {
		return apps.get(key);
	}

	/**
	 * 新建会话：随机token，未登录
	 */
	public AppSessionData createSession() {
		AppSessionData session = new AppSessionData();
		// A random UUID with its dashes stripped gives a 32-character hex token; the new session
		// has signin false and UID null.
		session.setToken(UUID.randomUUID().toString().replace("-", ""));
		sessions.put(session.getToken(), session);
		return session;
	}

	public AppSessionData loadbyToken(String token) {
		return sessions.get(token);
	}

	/**
	 * 结束会话：token失效
	 */
	public void removeSession(String token) {
		sessions.remove(token);
	}

	/**
	 * 结束用户的所有会话
	 */
	public void removeSessions(Long UID) {
		// The values iterator of a ConcurrentHashMap is weakly consistent, so removing through it
		// while other threads add sessions does not throw; a session with a null UID never
		// matches, and a null UID argument throws NullPointerException.
		for (Iterator<AppSessionData> it = sessions.values().iterator(); it.hasNext();) {
			if (UID.equals(it.next().getUID()))
				it.remove();
		}
	}

	public String getWebClientAppKey() {
		return webClientAppKey;
	}

	public void setWebClientAppKey(String webClientAppKey) {
		this.webClientAppKey = webClientAppKey;
	}
}
