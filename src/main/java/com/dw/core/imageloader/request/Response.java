package com.dw.core.imageloader.request;

import com.dw.core.imageloader.listener.OnPreDrawListener;
import com.dw.core.imageloader.request.target.BaseTarget;

/**
 * What LoadEngine hands to the main thread: the body to show, where, and for which request.
 */
public class Response {
    private OnPreDrawListener onPreDrawListener;
    private BaseTarget<?> target;
    private Object retBody;
    private int requestTag;

    public Response(OnPreDrawListener onPreDrawListener, BaseTarget<?> target, Object retBody, int requestTag) {
        this.onPreDrawListener = onPreDrawListener;
        this.target = target;
        this.retBody = retBody;
        this.requestTag = requestTag;
    }

    public OnPreDrawListener getOnPreDrawListener() {
        return onPreDrawListener;
    }

    public BaseTarget<?> getTarget() {
        return target;
    }

    public Object getRetBody() {
        return retBody;
    }

    public int getRequestTag() {
        return requestTag;
    }

    public void unInit() {
        onPreDrawListener = null;
        target = null;
        retBody = null;
    }
}
