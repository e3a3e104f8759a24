/*
 * Finds one cookie's value by exact, case-sensitive name and returns the first match, or null when
 * none matches.
 */
package com.bravero.webser.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {

	public static String readCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies.
		if (cookies == null)
			return null;
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(name))
				return cookie.getValue();
		}
		return null;
	}
}
