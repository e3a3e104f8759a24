package com.dw.core.imageloader.request;

import android.content.Context;
import android.net.Uri;

import com.dw.core.imageloader.engine.LoadEngine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts requests for one component (an Activity, a Fragment or a View).
 */
public class RequestManager {
    private static final AtomicInteger requestTagCounter = new AtomicInteger(1);

    private final LoadEngine engine;
    private final Context context;

    public RequestManager(LoadEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    /** A new tag on every call, never 0. */
    public static int generateRequestTag() {
        return requestTagCounter.getAndIncrement();
    }

    public Request2 load(Uri uri) {
        return new Request2(this).setUri(uri);
    }

    public Request2 load(String url) {
        return load(url == null ? null : Uri.parse(url));
    }

    public MultiRequest buildMulti() {
        return new MultiRequest(this);
    }

    /** The component's context; null for a manager made without a component. */
    public Context getContext() {
        return context;
    }

    public LoadEngine getEngine() {
        return engine;
    }
}
