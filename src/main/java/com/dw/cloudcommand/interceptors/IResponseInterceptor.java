package com.dw.cloudcommand.interceptors;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;

/**
 * Returns the response handed on to the next response interceptor.
 */
public interface IResponseInterceptor extends IInterceptor {

    Response2 handleResponse(Request2 request, Response2 response);
}
