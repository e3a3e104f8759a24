/*
 * Callbacks for each stage of a request's life: task created or canceled, chain start and end,
 * each interceptor's start and end, and the final response.
 */
package com.dw.cloudcommand.log;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;

/**
 * Receives the events of a request's chain, fanned out by Logger.
 */
public interface IHttpLogListener {

    void onTaskGenerated(Request2 request);

    void onTaskCanceled(Request2 request);

    void onTaskChainStart(Request2 request);

    void onTaskChainEnd(Request2 request);

    void onRequestInterceptorRunStart(IRequestInterceptor interceptor, Request2 request);

    /**
     * response is null when the interceptor passed the request on, as the IRequestInterceptor
     * contract allows.
     */
    void onRequestInterceptorRunEnd(IRequestInterceptor interceptor, Request2 request, Response2 response);

    void onResponseInterceptorRunStart(IResponseInterceptor interceptor, Request2 request, Response2 response);

    void onResponseInterceptorRunEnd(IResponseInterceptor interceptor, Request2 request, Response2 response);

    /**
     * Called with the response that ends the chain.
     */
    void onFinalResponseGet(Request2 request, Response2 response);
}
