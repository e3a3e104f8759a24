/*
 * Collects requests made from one RequestManager, each with a caller-chosen tag, and starts them
 * all into one shared target in the order added; the tag tells the target which request a result
 * belongs to.
 */
package com.dw.core.imageloader.request;

import android.net.Uri;

import com.dw.core.imageloader.request.target.ITarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Several requests shown into one target; each result arrives with its own request tag.
 */
public class MultiRequest {
    private final RequestManager manager;
    private final List<Request2> requests = new ArrayList<>();

    public MultiRequest(RequestManager manager) {
        this.manager = manager;
    }

    public Request2 loadBitmap(String url, int requestTag) {
        // The tag is set before the request is handed back, and the caller may still configure it
        // until into is called.
        Request2 request = manager.load(url).setRequestTag(requestTag);
        requests.add(request);
        return request;
    }

    public Request2 loadBitmap(Uri uri, int requestTag) {
        Request2 request = manager.load(uri).setRequestTag(requestTag);
        requests.add(request);
        return request;
    }

    public MultiRequest append(Request2 request) {
        if (request != null) {
            requests.add(request);
        }
        return this;
    }

    /**
     * Each request starts and delivers on its own, with no waiting between them.
     */
    public void into(ITarget<?> target) {
        for (Request2 request : requests) {
            request.into(target);
        }
    }
}
