package com.dw.core.imageloader.request.target;

/**
 * Holds the object a request shows into: an ImageView or an ITarget.
 */
public class BaseTarget<T> {
    private T target;

    public BaseTarget(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    /** Lets go of the target once the result has been shown. */
    public void recycler() {
        target = null;
    }
}
