/*
 * Performs the actual HTTP call as a request interceptor, through one of two process-wide clients
 * chosen per request. selectHttpClient builds each client on first use with double-checked locking
 * on a shared lock, and changeConfig pushes a configuration change into whichever clients already
 * exist. intercept stores the request and the chosen client in instance fields so that cancel can
 * cancel that request id later, and it times the call with the elapsed-realtime clock.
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

public class RealCallInterceptor implements IRequestInterceptor {
    public static final Object lock = new Object();

    /**
     * Volatile, which the double-checked creation below needs so that another thread never sees a
     * partly built client.
     */
    public static volatile BTHttpClient2 client;
    public static volatile BTOkHttpClient2 client2;

    /**
     * Clients not yet created are skipped.
     */
    public static void changeConfig() {
        if (client != null) {
            client.changeConfig();
        }

        if (client2 != null) {
            client2.changeConfig();
        }
    }


    // Lazily creates the shared client matching the request's HTTP stack
    public final IHttpClient2 selectHttpClient(Request2 request) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // isNewHttp false selects the BTHttpClient2, and true selects the BTOkHttpClient2; both
        // are created under the same lock.
        if (!request.isNewHttp()) {
            if (client == null) {
                synchronized (lock) {
                    if (client == null) {
                        client = new BTHttpClient2(CloudCommand2.mContext);
                    }
                }
            }
            return client;
        } else {
            if (client2 == null) {
                synchronized (lock) {
                    if (client2 == null) {
                        client2 = new BTOkHttpClient2(CloudCommand2.mContext);
                    }
                }
            }
            return client2;
        }
    }


    /**
     * Written by intercept and read by cancel.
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

        // Elapsed realtime is monotonic and ignores wall-clock changes; a call started at 1000 and
        // ending at 1350 records a cost of 350 ms.
        long startTime = SystemClock.elapsedRealtime();
        request.setStartTime(startTime);
        response2 = httpClient.doingRequest(request);
        // A null response gets no cost, and CallChain then moves on to its next request
        // interceptor.
        if (response2 != null) {
            response2.setApiCostTime(SystemClock.elapsedRealtime() - startTime);
        }
        return response2;
    }

    @Override
    public void cancel() {
        // Does nothing before intercept has chosen a client, or for request ids of zero or less.
        if (httpClient != null &&
                request != null &&
                request.getRequestId() > 0) {
            httpClient.cancel(request.getRequestId());
        }
    }

    @Override
    public String getDescription() {
        return RealCallInterceptor.class.getSimpleName();
    }
}
