// Stand-in for the app's API server: the file configuration (/file/config/get), its farms on this server.
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FarmData;
import com.bravero.webser.file.api.FileConfigRes;

/**
 * /file/config/get: the farms (their url made an address on this server) and the file types.
 */
public class FileServicePublic extends JsonController {

	private final StubStore store;

	public FileServicePublic(StubStore store) {
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		FileConfigRes res = GSON.fromJson(GSON.toJson(store.getFileConfig()), FileConfigRes.class);
		for (FarmData farm : res.getFarmDataList()) {
			farm.setUrl("http://" + request.getServerName() + ":" + request.getServerPort() + farm.getUrl());
		}
		return res;
	}
}
