/*
 * Collects a timestamped text trace of one OkHttp call's events, from start through DNS, connect,
 * TLS, request and response, to the end or a failure. Each listener keys its StringBuilder by call
 * id in the static callLogs table, so getLog can fetch the trace later and finishCall can drop it
 * once the caller is done. Registration in the table is skipped when Logger.LOG_ENABLE is true.
 */
package com.dw.cloudcommand.impl;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.dw.cloudcommand.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpEventListener extends EventListener {
    /**
     * Shared by all listeners and guarded by synchronizing on itself; entries stay until
     * finishCall removes them.
     */
    public static final SparseArrayCompat<StringBuilder> callLogs = new SparseArrayCompat<>();
    public final long startNanos;
    public final long callId;
    public StringBuilder log;

    /**
     * Removing an id that is not present does nothing.
     */
    public static void finishCall(int callId) {
        synchronized (callLogs) {
            callLogs.remove(callId);
        }
    }

    @Nullable
    public static StringBuilder getLog(int callId) {
        // Returns null whenever Logger.LOG_ENABLE is true, matching the constructor, which does
        // not register a log in that case.
        if (Logger.LOG_ENABLE) return null;
        if (callLogs != null) {
            synchronized (callLogs) {
                return callLogs.get(callId);
            }
        } else {
            return null;
        }
    }

    static {
        // the factory is created here but not kept
        new EventListener.Factory() {
            @Override
            public EventListener create(@NonNull Call call) {
                // The call id is the request's tag when that tag is an Integer, which
                // BTOkHttpClient2 sets to the request id; any other tag gives -1.
                long callId = -1;
                Object tag;
                if (call != null && ((tag = call.request().tag()) instanceof Integer)) {
                    callId = (Integer) tag;
                }
                return new OkHttpEventListener(callId, System.nanoTime());
            }
        };
    }

    public OkHttpEventListener(long callId, long startNanos) {
        this.callId = callId;
        this.startNanos = startNanos;

        // The builder is always created, so logEvent still appends to it even when it is not
        // registered for lookup.
        log = new StringBuilder();
        if (Logger.LOG_ENABLE) return;

        synchronized (callLogs) {
            // The long id is cast to int for the key, and a later listener with the same id
            // replaces this entry.
            callLogs.put((int) callId, log);
        }
    }

    @Override
    public void callStart(@NonNull Call call) {
        logEvent("callStart");
    }

    @Override
    public void dnsStart(@NonNull Call call, @NonNull String domainName) {
        logEvent("dnsStart");
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName, @NonNull List<InetAddress> inetAddressList) {
        logEvent("dnsEnd");
    }

    @Override
    public void connectStart(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy) {
        logEvent("connectStart");
    }

    @Override
    public void secureConnectStart(@NonNull Call call) {
        logEvent("secureConnectStart");
    }

    @Override
    public void secureConnectEnd(@NonNull Call call, @Nullable Handshake handshake) {
        logEvent("secureConnectEnd");
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol) {
        logEvent("connectEnd");
    }

    @Override
    public void connectFailed(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol, @NonNull IOException ioe) {
        logEvent("connectFailed");
    }

    @Override
    public void connectionAcquired(@NonNull Call call, @NonNull Connection connection) {
        logEvent("connectionAcquired");
    }

    @Override
    public void connectionReleased(@NonNull Call call, @NonNull Connection connection) {
        logEvent("connectionReleased");
    }

    @Override
    public void requestHeadersStart(@NonNull Call call) {
        logEvent("requestHeadersStart");
    }

    @Override
    public void requestHeadersEnd(@NonNull Call call, @NonNull Request request) {
        logEvent("requestHeadersEnd");
    }

    @Override
    public void requestBodyStart(@NonNull Call call) {
        logEvent("requestBodyStart");
    }

    @Override
    public void requestBodyEnd(@NonNull Call call, long byteCount) {
        logEvent("requestBodyEnd");
    }

    @Override
    public void responseHeadersStart(@NonNull Call call) {
        logEvent("responseHeadersStart");
    }

    @Override
    public void responseHeadersEnd(@NonNull Call call, @NonNull Response response) {
        logEvent("responseHeadersEnd");

    }

    @Override
    public void responseBodyStart(@NonNull Call call) {
        logEvent("responseBodyStart");
    }

    @Override
    public void responseBodyEnd(@NonNull Call call, long byteCount) {
        logEvent("responseBodyEnd");
    }

    @Override
    public void callEnd(@NonNull Call call) {
        logEvent("callEnd");
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        logEvent("callFailed");
    }


    public final void logEvent(String eventName) {
        // Each line holds the wall-clock time, the call id padded to four digits and the seconds
        // since the listener was created; e.g. id 7 at 1.5 s gives "... 0007 1.500 dnsStart". The
        // format ends with %n and another newline is appended, so stored lines are separated by a
        // blank line.
        long elapsedNanos = System.nanoTime() - startNanos;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        String format = simpleDateFormat.format(new Date());
        format += String.format(Locale.getDefault(), " %04d %.3f %s%n", callId, elapsedNanos / 1000000000d, eventName);
        StringBuilder log = this.log;
        if (log != null) {
            log.append(format).append("\n");
        }
        // Logcat output is independent of the stored trace and is controlled by Logger.LOG_EVENT.
        if (Logger.LOG_EVENT) {
            Log.d("OkHttpEvent", format);
        }
    }

}
