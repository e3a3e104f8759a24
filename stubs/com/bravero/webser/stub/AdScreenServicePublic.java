// Stand-in for the app's API server: the launch ad (/adscreen/item/get) and its visits (/adscreen/item/visit).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.adscreen.api.AdScreen;
import com.bravero.webser.adscreen.api.AdScreenRes;
import com.bravero.webser.commons.api.CommonRes;

/**
 * /adscreen/item/get: the ad showing now, its image as an address on this server (none: no data).
 * /adscreen/item/visit: param id, counted.
 */
public class AdScreenServicePublic extends JsonController {

	private final StubStore store;

	public AdScreenServicePublic(StubStore store) {
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		if (request.getRequestURI().equals("/adscreen/item/visit")) {
			store.visitAdScreen(Integer.parseInt(request.getParameter("id")));
			return new CommonRes();
		}
		AdScreenRes res = new AdScreenRes();
		AdScreen ad = store.getAdScreen();
		if (ad != null) {
			// a copy whose image address names this server
			AdScreen answer = GSON.fromJson(GSON.toJson(ad), AdScreen.class);
			answer.setImg("http://" + request.getServerName() + ":" + request.getServerPort() + ad.getImg());
			res.setData(answer);
		}
		return res;
	}
}
