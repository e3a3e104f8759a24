/*
 * Lets every request through: preHandle does no work and always returns true, so the handler chain
 * always continues.
 */
package com.bravero.webser.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class OperationLogInterceptor extends HandlerInterceptorAdapter{

	@Override
	public boolean preHandle(HttpServletRequest request,
			   HttpServletResponse response, Object handler){

		return true;
	}
}
