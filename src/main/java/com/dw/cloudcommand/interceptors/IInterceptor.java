package com.dw.cloudcommand.interceptors;

/**
 * One step of a CallChain.
 */
public interface IInterceptor {

    void cancel();

    String getDescription();
}
