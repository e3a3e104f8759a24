package com.dw.cloudcommand;

/**
 * Receives the final response of a CallChain that was not canceled.
 */
public interface OnCallResult {

    void onResult(int requestId, Response2 response);
}
