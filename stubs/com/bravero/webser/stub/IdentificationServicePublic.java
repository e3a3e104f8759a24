// Stand-in for the app's API server: phone codes and signing in by them, /identification/phone/...
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.identification.api.IdentUserDataRes;
import com.bravero.webser.identification.api.IdentValidationCodeRes;
import com.bravero.webser.user.api.UserData;

/**
 * Param phone on every path, code where a code is checked. A code is sent to the log, checked,
 * then used up by the step that signs in (or registers, /user/reg).
 */
public class IdentificationServicePublic extends JsonController {

	private final AuthDAO authDAO;
	private final AuthService authService;
	private final StubStore store;

	public IdentificationServicePublic(AuthDAO authDAO, AuthService authService, StubStore store) {
		this.authDAO = authDAO;
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		String phone = request.getParameter("phone");
		String code = request.getParameter("code");
		if (path.equals("/identification/phone/validate")) {
			if (!StubStore.isPhone(phone))
				throw new RcException(StubStore.RC_INVALID_PHONE);
			return new CommonRes();
		} else if (path.equals("/identification/phone/cert/code/send")) {
			store.sendPhoneCode(phone);
			IdentValidationCodeRes res = new IdentValidationCodeRes();
			res.setIsRegister(store.findUser(phone) != null);
			return res;
		} else if (path.equals("/identification/phone/cert/code/check")) {
			store.checkPhoneCode(phone, code);
			IdentUserDataRes res = new IdentUserDataRes();
			res.setCode(code);
			UserData user = store.findUser(phone);
			res.setUserData(user);
			res.setExistPassword(user != null && store.hasPassword(user.getUID()) ? 1 : 0);
			return res;
		} else if (path.equals("/identification/phone/cert/code/login")) {
			return Sessions.signIn(authDAO, authService, store.loginByCode(phone, code));
		} else {
			// /identification/phone/pwdreset/login
			UserData user = store.resetPasswordByCode(phone, code, request.getParameter("pwd"));
			return Sessions.signIn(authDAO, authService, user);
		}
	}
}
