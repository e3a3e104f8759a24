/*
 * Bundles a Request2 with a task name and the request and response interceptor lists its CallChain
 * runs. getRequestId and getUrl read through to the wrapped request, so request2 must not be null.
 */
package com.dw.cloudcommand;

import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;

import java.util.List;

/**
 * A request with the interceptors its CallChain runs, in order. Both lists must be non-null.
 */
public class InnerRequest {
    private final Request2 request2;
    private final String taskName;
    /**
     * Run in list order. A request interceptor that returns a response ends the request stage.
     */
    private final List<IRequestInterceptor> reqInterceptors;
    /**
     * Each response interceptor receives the response returned by the one before it.
     */
    private final List<IResponseInterceptor> resInterceptors;

    public InnerRequest(Request2 request2, String taskName, List<IRequestInterceptor> reqInterceptors,
                        List<IResponseInterceptor> resInterceptors) {
        this.request2 = request2;
        this.taskName = taskName;
        this.reqInterceptors = reqInterceptors;
        this.resInterceptors = resInterceptors;
    }

    public Request2 getRequest2() {
        return request2;
    }

    public int getRequestId() {
        return request2.getRequestId();
    }

    public String getUrl() {
        return request2.getUrl();
    }

    public String getTaskName() {
        return taskName;
    }

    public List<IRequestInterceptor> getReqInterceptors() {
        return reqInterceptors;
    }

    public List<IResponseInterceptor> getResInterceptors() {
        return resInterceptors;
    }
}
