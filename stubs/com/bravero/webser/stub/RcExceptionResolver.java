// Stand-in for the app's API server: answers an RcException as {"rc": code}.
package com.bravero.webser.stub;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.exception.RcException;

public class RcExceptionResolver implements HandlerExceptionResolver {

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		if (!(ex instanceof RcException))
			return null;
		CommonRes res = new CommonRes();
		res.setRc(((RcException) ex).getRc());
		JsonController.logger.info("rc=" + res.getRc() + " " + request.getRequestURI()
				+ " handler=" + (handler == null ? null : handler.getClass().getName()));
		try {
			JsonController.writeJson(response, res);
		} catch (IOException e) {
			return null;
		}
		// Empty: handled, nothing to render.
		return new ModelAndView();
	}
}
