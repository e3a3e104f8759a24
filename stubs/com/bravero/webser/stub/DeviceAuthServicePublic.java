// Stand-in for the app's API server: device auth, GET /auth.
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.LoginRes;

/**
 * Param devId. Opens a session with a new token and no user.
 */
public class DeviceAuthServicePublic extends JsonController {

	private final AuthDAO authDAO;

	public DeviceAuthServicePublic(AuthDAO authDAO) {
		this.authDAO = authDAO;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		LoginRes res = new LoginRes();
		res.setToken(authDAO.createSession().getToken());
		logger.info("device " + request.getParameter("devId") + " got a session");
		return res;
	}
}
