package com.dw.core.imageloader.listener;

import android.graphics.drawable.Drawable;

/**
 * Sees, and may replace, what is about to be shown for a request.
 */
public interface OnPreDrawListener {
    Object onResultPreDraw(Object result, int requestTag);

    Drawable onErrorDrawablePreDraw(Drawable errorDrawable, int requestTag);

    Drawable onPlaceHolderPreDraw(Drawable placeholder, int requestTag);
}
