// Stand-in for the app's API server: signs the request's device session in to an account.
package com.bravero.webser.stub;

import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.user.api.LoginRes;
import com.bravero.webser.user.api.UserData;

final class Sessions {

	private Sessions() {
	}

	/** The device's token now stands for the user; answered with the token and the user. */
	static LoginRes signIn(AuthDAO authDAO, AuthService authService, UserData user) {
		AppSessionData current = authService.getSession();
		AppSessionData stored = authDAO.loadbyToken(current.getToken());
		stored.setUID(user.getUID());
		current.setUID(user.getUID());
		current.setSignin(true);
		LoginRes res = new LoginRes();
		res.setToken(current.getToken());
		res.setUserData(user);
		return res;
	}
}
