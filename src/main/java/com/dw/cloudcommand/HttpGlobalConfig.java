/*
 * Process-wide singleton holding the settings the HTTP clients read. The header map and listener
 * list are returned as the live objects, so a change made through them applies to every client.
 */
package com.dw.cloudcommand;

import androidx.collection.ArrayMap;

import com.dw.cloudcommand.log.IHttpLogListener;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Dns;

import org.apache.http.conn.scheme.SocketFactory;

/**
 * Settings shared by every client. Nothing in the app changes them, so the defaults apply: no
 * global headers or log listeners, no SSL downgrade, system DNS and socket factories.
 */
public class HttpGlobalConfig {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final HttpGlobalConfig sInstance = new HttpGlobalConfig();

    /**
     * Headers added to every request. A request's own headers win over these.
     */
    private final ArrayMap<String, String> globalHeaders = new ArrayMap<>();
    private final List<IHttpLogListener> httpLogListeners = new ArrayList<>();
    /**
     * The two flags default to false.
     */
    private boolean forceSSLDowngrade;
    private boolean allowHttpsFailedTrust;
    /**
     * Null fields here mean no value was set.
     */
    private Dns httpDns;
    private SocketFactory httpClientSocketFactory;
    private HostnameVerifier hostNameVerifier;

    public static HttpGlobalConfig getInstance() {
        return sInstance;
    }

    public ArrayMap<String, String> getGlobalHeaders() {
        return globalHeaders;
    }

    public List<IHttpLogListener> getHttpLogListeners() {
        return httpLogListeners;
    }

    public boolean isForceSSLDowngrade() {
        return forceSSLDowngrade;
    }

    public boolean isAllowHttpsFailedTrust() {
        return allowHttpsFailedTrust;
    }

    public Dns getHttpDns() {
        return httpDns;
    }

    public SocketFactory getHttpClientSocketFactory() {
        return httpClientSocketFactory;
    }

    public HostnameVerifier getHostNameVerifier() {
        return hostNameVerifier;
    }
}
