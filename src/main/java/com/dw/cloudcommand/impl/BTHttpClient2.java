/*
 * Sends Request2 objects through an Apache HttpClient and turns each outcome into a Response2,
 * reporting failures through the throwable and HTTP code rather than by throwing. initHttpClient
 * builds the client from the timeouts in createHttpParams and an https socket factory taken from
 * HttpGlobalConfig. doingRequest rebuilds that client when configChanged is set and only one
 * request is in flight. An SSLException sets sslFailed and configChanged, so a later rebuild may
 * swap in the allow-all hostname verifier, and sslDowngraded records whether the current client
 * was built that way. Upload requests branch to uploadFile, which posts a multipart body, and both
 * paths hand back a response stream only for 2xx codes.
 */
package com.dw.cloudcommand.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.dw.cloudcommand.HttpGlobalConfig;
import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.TaskManager;
import com.dw.cloudcommand.ihttp.IHttpClient2;
import com.dw.cloudcommand.upload.FileBodyEx;
import com.dw.btime.util.GsonUtil;
import com.dw.core.utils.GzipUtils;
import com.dw.core.utils.NetWorkUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds one shared client for all requests; the connection manager is thread-safe, but the rebuild
 * fields below are coordinated only through lock and the atomic flags.
 */
public class BTHttpClient2 implements IHttpClient2 {

    /**
     * Used only by createHttpParams for the Wi-Fi check; when the constructor gets null it stays
     * null and the non-Wi-Fi timeouts apply unless longTimeout is set.
     */
    public Context appContext;

    /**
     * Built on the first initHttpClient and reused by every rebuild, so the timeouts chosen from
     * the network state at that moment stay fixed for this instance.
     */
    public HttpParams httpParams = null;
    /**
     * Replaced by each successful initHttpClient; if building throws, it keeps the previous
     * client.
     */
    public HttpClient httpClient;

    public Gson gson;

    /**
     * Guards the check-and-rebuild in doingRequest so two requests cannot close and rebuild the
     * client at the same time.
     */
    public final Object lock = new Object();
    /**
     * Set by changeConfig, by a global forced SSL downgrade and by SSL failures; cleared only at
     * the end of initHttpClient.
     */
    public AtomicBoolean configChanged = new AtomicBoolean(false);
    /**
     * Null when the single-argument constructor is used, which initHttpClient treats the same as
     * false.
     */
    public Boolean forceDowngrade;
    /**
     * Together with HttpGlobalConfig.isAllowHttpsFailedTrust, decides whether the next rebuild
     * switches to the allow-all hostname verifier.
     */
    public boolean sslFailed;
    /**
     * True while the current client's custom SSL factory uses the allow-all verifier; doingRequest
     * reads it to avoid asking for the same rebuild again.
     */
    public AtomicBoolean sslDowngraded = new AtomicBoolean(false);
    /**
     * When true, createHttpParams uses 20 s connect and 90 s read timeouts whatever the network
     * type.
     */
    public boolean longTimeout;

    public BTHttpClient2(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        gson = GsonUtil.createGson();
        initHttpClient();
    }

