package com.dw.core.imageloader.request.target;

import android.graphics.drawable.Drawable;

/**
 * An ITarget that only needs loadResult; errors and placeholders are ignored.
 */
public abstract class SimpleITarget<T> implements ITarget<T> {

    @Override
    public void loadError(Drawable errorDrawable, int requestTag) {
    }

    @Override
    public void loadPlaceholder(Drawable placeholder, int requestTag) {
    }
}
