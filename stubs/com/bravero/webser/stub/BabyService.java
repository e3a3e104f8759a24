// Stand-in for the app's API server: a baby of the signed-in user (/baby/info/get).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.baby.api.BabyDataRes;
import com.bravero.webser.commons.api.CommonRes;

/**
 * /baby/info/get (param bid): the baby as the user sees it, when the user is bound to it.
 */
public class BabyService extends JsonController {

	private final AuthService authService;
	private final StubStore store;

	public BabyService(AuthService authService, StubStore store) {
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		BabyDataRes res = new BabyDataRes();
		res.setBabyData(store.babyFor(authService.getSession().getUID(), Long.parseLong(request.getParameter("bid"))));
		return res;
	}
}
