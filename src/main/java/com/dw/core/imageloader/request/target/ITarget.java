package com.dw.core.imageloader.request.target;

import android.graphics.drawable.Drawable;

/**
 * Receives what a request shows, on the main thread. requestTag is the tag of the request that
 * produced it.
 */
public interface ITarget<T> {
    void loadResult(T result, int requestTag);

    void loadError(Drawable errorDrawable, int requestTag);

    void loadPlaceholder(Drawable placeholder, int requestTag);
}
