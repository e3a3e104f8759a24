package com.bravero.webser.web;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.stub.JsonController;

/** A web handler that needs sign-in, for the policy test. */
public class WebPolicyTestController extends JsonController {

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		return new CommonRes();
	}
}
