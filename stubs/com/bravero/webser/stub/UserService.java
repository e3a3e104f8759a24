// Stand-in for the app's API server: the signed-in account (/user/profile/..., password, logout, ...).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.user.api.UserData;
import com.bravero.webser.user.api.UserDataRes;

/**
 * Paths of the session's user. /user/profile/get (param uid), /user/profile/update (body the
 * fields to store), /user/password/change (params oldPwd, newPwd), /user/has/pwd (RC_NO_PASSWORD
 * when none), /user/verify (params username, pwd), /user/logout and /user/logout/all/devices (the
 * token, or all of the user's, ends), /user/unbind/phone, /user/unbind/email, /user/sns/list/get
 * (no SNS account is ever bound: their stand-ins never sign in).
 */
public class UserService extends JsonController {

	private final AuthDAO authDAO;
	private final AuthService authService;
	private final StubStore store;

	public UserService(AuthDAO authDAO, AuthService authService, StubStore store) {
		this.authDAO = authDAO;
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		AppSessionData session = authService.getSession();
		long uid = session.getUID();
		UserDataRes res = new UserDataRes();
		if (path.equals("/user/profile/get")) {
			String other = request.getParameter("uid");
			UserData user = store.getUser(other == null ? uid : Long.parseLong(other));
			if (user == null)
				throw new RcException(StubStore.RC_UNKNOWN_ACCOUNT);
			res.setUserData(user);
		} else if (path.equals("/user/profile/update")) {
			res.setUserData(store.updateProfile(uid, read(request, UserData.class)));
		} else if (path.equals("/user/password/change")) {
			store.changePassword(uid, request.getParameter("oldPwd"), request.getParameter("newPwd"));
		} else if (path.equals("/user/has/pwd")) {
			if (!store.hasPassword(uid))
				throw new RcException(StubStore.RC_NO_PASSWORD);
		} else if (path.equals("/user/verify")) {
			UserData user = store.verifyPassword(request.getParameter("username"), request.getParameter("pwd"));
			if (user.getUID() != uid)
				throw new RcException(StubStore.RC_UNKNOWN_ACCOUNT);
		} else if (path.equals("/user/logout")) {
			authDAO.removeSession(session.getToken());
		} else if (path.equals("/user/logout/all/devices")) {
			authDAO.removeSessions(uid);
		} else if (path.equals("/user/unbind/phone")) {
			store.unbindPhone(uid);
		} else if (path.equals("/user/unbind/email")) {
			store.unbindEmail(uid);
		}
		return res;
	}
}
