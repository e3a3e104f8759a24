/*
 * Turns a path, query parameters and an optional body into a signed Request2, hands it to
 * TaskManager as a CallChain, and returns the request id before the call runs. When the chain
 * reports, deliver reads the body, parses it into the caller's response class and derives one rc:
 * the server's own rc, 0, or a local network or parse code. The listener's onResponse gets that rc
 * first, on the worker thread. Then, on the main thread, afterResponse can fill a Bundle before a
 * Message with rc, id, object and bundle goes to the message looper under the API path. The id
 * counter is static and shared by every manager's client.
 */
package com.dw.btime.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.util.Signature;
import com.bravero.webser.util.Util;
import com.dw.btime.util.GsonUtil;
import com.dw.cloudcommand.CloudCommand2;
import com.dw.cloudcommand.InnerRequest;
import com.dw.cloudcommand.OnCallResult;
import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.TaskManager;
import com.dw.cloudcommand.interceptors.CallChain;
import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;
import com.dw.cloudcommand.interceptors.RealCallInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;

/**
 * The app's API client. Every call is signed the way the server's AppSecurityPolicyInterceptor
 * checks it and runs through a CallChain on TaskManager's threads. The result goes to the
 * listener, then, on the main thread, to the screens registered on the API path.
 */
public class CloudCommand {
    /** The body could not be parsed. */
    private static final int RC_PARSE_ERROR = 100;
    /** No response, or an HTTP status other than 2xx. */
    private static final int RC_NETWORK_ERROR = 200;

    private static final AtomicInteger sRequestId = new AtomicInteger(0);

    private final String mName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public CloudCommand(String name) {
        mName = name;
        // Sets a static field, so each new client overwrites the context the cloudcommand library
        // uses with the engine's.
        CloudCommand2.mContext = BTEngine.singleton().getContext();
    }

    public int generateRequestID() {
        // Starts at 1 and increases by one for each request or upload.
        return sRequestId.incrementAndGet();
    }

    public int runGet(String path, Map<String, Object> params, Class<?> resClass, OnResponseListener l, Bundle extra) {
        return run(Request2.GET, path, params, null, resClass, l, extra);
    }

    /**
     * The same as runGet: the one configured API address serves both.
     */
    public int runGetHttps(String path, Map<String, Object> params, Class<?> resClass, OnResponseListener l, Bundle extra) {
        return run(Request2.GET, path, params, null, resClass, l, extra);
    }

    /**
     * A non-null body is sent as JSON.
     */
    public int runPost(String path, Map<String, Object> params, Object body, Class<?> resClass, OnResponseListener l) {
        // The extra is null for POSTs, so their bundle starts with only requestId.
        return run(Request2.POST, path, params, body, resClass, l, null);
    }

