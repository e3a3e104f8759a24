// Stand-in for the app's API server: base of its handlers, answering a DTO as JSON.
package com.bravero.webser.stub;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import com.bravero.webser.commons.api.CommonRes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A handler bean whose own class is the handler the policy sees, so a subclass's name decides
 * its policy (AuthServicePublic, Public, Internal).
 */
public abstract class JsonController implements Controller {

	// ISO 8601 dates, which a default Gson also reads back.
	static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();
	static final Logger logger = Logger.getLogger("com.bravero.webser.stub");

	/** The answer; rc 0 unless set. Throw RcException to answer an error code. */
	protected abstract CommonRes handle(HttpServletRequest request);

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("policy ok " + request.getRequestURI() + " handler=" + getClass().getName());
		CommonRes res = handle(request);
		if (res.getRc() == null)
			res.setRc(0);
		logger.info("rc=" + res.getRc() + " " + request.getRequestURI());
		writeJson(response, res);
		return null;
	}

	/** The request's JSON body as type. */
	static <T> T read(HttpServletRequest request, Type type) {
		try {
			return GSON.fromJson(request.getReader(), type);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void writeJson(HttpServletResponse response, Object res) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(GSON.toJson(res));
	}
}
