/*
 * Result of one request as a client returns it. The setters fill it in and the getters are read by
 * interceptors and callbacks.
 */
package com.dw.cloudcommand;

import java.io.InputStream;
import java.util.Map;

/**
 * What a client got back. retStream is the open response body; whoever reads it closes it.
 */
public class Response2 {
    private int requestId;
    private String url;
    /**
     * 0 until a client sets it.
     */
    private int httpCode;
    private Map<String, String> headers;
    /**
     * Open body stream; it is not printed by toString.
     */
    private InputStream retStream;
    /**
     * The failure of the request, if any.
     */
    private Throwable throwable;
    private long contentLength;
    /**
     * One way only: setCanceled sets it to true and nothing here clears it.
     */
    private boolean canceled;
    private long apiCostTime;

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * -1 when no response arrived.
     */
    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public InputStream getRetStream() {
        return retStream;
    }

    public void setRetStream(InputStream retStream) {
        this.retStream = retStream;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled() {
        this.canceled = true;
    }

    public void setApiCostTime(long apiCostTime) {
        this.apiCostTime = apiCostTime;
    }

    @Override
    public String toString() {
        // Prints the metadata and the throwable but never reads or prints the stream.
        return "\nResponse2{requestId=" + requestId +
                ", url=" + url +
                ", httpCode=" + httpCode +
                ", headers=" + headers +
                ", contentLength=" + contentLength +
                ", canceled=" + canceled +
                ", apiCostTime=" + apiCostTime +
                ", throwable=" + throwable +
                "}";
    }
}
