// Stand-in for the app's API server: bind by invite code, /baby/relative/add/current_user.
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.baby.api.BindRelativeRes;
import com.bravero.webser.commons.api.CommonRes;

/**
 * Param inviteCode. Binds the session's user (made now for a device never signed in) to the
 * code's baby.
 */
public class RelativeAddCurrentUserPublic extends JsonController {

	private final AuthDAO authDAO;
	private final AuthService authService;
	private final StubStore store;

	public RelativeAddCurrentUserPublic(AuthDAO authDAO, AuthService authService, StubStore store) {
		this.authDAO = authDAO;
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		AppSessionData current = authService.getSession();
		// The stored session, so a user made here stays signed in on later requests.
		AppSessionData stored = authDAO.loadbyToken(current.getToken());
		BindRelativeRes res = new BindRelativeRes();
		res.setBabyData(store.useInviteCode(stored, request.getParameter("inviteCode")));
		res.setUserData(store.getUser(stored.getUID()));
		current.setUID(stored.getUID());
		current.setSignin(true);
		return res;
	}
}
