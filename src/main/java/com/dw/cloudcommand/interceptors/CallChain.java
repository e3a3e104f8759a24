/*
 * Runs one request through its request interceptors and then its response interceptors, and, when
 * used as a Runnable, hands the result to a callback. run registers the chain with the TaskManager
 * as in progress, calls doIntercept, unregisters it, and then either logs a cancellation or logs
 * the final response and invokes the callback. cancel may be called from another thread: it sets
 * the volatile flag that doIntercept checks before and after each interceptor, and forwards the
 * cancel to the interceptor that was started last. Each stage is also reported to the global HTTP
 * log listeners through Logger.
 */
package com.dw.cloudcommand.interceptors;

import androidx.annotation.Nullable;

import com.dw.cloudcommand.HttpGlobalConfig;
import com.dw.cloudcommand.InnerRequest;
import com.dw.cloudcommand.OnCallResult;
import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.TaskManager;
import com.dw.cloudcommand.log.Logger;

import java.util.List;

public class CallChain implements Runnable {

    public final InnerRequest innerRequest;
    public final OnCallResult resultCallback;
    /**
     * Copied from the request at construction, so they stay 0 and null when the chain was built
     * without a request.
     */
    public int requestId;
    public String taskName;
    /**
     * Set just before each interceptor runs and never cleared, so cancel may reach an interceptor
     * that has already finished.
     */
    public IInterceptor currentInterceptor;
    /**
     * Volatile so that a cancel issued on another thread is seen by the checks inside doIntercept.
     */
    public volatile boolean canceled;


    public CallChain(InnerRequest request) {
        this(request, null);
    }

    public CallChain(final InnerRequest request, final OnCallResult callback) {
        this.innerRequest = request;
        this.resultCallback = callback;
        if (request != null) {
            requestId = request.getRequestId();
            taskName = request.getTaskName();
        }
    }

    /**
     * Builds a fresh response carrying only URL, request id and the canceled mark, so any response
     * the interceptors already produced is dropped.
     */
    public final Response2 createCanceledResponse(InnerRequest request) {
        Response2 response = new Response2();
        response.setUrl(request.getUrl());
        response.setRequestId(request.getRequestId());
        response.setCanceled();
        return response;
    }

    /**
     * The flag is set before the interceptor is told, so even if that interceptor's cancel throws
     * (caught and printed below), doIntercept still returns a canceled response at its next check.
     */
    public void cancel() {
        canceled = true;
        if (currentInterceptor != null) {
            try {
                currentInterceptor.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the request interceptors until one yields a response, then passes that response
     * through the response interceptors. Returns a canceled response once the chain is canceled.
     */
    @Nullable
    public Response2 doIntercept() {
        Response2 finalResponse = null;
        if (innerRequest == null) {
            // With no request there is nothing to run; run treats this null as a silent return and
            // calls no callback.
            return null;
        }

        Request2 request = innerRequest.getRequest2();

        if (canceled || request.isCanceled()) {
            return createCanceledResponse(innerRequest);
        }

        List<IRequestInterceptor> reqInterceptors = innerRequest.getReqInterceptors();
        try {
            // The first non-null response wins: with interceptors [cache, network], a response
            // from cache means network is never called, and if every interceptor returns null an
            // empty Response2 is created below.
            for (IRequestInterceptor interceptor : reqInterceptors) {
                if (canceled || request.isCanceled()) {
                    return createCanceledResponse(innerRequest);
                }

                if (interceptor == null) {
                    continue;
                }

                currentInterceptor = interceptor;

                Logger.logHttpLogRequestInterceptorRunStart(HttpGlobalConfig.getInstance().getHttpLogListeners(),
                        interceptor,
                        request);

                finalResponse = interceptor.intercept(request);

                Logger.logHttpLogRequestInterceptorRunEnd(HttpGlobalConfig.getInstance().getHttpLogListeners(),
                        interceptor,
                        request,
                        finalResponse);

                if (finalResponse != null) {
                    break;
                }
            }
        } catch (Exception e) {
            // An exception from any request interceptor stops the loop and becomes a response
            // carrying the throwable, which still goes through the response interceptors.
            finalResponse = new Response2();
            finalResponse.setThrowable(e);
        }

        // Checked again because cancel can arrive while an interceptor is blocked inside its call.
        if (canceled || request.isCanceled()) {
            return createCanceledResponse(innerRequest);
        }

        if (finalResponse == null) {
            finalResponse = new Response2();
        }

        // Set after the request phase so that every response, including an empty one or one built
        // from an exception, carries the URL and id before the response interceptors see it.
        finalResponse.setUrl(request.getUrl());
        finalResponse.setRequestId(innerRequest.getRequestId());

        List<IResponseInterceptor> interceptors = innerRequest.getResInterceptors();
        try {
            for (IResponseInterceptor interceptor : interceptors) {
                if (canceled || request.isCanceled()) {
                    return createCanceledResponse(innerRequest);
                }

                if (interceptor == null) {
                    continue;
                }

                currentInterceptor = interceptor;
                Logger.logHttpLogResponseInterceptorRunStart(HttpGlobalConfig.getInstance().getHttpLogListeners(),
                        interceptor,
                        request,
                        finalResponse);

                // Each response interceptor receives the output of the previous one, and its
                // return value replaces the response for the next.
                finalResponse = interceptor.handleResponse(request, finalResponse);

                Logger.logHttpLogResponseInterceptorRunEnd(HttpGlobalConfig.getInstance().getHttpLogListeners(),
                        interceptor,
                        request,
                        finalResponse);
            }
        } catch (Exception e) {
            // An exception skips the remaining response interceptors, and the throwable is
            // attached to the response from the last one that finished.
            finalResponse.setThrowable(e);
        }

        // A cancel that arrives during the response phase still suppresses the result.
        if (canceled || request.isCanceled()) {
            return createCanceledResponse(innerRequest);
        }
        return finalResponse;
    }


    public Request2 getRequest() {
        return innerRequest != null ? innerRequest.getRequest2() : null;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getTaskName() {
        return taskName;
    }

    @Override
    public void run() {
        if (innerRequest == null) {
            return;
        }
        int requestId = innerRequest.getRequestId();
        TaskManager taskManager = TaskManager.getInstance();

        // The TaskManager holds this chain only while doIntercept runs, which is the window in
        // which cancelling it can reach a live interceptor.
        taskManager.addDoingRequestToQueue(this);
        Response2 response = doIntercept();
        taskManager.removeDoingRequest(this);

        if (response == null) {
            return;
        }
        // Canceled results are only logged and never reach the callback.
        if (canceled || response.isCanceled()) {
            logTaskCanceled();
            return;
        }

        Logger.logHttpLogFinalResponseGet(
                HttpGlobalConfig.getInstance().getHttpLogListeners(),
                getRequest(),
                response
        );
        // Without a callback, the response is only reported to the log listeners.
        if (resultCallback != null) {
            resultCallback.onResult(requestId, response);
        }
    }

    public final void logTaskCanceled() {
        Logger.logHttpLogTaskCanceled(
                HttpGlobalConfig.getInstance().getHttpLogListeners(),
                getRequest()
        );
    }
}
