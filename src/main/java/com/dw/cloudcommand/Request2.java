/*
 * Mutable description of one HTTP request. A new Request2 starts as a GET, routed to the OkHttp
 * client, not an upload and not canceled.
 */
package com.dw.cloudcommand;

import androidx.collection.ArrayMap;

/**
 * One HTTP request as the clients execute it. url is the address without the query, completeUrl
 * the one actually sent.
 */
public class Request2 {
    public static final String GET = "GET";
    public static final String POST = "POST";

    private int requestId;
    /**
     * isGet and isPost compare with equals, so any other string, a lowercase one included, matches
     * neither.
     */
    private String method = GET;
    private String url;
    private String completeUrl;
    private ArrayMap<String, String> headers;
    private Object body;
    private boolean upload;
    /**
     * Defaults to true, the OkHttp client.
     */
    private boolean newHttp = true;
    private boolean canceled;
    /**
     * Set from outside and printed only by toString.
     */
    private long requestSize;
    private long startTime;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isGet() {
        return GET.equals(method);
    }

    public boolean isPost() {
        return POST.equals(method);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCompleteUrl() {
        return completeUrl;
    }

    public void setCompleteUrl(String completeUrl) {
        this.completeUrl = completeUrl;
    }

    /**
     * Headers of this request only; they win over the global ones. May be null.
     */
    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public boolean isUpload() {
        return upload;
    }

    /**
     * true selects the OkHttp client, false the Apache one.
     */
    public boolean isNewHttp() {
        return newHttp;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Short form for logs: it prints url, not completeUrl, and leaves out headers and body.
     */
    public String toSimpleString() {
        return "\nRequest2{requestId=" + requestId + ", method=" + method + ", url=" + url + "}";
    }

    @Override
    public String toString() {
        return "\nRequest2{requestId=" + requestId +
                ", method=" + method +
                ", completeUrl=" + completeUrl +
                ", headers=" + headers +
                ", body=" + (body != null ? body.getClass().getSimpleName() : null) +
                ", requestSize=" + requestSize +
                ", startTime=" + startTime +
                "}";
    }
}
