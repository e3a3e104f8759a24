// Stands in for ExoPlayer (not served): reads a byte range over HTTP(S) with HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<>();

    private HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                                 boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        URL url = new URL(uri.toString());
        String range = "bytes=" + dataSpec.position + "-"
                + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1));
        // Redirects are always followed by hand here; ExoPlayer does so only when cross-protocol
        // redirects are allowed and otherwise leaves them to HttpURLConnection.
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            connection.setRequestProperty("User-Agent", userAgent);
            // Sent on every request, even as bytes=0- for a whole file, whereas ExoPlayer adds
            // Range only for a nonzero position or a set length.
            connection.setRequestProperty("Range", range);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null) {
                break;
            }
            connection.disconnect();
            URL next = new URL(url, location);
            if (redirects == MAX_REDIRECTS
                    || (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))) {
                throw new IOException("Redirect not followed: " + next);
            }
            url = next;
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            close();
            // A plain IOException here, whereas ExoPlayer throws its InvalidResponseCodeException,
            // which carries the response code and headers.
            throw new IOException("Response code: " + code + " " + uri);
        }
        inputStream = connection.getInputStream();
        long contentLength = connection.getContentLengthLong();
        // A 200 answer is the whole file: skip to the position asked for.
        if (code == 200 && dataSpec.position > 0) {
            long skip = dataSpec.position;
            while (skip > 0) {
                long skipped = inputStream.skip(skip);
                if (skipped <= 0) {
                    throw new java.io.EOFException(uri.toString());
                }
                skip -= skipped;
            }
            contentLength = contentLength < 0 ? -1 : contentLength - dataSpec.position;
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = contentLength < 0 ? dataSpec.length : Math.min(dataSpec.length, contentLength);
        } else {
            bytesRemaining = contentLength < 0 ? C.LENGTH_UNSET : contentLength;
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read = inputStream.read(buffer, offset, toRead);
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
