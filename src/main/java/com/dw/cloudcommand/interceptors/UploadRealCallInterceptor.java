/*
 * Performs the actual HTTP call for upload requests, using its own pair of process-wide clients,
 * separate from RealCallInterceptor's, built with extra constructor flags. selectHttpClient
 * creates each client lazily with double-checked locking on this class's lock, and changeConfig
 * forwards configuration changes to whichever clients exist. intercept stores the request and the
 * chosen client so that cancel can cancel that request id, and it records the start time and cost
 * of the call.
 */
package com.dw.cloudcommand.interceptors;

import android.os.SystemClock;

import com.dw.cloudcommand.CloudCommand2;
import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.ihttp.IHttpClient2;
import com.dw.cloudcommand.impl.BTHttpClient2;
import com.dw.cloudcommand.impl.BTOkHttpClient2;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class UploadRealCallInterceptor implements IRequestInterceptor {
    public static final Object lock = new Object();

    /**
     * Static and volatile: every instance shares these clients, and double-checked creation needs
     * volatile to publish them fully built.
     */
    public static volatile BTHttpClient2 client;
    public static volatile BTOkHttpClient2 client2;

    /**
     * Only clients already created receive the change.
     */
    public static void changeConfig() {
        if (client != null) {
            client.changeConfig();
        }

        if (client2 != null) {
            client2.changeConfig();
        }
    }


    // Lazily creates the shared upload client matching the request's HTTP stack
    public final IHttpClient2 selectHttpClient(Request2 request) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // isNewHttp picks the stack: false gives BTHttpClient2, true gives BTOkHttpClient2, each
        // built with the arguments false and true on top of the context.
        if (!request.isNewHttp()) {
            if (client == null) {
                synchronized (lock) {
                    if (client == null) {
                        client = new BTHttpClient2(CloudCommand2.mContext, false, true);
                    }
                }
            }
            return client;
        } else {
            if (client2 == null) {
                synchronized (lock) {
                    if (client2 == null) {
                        client2 = new BTOkHttpClient2(CloudCommand2.mContext, false, true);
                    }
                }
            }
            return client2;
        }
    }


    /**
     * Filled by intercept and read by cancel to reach the in-flight call.
     */
    public IHttpClient2 httpClient;
    public Request2 request;

    @Override
    public Response2 intercept(Request2 request) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (request == null) {
            return null;
        }
        Response2 response2;

        this.request = request;

        httpClient = selectHttpClient(request);

        // Cost is measured on the monotonic clock, so a start at 2000 and an end at 2900 gives 900
        // ms, whatever the wall clock does.
        long startTime = SystemClock.elapsedRealtime();
        request.setStartTime(startTime);
        response2 = httpClient.doingRequest(request);
        // A null response carries no cost and leaves CallChain to try its next interceptor.
        if (response2 != null) {
            response2.setApiCostTime(SystemClock.elapsedRealtime() - startTime);
        }
        return response2;
    }

    @Override
    public void cancel() {
        // No cancel is sent until intercept has run, nor for request ids of zero or less.
        if (httpClient != null &&
                request != null &&
                request.getRequestId() > 0) {
            httpClient.cancel(request.getRequestId());
        }
    }

    @Override
    public String getDescription() {
        return UploadRealCallInterceptor.class.getSimpleName();
    }
}
