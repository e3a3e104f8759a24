/*
 * Resolves the session for the current request two ways: getSession keeps one AppSessionData per
 * request in Spring's request attributes, while getWebAppSession looks up a stored session by a
 * token read from a cookie.
 */
package com.bravero.webser.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.bravero.webser.util.CookieUtil;

/**
 * 当前请求的会话
 */
public class AuthService {

	private static final String SESSION_ATTR = AuthService.class.getName() + ".session";

	@Autowired
	private AuthDAO authDAO;

	/**
	 * 当前请求的会话对象，每个请求一个
	 */
	public AppSessionData getSession() {
		// currentRequestAttributes throws IllegalStateException when no request is bound to the
		// thread, so this works only inside request handling.
		RequestAttributes attrs = RequestContextHolder.currentRequestAttributes();
		AppSessionData session = (AppSessionData) attrs.getAttribute(SESSION_ATTR, RequestAttributes.SCOPE_REQUEST);
		// The first call in a request creates an empty, signed-out session and stores it, so later
		// calls in that request get the same object; it is not put into AuthDAO.
		if (session == null) {
			session = new AppSessionData();
			attrs.setAttribute(SESSION_ATTR, session, RequestAttributes.SCOPE_REQUEST);
		}
		return session;
	}

	/**
	 * Web端会话：token取自cookie
	 */
	public AppSessionData getWebAppSession(HttpServletRequest request, HttpServletResponse response) {
		String token = CookieUtil.readCookie(request, "btime.session.token");
		if (token == null || token.isEmpty())
			return null;
		// Also null when the token is not held in AuthDAO.
		return authDAO.loadbyToken(token);
	}
}
