/*
 * Writes each HTTP lifecycle event that Logger dispatches to the Android log under the default
 * tag. Per-interceptor steps, task creation and chain end go to debug; chain start and
 * cancellation go to info; the final response goes to info, or to warn when it holds a throwable
 * or is missing. Every callback ignores a null request, and most print the request's short form,
 * switching to full toString output where a response is shown in full.
 */
package com.dw.cloudcommand.log;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;

public class DefaultHttpLogListener implements IHttpLogListener {

    @Override
    public void onTaskGenerated(final Request2 request) {
        if (request != null) {
            // Short form only, since at creation nothing has run yet.
            Logger.d("onTaskGenerated: " + request.toSimpleString());
        }
    }

    @Override
    public void onTaskCanceled(final Request2 request) {
        if (request != null) {
            Logger.i("onTaskCanceled:" + request.toSimpleString());
        }
    }


    @Override
    public void onTaskChainStart(final Request2 request) {
        if (request != null) {
            Logger.i("onTaskChainStart:" + request.toSimpleString());
        }
    }


    @Override
    public void onRequestInterceptorRunStart(final IRequestInterceptor interceptor, final Request2 request) {
        // CallChain skips null interceptors before logging, so on that path getDescription has a
        // non-null interceptor.
        if (request != null) {
            Logger.d("onRequestInterceptorRunStart:\n" +
                    interceptor.getDescription() +
                    request.toSimpleString()
            );
        }
    }


    @Override
    public void onRequestInterceptorRunEnd(final IRequestInterceptor interceptor,
                                           final Request2 request,
                                           final Response2 response) {
        if (request != null) {
            String msg = "onRequestInterceptorRunEnd\n" +
                    interceptor.getDescription();
            // A null response means this interceptor passed the request on, so only the short form
            // is logged; otherwise the full request and response are written, split by a line of
            // asterisks.
            if (response == null) {
                msg += request.toSimpleString() +
                        "\nResponse: null";
            } else {
                msg += request.toString() +
                        "\n**************************" +
                        response.toString();
            }
            Logger.d(msg);
        }
    }

    @Override
    public void onResponseInterceptorRunStart(final IResponseInterceptor interceptor, final Request2 request, final Response2 response) {
        if (request != null) {
            // CallChain always creates a response before the response phase, so it is non-null
            // when coming from there.
            String msg = "onResponseInterceptorRunStart\n" +
                    interceptor.getDescription() +
                    request.toSimpleString() +
                    "\n**************************" +
                    response.toString();
            Logger.d(msg);
        }
    }


    @Override
    public void onResponseInterceptorRunEnd(final IResponseInterceptor interceptor, final Request2 request, final Response2 response) {
        if (request != null) {
            // Same layout as the start event, so the output before and after a response
            // interceptor can be compared line by line.
            String msg = "onResponseInterceptorRunEnd\n" +
                    interceptor.getDescription() +
                    request.toSimpleString() +
                    "\n**************************" +
                    response.toString();
            Logger.d(msg);
        }
    }

    @Override
    public void onFinalResponseGet(final Request2 request, final Response2 response) {
        if (request != null) {
            if (response != null) {
                String msg = "onFinalResponseGet: " +
                        request.toString() +
                        "\n**************************" +
                        response.toString();
                // A response carrying a throwable is raised to warn so failures stand out among
                // info entries.
                if (response.getThrowable() == null) {
                    Logger.i(msg);
                } else {
                    Logger.w(msg);
                }
            } else {
                // A missing final response is also logged at warn, with the full request.
                Logger.w("onFinalResponseGet: " +
                        request.toString() +
                        "\n Response: null");
            }
        }
    }

    @Override
    public void onTaskChainEnd(final Request2 request) {
        if (request != null) {
            // Short form, at debug, marking the end of the chain.
            Logger.d("onTaskChainEnd:" + request.toSimpleString());
        }
    }
}
