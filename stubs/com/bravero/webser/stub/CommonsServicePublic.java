// Stand-in for the app's API server: feedback, app versions, the client configuration, recommendations (/commons/*).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.AppVersionRes;
import com.bravero.webser.commons.api.ClientConfigRes;
import com.bravero.webser.commons.api.CommonRes;

/**
 * /commons/feedback: param content, kept with the session's user; empty: RC_EMPTY_FEEDBACK.
 * /commons/app/update: param app, answered with the newest version the data names (none: no
 * versionCode). /commons/client/config/get: the relationship list. /commons/recommend/report:
 * param type (where the app was recommended), counted.
 */
public class CommonsServicePublic extends JsonController {

	private final AuthService authService;
	private final StubStore store;

	public CommonsServicePublic(AuthService authService, StubStore store) {
		this.authService = authService;
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri.equals("/commons/feedback")) {
			store.addFeedback(authService.getSession().getUID(), request.getParameter("content"));
			return new CommonRes();
		}
		if (uri.equals("/commons/recommend/report")) {
			store.addRecommendation(Integer.parseInt(request.getParameter("type")));
			return new CommonRes();
		}
		if (uri.equals("/commons/app/update")) {
			AppVersionRes res = new AppVersionRes();
			StubStore.AppVersion version = store.getAppVersion(request.getParameter("app"));
			if (version != null) {
				res.setVersionCode(version.versionCode);
				res.setDownloadUrl(version.downloadUrl);
				res.setDes(version.des);
			}
			return res;
		}
		ClientConfigRes res = new ClientConfigRes();
		res.setRelationshipList(store.getRelationships());
		return res;
	}
}