    /**
     * longTimeout and forceDowngrade are assigned before initHttpClient because createHttpParams
     * reads the first and the SSL setup reads the second.
     */
    public BTHttpClient2(Context context, boolean forceDowngrade, boolean longTimeout) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        this.longTimeout = longTimeout;
        gson = GsonUtil.createGson();
        this.forceDowngrade = forceDowngrade;
        initHttpClient();
    }

    /**
     * Only raises the flag; the rebuild itself happens lazily in a later doingRequest.
     */
    public void changeConfig() {
        configChanged.set(true);
    }

    @Override
    public void cancel(int requestId) {
        //do nothing
    }

    /**
     * Shuts down the connection manager but leaves httpClient pointing at it until initHttpClient
     * replaces it; exceptions are printed and swallowed.
     */
    @Override
    public void close() {
        try {
            if (null != httpClient) {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null request, an empty URL or a canceled upload body; every other outcome
     * is a Response2, with code -1 when no status line was received.
     */
    @Override
    @Nullable
    public Response2 doingRequest(Request2 request) {

        if (request == null || TextUtils.isEmpty(request.getUrl())) {
            return null;
        }

        //如果强制SSL降级，则更新降级状态
        HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        // If a global forced downgrade is on but the current client was not built downgraded, ask
        // for a rebuild so the setting takes effect.
        if (httpGlobalConfig.isForceSSLDowngrade() && !sslDowngraded.get()) {
            configChanged.set(true);
        }

        //如果配置有变化，且只有当前请求在执行，则重建httpClient
        if (configChanged.get()) {
            synchronized (lock) {
                // A size of 1 is read as only this request running, so shutting down the
                // connection manager cannot cut off other requests; otherwise the flag stays set
                // and a later request tries again.
                if (TaskManager.getInstance().getDoingRequestSize() == 1) {
                    close();
                    initHttpClient();
                }
            }
        }

        String completeUrl = request.getCompleteUrl();
        if (TextUtils.isEmpty(completeUrl)) {
            // A missing complete URL is reported as code -1 with an IllegalArgumentException
            // instead of a thrown error.
            Response2 response2 = new Response2();
            response2.setRequestId(request.getRequestId());
            response2.setHttpCode(-1);
            response2.setThrowable(new IllegalArgumentException("url is empty"));
            return response2;
        }

        SimpleArrayMap<String, String> headers = request.getHeaders();

        //2.import Global Headers
        SimpleArrayMap<String, String> globalHeaders = HttpGlobalConfig.getInstance().getGlobalHeaders();

        //解析出请求方式
        HttpRequestBase rm = null;
        // Methods other than GET and POST leave rm null; the request is then never sent and the
        // response carries code -1 with no throwable and no stream.
        if (request.isGet()) {
            rm = new HttpGet(completeUrl);
        } else if (request.isPost()) {
            rm = new HttpPost(completeUrl);
        }

        Throwable ex = null;
        Map<String, String> headersMap = null;
        InputStream in = null;
        HttpResponse httpResponse;
        HttpEntity entity;
        int statusCode = -1;
        long contentlength = 0;
        Response2 response2;

        if (rm != null) {

            //import Global Headers
            if (globalHeaders != null && !globalHeaders.isEmpty()) {
                int size = globalHeaders.size();
                for (int i = 0; i < size; i++) {
                    String name = globalHeaders.keyAt(i);
                    String value = globalHeaders.valueAt(i);
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        rm.setHeader(name, value);
                    }
                }
            }
            //2.import Headers
            if (headers != null && !headers.isEmpty()) {
                int size = headers.size();
                for (int i = 0; i < size; i++) {
                    String name = headers.keyAt(i);
                    String value = headers.valueAt(i);
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        rm.setHeader(name, value);
                    }
                }
            }

            // upload
            if (request.isUpload()) {
                // The upload path builds its own HttpPost and applies the headers again there; it
                // is only reached for GET or POST requests because rm must be non-null.
                Response2 uploadFileResponse = uploadFile(request);
                return uploadFileResponse;
            }

            try {
                //3.import body prams
                if (request.isPost()) {
                    Object body = request.getBody();
                    if (body != null) {
                        // A String body is sent as is; any other object is serialized to JSON with
                        // the shared Gson.
                        String input = body instanceof String ? (String) body : gson.toJson(body);
                        if (!TextUtils.isEmpty(input)) {
                            byte[] zipBuf = null;
                            // The recorded request size is the uncompressed byte length in the
                            // platform default charset, even when the body is then gzipped.
                            request.setRequestSize(input.getBytes().length);
                            // The body is compressed only when the caller set a Content-Encoding
                            // header of gzip; otherwise it goes out as UTF-8 text.
                            Header[] contentEncodings = rm.getHeaders("Content-Encoding");
                            if (contentEncodings != null &&  contentEncodings.length > 0) {
                                for (Header contentEncode : contentEncodings) {
                                    if ("gzip".equalsIgnoreCase(contentEncode.getValue())) {
                                        zipBuf = GzipUtils.compressGzipToBytes(input);
                                    }
                                }
                            }
                            if (zipBuf != null) {
                                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(zipBuf);
                                ((HttpPost) rm).setEntity(byteArrayEntity);
                            } else {
                                StringEntity entity1 = null;
                                try {
                                    entity1 = new StringEntity(input, "UTF-8");
                                } catch (UnsupportedCharsetException e1) {
                                    e1.printStackTrace();
                                }
                                ((HttpPost) rm).setEntity(entity1);
                            }
                        }
                    }
                }

                httpResponse = httpClient.execute(rm);
                headersMap = parseHeaders(httpResponse);
                entity = null;

                try {
                    entity = httpResponse.getEntity();
                    StatusLine statusLine = httpResponse.getStatusLine();
                    if (statusLine != null) {
                        statusCode = statusLine.getStatusCode();
                    }

                    if (entity != null) {
                        contentlength = entity.getContentLength();
                        // Only 2xx codes yield a stream: for example 200 returns the entity
                        // content, while 404 closes it and returns no stream, though the code,
                        // headers and length are still reported.
                        if (statusCode < 300 && statusCode >= 200) {
                            in = entity.getContent();

                            // The stream is unzipped here only when the response entity declares
                            // gzip content encoding.
                            Header header = entity.getContentEncoding();
                            //enter gzip
                            if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                                in = new GZIPInputStream(in);
                            }
                        } else {
                            // Closing the content of a streamed error body lets the connection
                            // return to the pool instead of staying held.
                            if (entity.isStreaming()) {
                                try {
                                    entity.getContent().close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            in = null;
                        }
                    }

                } catch (SSLException e) {
                    // SSL failures are handled by the outer handler
                    throw e;
                } catch (Exception e) {
                    ex = e;
                }
            } catch (SSLException e) {
                // The rebuild is requested only if the client isn't already downgraded; whether it
                // actually relaxes hostname checks depends on the global allow-trust setting.
                ex = e;
                sslFailed = true;
                if (!sslDowngraded.get()) {
                    configChanged.set(true);
                }
            } catch (Exception e) {
                ex = e;
            }
        }

        // The caller receives the open stream in retStream and is responsible for closing it.
        response2 = new Response2();
        response2.setRequestId(request.getRequestId());
        response2.setHttpCode(statusCode);
        response2.setHeaders(headersMap);
        response2.setRetStream(in);
        response2.setThrowable(ex);
        response2.setContentLength(contentlength);
        return response2;
    }

    /**
     * Accepts as body a path string to an existing regular file, a File, a FileBodyEx that is not
     * canceled, or any other AbstractContentBody; a path string does not record a request size.
     */
    @Nullable
    public final Response2 uploadFile(@NonNull Request2 request2) {
        Response2 response2;
        String completeUrl = request2.getCompleteUrl();
        Object body = request2.getBody();
        AbstractContentBody contentBody = null;
        if (body instanceof String) {
            File file = new File((String) body);
            if (file.isFile() && file.exists()) {
                contentBody = new FileBodyEx(file);
            }
        }
        // A File is wrapped without any existence check, unlike the path-string case above.
        if (body instanceof File) {
            contentBody = new FileBodyEx((File) body);
            request2.setRequestSize(contentBody.getContentLength());
        }
        if (body instanceof FileBodyEx) {
            FileBodyEx fileBodyEx = (FileBodyEx) body;
            if (!fileBodyEx.isCanceled()) {
                contentBody = fileBodyEx;
                request2.setRequestSize(contentBody.getContentLength());
            } else {
                // A canceled FileBodyEx returns null rather than an error response, so callers
                // must handle both.
                return null;
            }
        } else if (body instanceof AbstractContentBody) {
            contentBody = (AbstractContentBody) body;
            request2.setRequestSize(contentBody.getContentLength());
        }
        if (contentBody == null) {
            response2 = new Response2();
            response2.setRequestId(request2.getRequestId());
            response2.setHttpCode(-1);
            response2.setThrowable(new IllegalArgumentException("Error File Body, please use FilePath or File or FileBody or FileBodyEx"));
            return response2;
        }
        HttpPost httpPost = new HttpPost(completeUrl);
        // The whole upload is a single multipart part named "file" in browser-compatible mode.
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.addPart("file", contentBody);
        httpPost.setEntity(multipartEntity);
        HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        SimpleArrayMap<String, String> globalHeaders = httpGlobalConfig.getGlobalHeaders();
        if (globalHeaders != null && !globalHeaders.isEmpty()) {
            int size = globalHeaders.size();
            for (int i = 0; i < size; i++) {
                // Each header is set inside its own try, so an exception on one header does not
                // stop the rest from being applied.
                try {
                    String name = globalHeaders.keyAt(i);
                    String value = globalHeaders.valueAt(i);
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        httpPost.setHeader(name, value);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        SimpleArrayMap<String, String> headers = request2.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                try {
                    String name = headers.keyAt(i);
                    String value = headers.valueAt(i);
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        httpPost.setHeader(name, value);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        InputStream inputStream = null;
        long contentlength = 0;
        Map<String, String> headersMap = null;
        Exception ex = null;
        int statusCode = -1;
        // Handles the response like doingRequest, but SSL errors are not singled out here, so a
        // failed upload never marks sslFailed or asks for a rebuild.
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            headersMap = parseHeaders(httpResponse);
            HttpEntity httpEntity;
            try {
                httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine != null) {
                    statusCode = statusLine.getStatusCode();
                }
                if (httpEntity != null) {
                    contentlength = httpEntity.getContentLength();
                    if (statusCode < HttpStatus.SC_MULTIPLE_CHOICES && statusCode >= HttpStatus.SC_OK) {
                        inputStream = httpEntity.getContent();

                        Header header = httpEntity.getContentEncoding();
                        //enter gzip
                        if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                            inputStream = new GZIPInputStream(inputStream);
                        }
                    } else {
                        if (httpEntity.isStreaming()) {
                            try {
                                httpEntity.getContent().close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        inputStream = null;
                    }
                }

            } catch (Exception e) {
                ex = e;
            }
        } catch (Exception e) {
            ex = e;
        }

        response2 = new Response2();
        response2.setRequestId(request2.getRequestId());
        response2.setHttpCode(statusCode);
        response2.setHeaders(headersMap);
        response2.setRetStream(inputStream);
        response2.setThrowable(ex);
        response2.setContentLength(contentlength);
        return response2;
    }

    /**
     * Returns null, not an empty map, when there are no headers; with duplicate names such as two
     * Set-Cookie headers, only the last value is kept.
     */
    public final Map<String, String> parseHeaders(HttpResponse httpResponse) {
        Map<String, String> headers = null;
        if (httpResponse != null) {
            Header[] headerArray = httpResponse.getAllHeaders();
            if (headerArray != null && headerArray.length > 0) {
                headers = new ArrayMap<>();
                for (Header header : headerArray) {
                    String key = header.getName();
                    String value = header.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        headers.put(key, value);
                    }
                }
            }
        }
        return headers;
    }

    @Override
    public void initHttpClient() {
        // The https factory comes from the global config, or the library default when none is set;
        // in that default case sslDowngraded is left as it was.
        HttpGlobalConfig httpGlobalConfig = HttpGlobalConfig.getInstance();
        if (httpParams == null) {
            httpParams = createHttpParams(appContext);
        }

        try {
            SocketFactory httpClientSocketFactory = httpGlobalConfig.getHttpClientSocketFactory();
            HostnameVerifier hostnameVerifier = httpGlobalConfig.getHostNameVerifier();
            if (httpClientSocketFactory == null) {
                httpClientSocketFactory = SSLSocketFactory.getSocketFactory();
            } else {
                // The configured verifier is applied first, and a downgrade then overrides it;
                // both calls change the factory object held by the global config.
                if (httpClientSocketFactory instanceof SSLSocketFactory) {
                    if (hostnameVerifier instanceof X509HostnameVerifier) {
                        ((SSLSocketFactory) httpClientSocketFactory).setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
                    }
                    // A downgrade happens when this instance was built with forceDowngrade, when
                    // the global config forces it, or when failed-trust is allowed and an SSL
                    // error has already occurred.
                    if ((forceDowngrade != null && forceDowngrade) || httpGlobalConfig.isForceSSLDowngrade() || (httpGlobalConfig.isAllowHttpsFailedTrust() && sslFailed)) {
                        ((SSLSocketFactory) httpClientSocketFactory).setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                        sslDowngraded.set(true);
                    } else {
                        sslDowngraded.set(false);
                    }
                }
            }

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain http runs on port 80 and https on 443 with the chosen factory; the thread-safe
            // manager lets concurrent requests share one client.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", httpClientSocketFactory, 443));
            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, httpParams);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when building failed, so no further rebuild is tried until something sets
        // the flag again.
        configChanged.set(false);
    }

    /**
     * Timeouts by case: with longTimeout, 20 s connect and 90 s read; otherwise 20 s and 20 s when
     * Wi-Fi is available, or 30 s and 40 s when it isn't or the context is null.
     */
    public final HttpParams createHttpParams(Context context) {
        boolean networkIsAvailable = false;
        if (context != null) {
            networkIsAvailable = NetWorkUtils.networkIsAvailable(context, ConnectivityManager.TYPE_WIFI);
        }
        HttpParams httpParams = new BasicHttpParams();
        //连接超时
        if (longTimeout) {
            HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
            //请求超时
            HttpConnectionParams.setSoTimeout(httpParams, 90 * 1000);
        } else {
            if (networkIsAvailable) {
                //连接超时
                HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
                //请求超时
                HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
            } else {
                //连接超时
                HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
                //请求超时
                HttpConnectionParams.setSoTimeout(httpParams, 40 * 1000);
            }
        }
        // An 8192-byte socket buffer is used in every case.
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        return httpParams;
    }
}
