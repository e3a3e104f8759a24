// Stand-in for the app's API server: its root page "/", where the web policy forwards a refused request.
package com.bravero.webser.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class IndexControllerPublic implements Controller {

	private static final Logger logger = Logger.getLogger("com.bravero.webser.stub");

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("policy ok " + request.getRequestURI() + " handler=" + getClass().getName());
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<html><body>btime</body></html>");
		return null;
	}
}
