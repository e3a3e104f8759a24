/*
 * A quieter IHttpLogListener that logs only task chain start, cancellation and the final response,
 * leaving the task-generated, chain-end and per-interceptor callbacks empty. The final response is
 * logged in full at info, or at warn when it carries a throwable or is null; a null request is
 * ignored throughout.
 */
package com.dw.cloudcommand.log;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;

public class SimpleHttpLogListener implements IHttpLogListener {

    @Override
    public void onFinalResponseGet(final Request2 request, final Response2 response) {
        // A null request suppresses the entry, even when a response exists.
        if (request != null) {
            if (response != null) {
                String msg = "onFinalResponseGet: " +
                        request.toString() +
                        "\n**************************" +
                        response.toString();
                // A throwable on the response raises the entry from info to warn.
                if (response.getThrowable() == null) {
                    Logger.i(msg);
                } else {
                    Logger.w(msg);
                }
            } else {
                Logger.w("onFinalResponseGet: " +
                        request.toString() +
                        "\n Response: null");
            }
        }
    }

    @Override
    public void onTaskGenerated(Request2 request) {
    }

    @Override
    public void onTaskChainStart(Request2 request) {
        if (request != null) {
            // Unlike DefaultHttpLogListener, chain start prints the full request rather than its
            // short form, since the per-interceptor entries that would show it are not logged
            // here.
            Logger.i("onTaskChainStart:" + request.toString());
        }
    }

    @Override
    public void onTaskChainEnd(Request2 request) {
    }

    @Override
    public void onRequestInterceptorRunStart(IRequestInterceptor interceptor, Request2 request) {

    }

    @Override
    public void onRequestInterceptorRunEnd(IRequestInterceptor interceptor, Request2 request, Response2 response) {

    }

    @Override
    public void onTaskCanceled(Request2 request) {
        if (request != null) {
            // Only the short form, as a cancellation needs just enough to identify the request.
            Logger.i("onTaskCanceled:" + request.toSimpleString());
        }
    }

    @Override
    public void onResponseInterceptorRunStart(IResponseInterceptor interceptor, Request2 request, Response2 response) {

    }

    @Override
    public void onResponseInterceptorRunEnd(IResponseInterceptor interceptor, Request2 request, Response2 response) {

    }
}
