// Stand-in for the app's API server: the user's reminder switches (/remind/user/config/set).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.remind.api.UserRemindConfig;

/**
 * Body: the UserRemindConfig, kept for the signed-in user.
 */
public class RemindService extends JsonController {

	private final AuthService authService;
	private final StubStore store;

	public RemindService(AuthService authService, StubStore store) {
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		store.setRemindConfig(authService.getSession().getUID(), read(request, UserRemindConfig.class));
		return new CommonRes();
	}
}
