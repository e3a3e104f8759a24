// Stand-in for the app's API server: registering (/user/reg) and a forgotten password (/user/pwd/reset).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

/**
 * /user/reg: body the new user (phone or email, pwd, screenName), param code when a phone's code
 * was not checked before; signs the device in. /user/pwd/reset: param phone or email.
 */
public class UserServicePublic extends JsonController {

	private final AuthDAO authDAO;
	private final AuthService authService;
	private final StubStore store;

	public UserServicePublic(AuthDAO authDAO, AuthService authService, StubStore store) {
		this.authDAO = authDAO;
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		if (request.getRequestURI().equals("/user/reg")) {
			return Sessions.signIn(authDAO, authService,
					store.register(read(request, UserData.class), request.getParameter("code")));
		}
		String phone = request.getParameter("phone");
		store.resetPassword(phone != null ? phone : request.getParameter("email"));
		return new CommonRes();
	}
}
