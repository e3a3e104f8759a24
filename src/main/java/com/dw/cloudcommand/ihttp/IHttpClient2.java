/*
 * HTTP stack contract: set up the client, execute a Request2 into a Response2, cancel a request by
 * id, and close. The checked exceptions come from java.security key and provider setup.
 */
package com.dw.cloudcommand.ihttp;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * An HTTP stack that executes Request2 objects.
 */
public interface IHttpClient2 {

    /**
     * Builds the underlying client. It can fail with the same key and provider errors as
     * doingRequest.
     */
    void initHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    Response2 doingRequest(Request2 request) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    void cancel(int requestId);

    void close();
}
