// Stand-in for the app's API server: binding a phone or email to the signed-in account.
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserDataRes;

/**
 * /identification/phone/rebind: params phone, code, pwd (optional).
 * /identification/email/rebind: params email, pwd (needed when the account has none).
 */
public class IdentificationService extends JsonController {

	private final AuthService authService;
	private final StubStore store;

	public IdentificationService(AuthService authService, StubStore store) {
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		long uid = authService.getSession().getUID();
		String pwd = request.getParameter("pwd");
		UserDataRes res = new UserDataRes();
		if (request.getRequestURI().equals("/identification/phone/rebind"))
			res.setUserData(store.rebindPhone(uid, request.getParameter("phone"), request.getParameter("code"), pwd));
		else
			res.setUserData(store.bindEmail(uid, request.getParameter("email"), pwd));
		return res;
	}
}
