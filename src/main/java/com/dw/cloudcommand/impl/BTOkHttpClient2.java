/*
 * Sends app requests through OkHttp and wraps each outcome in a Response2 holding the status code,
 * header map, body stream, content length and any exception. initHttpClient builds one
 * process-wide sharedClient on first use and derives this instance's client from it, adding the
 * hostname verifier and DNS resolver chosen from HttpGlobalConfig. Before sending, doingRequest
 * checks whether those settings changed or an SSL failure occurred and, through configChanged,
 * rebuilds the client. Plain and POST requests go through doingRequest, while uploads are routed
 * to doUpload. Both record each live Call in callsById under the request id so that cancel can
 * reach it from another thread.
 */
package com.dw.cloudcommand.impl;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.dw.cloudcommand.HttpGlobalConfig;
import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.TaskManager;
import com.dw.cloudcommand.ihttp.IHttpClient2;
import com.dw.cloudcommand.upload.okhttp.UploadBody;
import com.dw.btime.util.GsonUtil;
import com.dw.core.utils.GzipUtils;
import com.dw.core.utils.NetWorkUtils;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTOkHttpClient2 implements IHttpClient2 {
    /**
     * Guards creation of sharedClient and the close-and-rebuild step in doingRequest; it is
     * static, so all instances serialize on the same lock.
     */
    public static final Object clientLock = new Object();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType BYTES = MediaType.parse("application/octet-stream");

    public final static MediaType FORM_DATA = MediaType.parse("multipart/form-data");

    /**
     * Built once per process by buildSharedClient; each instance's client is derived from it with
     * newBuilder, so they share its connection pool, timeouts and interceptors.
     */
    public static OkHttpClient sharedClient;

    public OkHttpClient client;
    public Context appContext;
    /**
     * Set when the client must be rebuilt (changeConfig, an SSL failure, or a global setting
     * change seen in doingRequest); initHttpClient clears it after rebuilding.
     */
    public AtomicBoolean configChanged = new AtomicBoolean(false);
    /**
     * True while newClient has installed the replacement hostname verifier; doingRequest compares
     * it with the global force flag to decide on a rebuild.
     */
    public AtomicBoolean sslDowngraded = new AtomicBoolean(false);
    /**
     * Set by an SSLException in doingRequest and never reset here; newClient reads it together
     * with the allow-failed-trust setting.
     */
    public boolean sslFailed = false;
    /**
     * Null means follow HttpGlobalConfig.isForceSSLDowngrade on each rebuild; the three-argument
     * constructor pins it to a fixed value.
     */
    public Boolean forceSslDowngrade = null;
    /**
     * The resolver the current client was built with, compared by reference with the global one so
     * that swapping it triggers a rebuild.
     */
    public Dns httpDns;
    public boolean trustAllHosts;
    /**
     * Maps a request id to its in-flight Call; a Hashtable, so cancel on another thread sees
     * entries put by the sending thread.
     */
    public Hashtable<Integer, Call> callsById;

    /**
     * Only the application context is kept; a null ctx leaves appContext null, and
     * buildSharedClient then skips its network check.
     */
    public BTOkHttpClient2(Context ctx) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        if (ctx != null) {
            appContext = ctx.getApplicationContext();
        }
        trustAllHosts = false;
        initHttpClient();
        callsById = new Hashtable<>();
    }

    public BTOkHttpClient2(Context ctx, boolean forceSslDowngrade, boolean trustAllHosts) throws KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (ctx != null) {
            appContext = ctx.getApplicationContext();
        }
        this.trustAllHosts = trustAllHosts;
        this.forceSslDowngrade = forceSslDowngrade;
        initHttpClient();
        callsById = new Hashtable<>();
    }


    /**
     * Posts a multipart form whose single part is named "file" and comes from an UploadBody; any
     * other body type yields a form with no parts. It blocks on call.execute and does not throw:
     * failures come back as the Response2's throwable, with code -1.
     */
    public final Response2 doUpload(Request2 request2) {
        Object body = request2.getBody();
        ArrayMap<String, String> headers = request2.getHeaders();
        ArrayMap<String, String> globalHeaders = HttpGlobalConfig.getInstance().getGlobalHeaders();
        String completeUrl = request2.getCompleteUrl();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if (body instanceof UploadBody) {
            UploadBody uploadBody = (UploadBody) body;
            request2.setRequestSize(uploadBody.getSize());
            builder.addFormDataPart("file", uploadBody.getName(), uploadBody.createBody());
        }

        MultipartBody multipartBody = builder.build();

        Request.Builder reqBuilder = new Request.Builder().url(completeUrl).post(multipartBody);


        // Global headers go in first and the request's own headers second, so on a duplicate key
        // the request value wins; e.g. global Accept-Encoding=gzip and request
        // Accept-Encoding=identity sends identity.
        ArrayMap<String, String> finalHeaders = new ArrayMap<>();
        if (globalHeaders != null && !globalHeaders.isEmpty()) {
            finalHeaders.putAll((Map<String, String>) globalHeaders);
        }
        if (headers != null && !headers.isEmpty()) {//优先使用独立的
            finalHeaders.putAll((Map<String, String>) headers);
        }
        if (!finalHeaders.isEmpty()) {
            for (int i = 0, size = finalHeaders.size(); i < size; i++) {
                try {
                    String key = finalHeaders.keyAt(i);
                    String value = finalHeaders.valueAt(i);
                    // Entries with an empty key or value are dropped; the per-entry catch keeps
                    // one bad header from stopping the rest.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        reqBuilder.header(key, value);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        // The integer request id becomes the OkHttp tag, which OkHttpEventListener's factory reads
        // back as its call id.
        reqBuilder.tag(request2.getRequestId());

        // These are set after the merged headers and header() replaces, so these three values
        // override any global or per-request value with the same name.
        reqBuilder.header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("Connection", "close");


        okhttp3.Request okRequest = reqBuilder.build();

        // Uses the current client as it is, without the configChanged check that doingRequest
        // makes.
        Call call = client.newCall(okRequest);

        if (callsById != null) {
            callsById.put(request2.getRequestId(), call);
        }
        Response response;
        int code = -1;
        Map<String, String> retHeaders = null;
        long contentLength = 0L;
        ResponseBody body1;
        InputStream ret = null;
        Exception exception = null;
        try {
            response = call.execute();
            code = response.code();
            retHeaders = toHeaderMap(response.headers());

            if ((body1 = response.body()) != null) {
                contentLength = body1.contentLength();
                ret = body1.byteStream();
                // OkHttp decompresses transparently only when it added Accept-Encoding itself;
                // when the caller asked for gzip explicitly and the server answered with gzip, the
                // stream is unwrapped here instead. If either header is missing, the raw stream is
                // returned.
                String encoding = finalHeaders.get("Accept-Encoding");
                String retEncoding = response.header("Content-Encoding");
                if ("gzip".equalsIgnoreCase(encoding) && "gzip".equalsIgnoreCase(retEncoding)) {
                    ret = new GZIPInputStream(body1.byteStream());
                }
            }
        } catch (Exception e) {
            // Any failure, a cancel included, is kept for the caller; code stays -1, and headers
            // and stream stay null unless the failure came after they were read.
            exception = e;
        }
        if (callsById != null) {
            callsById.remove(request2.getRequestId());
        }

        // The response stream is handed over unread and is not closed here; the consumer of
        // Response2 must read and close it.
        Response2 response2 = new Response2();
        response2.setRequestId(request2.getRequestId());
        response2.setHttpCode(code);
        response2.setHeaders(retHeaders);
        response2.setRetStream(ret);
        response2.setThrowable(exception);
        response2.setContentLength(contentLength);
        return response2;
    }

    @Override
    public void cancel(int requestId) {
        if (callsById != null) {
            Call call = callsById.get(requestId);
            if (call != null) {
                try {
                    call.cancel();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Only flags the rebuild; it takes effect at the start of the next doingRequest.
     */
    public void changeConfig() {
        configChanged.set(true);
    }

    @Override
    public void close() {
        if (this.client != null) {
            ConnectionPool connectionPool = this.client.connectionPool();
            if (connectionPool != null) {
                connectionPool.evictAll();
            }
        }
    }

    /**
     * Returns null for a null request or an empty url; otherwise it returns a Response2 with
     * errors reported inside it, and only the rebuild step can throw the declared security
     * exceptions.
     */
    @Override
    @Nullable
    public Response2 doingRequest(Request2 request2) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (request2 == null || TextUtils.isEmpty(request2.getUrl())) {
            return null;
        }

        HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        // A rebuild is needed when the global config forces the downgrade but this client has not
        // applied it, or when the global DNS object is not the one this client was built with.
        if ((httpGlobalConfig.isForceSSLDowngrade() && !sslDowngraded.get())
                || (httpDns != httpGlobalConfig.getHttpDns())) {
            configChanged.set(true);
        }

        if (configChanged.get()) {
            synchronized (clientLock) {
                // The client is swapped only when TaskManager reports exactly one doing request;
                // otherwise configChanged stays true and a later request tries again.
                if (TaskManager.getInstance().getDoingRequestSize() == 1) {
                    close();
                    initHttpClient();
                }
            }
        }
        Exception exception = null;
        Map<String, String> retHeaders = null;
        InputStream ret = null;
        int code = -1;
        long contentLength = 0;
        String completeUrl = request2.getCompleteUrl();
        ArrayMap<String, String> headers = request2.getHeaders();
        ArrayMap<String, String> globalHeaders = HttpGlobalConfig.getInstance().getGlobalHeaders();


        // Captured once, so a rebuild that replaces client does not change the client this request
        // is sent on.
        OkHttpClient okHttpClient = client;

        Request.Builder reqBuilder = new Request.Builder();
        if (!TextUtils.isEmpty(completeUrl)) {
            // Uploads leave here for doUpload, after the rebuild check above has already run.
            if (request2.isUpload()) {
                return doUpload(request2);
            }
            reqBuilder.url(completeUrl);

            ArrayMap<String, String> finalHeaders = new ArrayMap<>();
            if (globalHeaders != null && !globalHeaders.isEmpty()) {
                finalHeaders.putAll((Map<String, String>) globalHeaders);
            }
            if (headers != null && !headers.isEmpty()) {//优先使用独立的
                finalHeaders.putAll((Map<String, String>) headers);
            }
            if (!finalHeaders.isEmpty()) {
                for (int i = 0, size = finalHeaders.size(); i < size; i++) {
                    try {
                        String key = finalHeaders.keyAt(i);
                        String value = finalHeaders.valueAt(i);
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            reqBuilder.header(key, value);
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            try {
                // Non-POST requests keep the builder's default GET with no body.
                if (request2.isPost()) {
                    Object body = request2.getBody();
                    String data = null;
                    RequestBody requestBody = null;
                    boolean isJson = false;
                    if (body != null) {
                        // A String body is sent as JSON only if it parses as a JSON object or
                        // array; e.g. "{\"a\":1}" and "[1]" go out as application/json, while
                        // "a=1" goes out as text/plain. Any other object is serialized with Gson
                        // and sent as JSON.
                        if (body instanceof String) {
                            data = (String) body;
                            try {
                                new JSONObject(data);
                                isJson = true;
                            } catch (JSONException ex) {
                                try {
                                    new JSONArray(data);
                                    isJson = true;
                                } catch (JSONException aEx) {
                                    //ignore
                                }
                            }
                        } else {
                            data = GsonUtil.createGson().toJson(body);
                            isJson = true;
                        }
                    }
                    if (!TextUtils.isEmpty(data)) {
                        byte[] compress = null;
                        // Compression is requested only through the request's own headers, not the
                        // global ones.
                        if (headers != null && "gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                            if (!TextUtils.isEmpty(data)) {
                                compress = GzipUtils.compressGzipToBytes(data);
                            }
                        }
                        // The recorded size is the uncompressed byte length of the text, even when
                        // gzip bytes are what is sent.
                        request2.setRequestSize(data.getBytes().length);
                        // Compressed bytes are always labelled JSON, even for a text body; if
                        // compression produced nothing, the plain-text path is used.
                        if (compress != null && compress.length > 0) {
                            requestBody = RequestBody.create(JSON, compress);
                        } else {
                            if (isJson) {
                                requestBody = RequestBody.create(JSON, data);
                            } else {
                                requestBody = RequestBody.create(TEXT, data);
                            }
                        }
                    } else {
                        // OkHttp requires a body for POST, so a null or empty body sends an empty
                        // one with no media type.
                        requestBody = RequestBody.create(null, "");
                    }
                    reqBuilder.post(requestBody);
                }

                reqBuilder.tag(request2.getRequestId());
                Call call = okHttpClient.newCall(reqBuilder.build());

                if (callsById != null) {
                    callsById.put(request2.getRequestId(), call);
                }
                Response response = call.execute();
                code = response.code();
                retHeaders = toHeaderMap(response.headers());
                ResponseBody body;
                if ((body = response.body()) != null) {
                    contentLength = body.contentLength();
                    ret = body.byteStream();
                    String encoding = finalHeaders.get("Accept-Encoding");
                    String retEncoding = response.header("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(encoding) && "gzip".equalsIgnoreCase(retEncoding)) {
                        ret = new GZIPInputStream(body.byteStream());
                    }
                }
            } catch (SSLException sslEx) {
                exception = sslEx;
                this.sslFailed = true;
                if (!this.sslDowngraded.get()) {
                    this.configChanged.set(true);
                }
            } catch (Exception e) {
                exception = e;
            }
        }
        // Removed whether the send succeeded or failed; a cancel that arrives later has no effect.
        if (callsById != null) {
            callsById.remove(request2.getRequestId());
        }
        Response2 response2 = new Response2();
        response2.setRequestId(request2.getRequestId());
        response2.setHttpCode(code);
        response2.setHeaders(retHeaders);
        response2.setRetStream(ret);
        response2.setThrowable(exception);
        response2.setContentLength(contentLength);
        return response2;
    }

    @Override
    public void initHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (sharedClient == null) {
            synchronized (clientLock) {
                if (sharedClient == null) {
                    buildSharedClient();
                }
            }
        }

        final HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        boolean forceSslDowngrade;
        if (this.forceSslDowngrade != null) {
            forceSslDowngrade = this.forceSslDowngrade;
        } else {
            forceSslDowngrade = httpGlobalConfig.isForceSSLDowngrade();
        }
        this.client = newClient(forceSslDowngrade, httpGlobalConfig.isAllowHttpsFailedTrust());
        configChanged.set(false);
    }

    /**
     * Returns null rather than an empty map when there are no headers. With repeated names, a
     * later value overwrites an earlier one, so two Set-Cookie lines keep only the last; empty
     * names or values are skipped.
     */
    public final Map<String, String> toHeaderMap(Headers headers) {
        if (headers != null) {
            int size = headers.size();
            if (size > 0) {
                Map<String, String> retHeaders = new ArrayMap<>();
                for (int i = 0; i < size; i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        retHeaders.put(name, value);
                    }
                }
                return retHeaders;
            }
        }
        return null;
    }


    /**
     * Builds the process-wide base client; timeouts and the network check are fixed at that
     * moment, so a later network change does not alter them.
     */
    public final void buildSharedClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Context context = this.appContext;

        boolean networkIsWifi = true;

        // With no context the check is skipped and the shorter timeouts apply; a failed check
        // selects the longer ones.
        if (context != null && !NetWorkUtils.networkIsAvailable(context, 1)) {
            networkIsWifi = false;
        }
        // This branch pins HTTP/1.1 and adds no RetryInterceptor; its timeouts are connect 20 s,
        // write 90 s and read 40 s.
        if (this.trustAllHosts) {//trust all host ssl
            builder.connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(90000, TimeUnit.MILLISECONDS)
                    .readTimeout(40000, TimeUnit.MILLISECONDS);
            final ArrayList<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            builder.protocols(protocols)
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
        } else {
            if (networkIsWifi) {
                builder.connectTimeout(20000, TimeUnit.MILLISECONDS).readTimeout(30000, TimeUnit.MILLISECONDS).writeTimeout(30000, TimeUnit.MILLISECONDS);
            } else {//移动网络
                builder.connectTimeout(30000, TimeUnit.MILLISECONDS).readTimeout(40000, TimeUnit.MILLISECONDS).writeTimeout(90000, TimeUnit.MILLISECONDS);
            }
            // Only this branch retries SSL failures at the interceptor level.
            builder.addInterceptor(new RetryInterceptor());//RetryInterceptor
        }
        // These connection specs replace any set earlier, allowing modern and compatible TLS plus
        // plain HTTP.
        builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));

        sharedClient = builder.build();
    }

    /**
     * Requires sharedClient to exist. Because && binds tighter than ||, the replacement verifier
     * is installed when forceSslDowngrade is true, or when failed trust is allowed and an SSL
     * failure has been seen; e.g. (false, true) with sslFailed true installs it. That verifier
     * delegates to the platform default. With trustAllHosts the same verifier is used, but
     * sslDowngraded is left unchanged.
     */
    public final synchronized OkHttpClient newClient(final boolean forceSslDowngrade, boolean allowSslFailedTrust) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        OkHttpClient.Builder builder = sharedClient.newBuilder();
        if (this.trustAllHosts) {
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            builder.hostnameVerifier(hostnameVerifier);
        } else {
            if (forceSslDowngrade || allowSslFailedTrust && this.sslFailed) {
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                builder.hostnameVerifier(hostnameVerifier);
                this.sslDowngraded.set(true);
            } else {
                this.sslDowngraded.set(false);
            }
        }

        // Refreshed on every build so doingRequest can detect a changed global resolver; a null
        // resolver keeps the shared client's DNS.
        httpDns = httpGlobalConfig.getHttpDns();
        if (httpDns != null) {
            builder.dns(httpDns);
        }
        return builder.build();
    }

}