    /**
     * The API address of path with params plus appKey, versionCode, token (when the device has
     * one) and sign. sign is the HMAC, keyed with the app secret, of the secret, the URI-decoded
     * values of all other parameters sorted as strings, and the secret again. Null values are
     * left out.
     */
    public static String getAPIUrl(String path, Map<String, Object> params) {
        Config config = BTEngine.singleton().getConfig();
        String secret = config.getAppSecret();
        // Insertion order is the URL order: the caller's params, then appKey, versionCode and
        // token; a caller key with one of those names is overwritten in place.
        Map<String, String> query = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    query.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        query.put("appKey", config.getAppKey());
        query.put("versionCode", String.valueOf(config.getVersionCode()));
        String token = config.getToken();
        if (!TextUtils.isEmpty(token)) {
            query.put("token", token);
        }

        // Only values are signed, not keys, and they sort as strings, so "10" comes before "9":
        // with the values "9", "10" and "abc" the input is secret + "10" + "9" + "abc" + secret.
        List<String> values = new ArrayList<>(query.values());
        Collections.sort(values);
        StringBuilder signStr = new StringBuilder(secret);
        for (String value : values) {
            signStr.append(Util.paramURIDecode(value));
        }
        signStr.append(secret);
        // sign is added after it is computed, so it isn't part of its own input.
        query.put("sign", Signature.calculateRFC2104HMAC(signStr.toString(), secret));

        // HttpUrl.get throws IllegalArgumentException when the configured address plus path isn't
        // a valid http or https URL; addQueryParameter encodes each value.
        HttpUrl.Builder builder = HttpUrl.get(config.getApiUrl() + path).newBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    private int run(String method, final String path, Map<String, Object> params, Object body,
                    final Class<?> resClass, final OnResponseListener l, final Bundle extra) {
        int requestId = generateRequestID();
        Request2 request2 = new Request2();
        request2.setRequestId(requestId);
        request2.setMethod(method);
        // Both the plain URL and the signed complete URL are set on the request.
        request2.setUrl(BTEngine.singleton().getConfig().getApiUrl() + path);
        request2.setCompleteUrl(getAPIUrl(path, params));
        request2.setBody(body);

        List<IRequestInterceptor> reqInterceptors = new ArrayList<>();
        // Only the real call runs; no response interceptors are added.
        reqInterceptors.add(new RealCallInterceptor());
        InnerRequest innerRequest = new InnerRequest(request2, mName, reqInterceptors,
                new ArrayList<IResponseInterceptor>());
        // The result callback comes from TaskManager's thread, so deliver runs there.
        TaskManager.getInstance().execute(new CallChain(innerRequest, new OnCallResult() {
            @Override
            public void onResult(int requestId, Response2 response) {
                deliver(path, requestId, response, resClass, l, extra);
            }
        }));
        return requestId;
    }

    /**
     * Runs on the worker thread. Reads and closes the body, then notifies.
     */
    private void deliver(final String path, final int requestId, Response2 response, Class<?> resClass,
                         final OnResponseListener l, final Bundle extra) {
        String json = null;
        InputStream in = response.getRetStream();
        if (in != null) {
            try {
                int code = response.getHttpCode();
                // A throwable or a non-2xx status leaves json null; the stream is still closed in
                // finally.
                if (response.getThrowable() == null && code >= 200 && code < 300) {
                    json = readString(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        int rc;
        Object obj = null;
        if (json == null) {
            rc = RC_NETWORK_ERROR;
        } else {
            try {
                // Gson returns null for an empty body, which counts as a parse error, as does any
                // thrown exception.
                obj = GsonUtil.createGson().fromJson(json, resClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (obj == null) {
                rc = RC_PARSE_ERROR;
            } else {
                // For example, a CommonRes with rc 5 gives 5, while a null rc or a class not
                // extending CommonRes gives 0.
                Integer resRc = obj instanceof CommonRes ? ((CommonRes) obj).getRc() : null;
                rc = resRc == null ? 0 : resRc;
            }
        }

        if (l != null) {
            // Runs on the worker thread before anything is posted, so caches updated here are in
            // place when screens get the message.
            l.onResponse(requestId, rc, obj);
        }
        final int finalRc = rc;
        final Object finalObj = obj;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new bundle, so the caller's extra isn't changed; requestId is put after
                // extra's keys and replaces one of the same name.
                Bundle b = new Bundle();
                if (extra != null) {
                    b.putAll(extra);
                }
                b.putInt("requestId", requestId);
                if (l != null) {
                    // Runs before the message is built, so any keys it adds reach the screens.
                    l.afterResponse(requestId, finalRc, finalObj, b);
                }
                Message msg = Message.obtain();
                msg.arg1 = finalRc;
                msg.arg2 = requestId;
                msg.obj = finalObj;
                msg.setData(b);
                // Screens are reached by path, so answers to every request on that path arrive at
                // the same place; arg2 tells them apart.
                BTEngine.singleton().getMessageLooper().sendMessage(path, msg);
            }
        });
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // The whole body is decoded as UTF-8 once it has been read.
        return out.toString("UTF-8");
    }

    /**
     * what is the request id in every call that deliver makes.
     */
    public interface OnResponseListener {
        void onResponse(int what, int rc, Object obj);

        void afterResponse(int what, int rc, Object obj, Bundle bundle);
    }
}
