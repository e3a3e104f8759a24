/*
 * Retries a request through the OkHttp chain when it fails with an SSLException whose message
 * mentions an I/O system-call error or a timeout, allowing up to maxRetries extra attempts. Other
 * IOExceptions pass straight through.
 */
package com.dw.cloudcommand.impl;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dw.cloudcommand.log.Logger;

import java.io.IOException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    public int maxRetries = 1;

    public RetryInterceptor() {

    }

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        // With the default maxRetries of 1 there are two attempts: after the first failure it
        // sleeps 80 ms and retries, and a second failure is rethrown. The pause grows by 80 ms per
        // attempt, capped at 500 ms from the seventh.
        for (int i = 0, count = maxRetries + 1; i < count; i++) {
            try {
                response = chain.proceed(request);
                break;
            } catch (SSLException ex) {
                if (i == maxRetries)
                    throw ex;
                // The pause comes before the message check, so a non-retryable SSL failure is also
                // delayed before it is rethrown.
                SystemClock.sleep(Math.min(80 * (i + 1), 500));
                String exMsg = ex.getMessage();
                if (TextUtils.isEmpty(exMsg)) throw ex;
                if (!(exMsg.contains("I/O error during system call")
                        || exMsg.contains("timeout")
                        || exMsg.contains("time out"))) {
                    throw ex;
                }
                String url = null;
                if (request != null && request.url() != null)
                    url = request.url().toString();
                Logger.i("RetryInterceptor", "receive SSLException and will retry :" + url);
            }
        }
        return response;
    }
}
