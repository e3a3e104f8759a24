package com.dw.btime.media;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTTP headers passing through the loopback proxy: a request meant for the proxy is
 * turned into one for the real server, and an answer's range start is read.
 */
public class HttpParser {

    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};
    private static final Pattern RANGE = Pattern.compile("(?im)^Range:\\s*bytes=(\\d+)-.*\\r\\n");
    private static final Pattern CONTENT_RANGE = Pattern.compile("(?im)^Content-Range:\\s*bytes\\s+(\\d+)-");

    private final String remoteHost;
    private final int remotePort;
    private final String localHost;
    private final int localPort;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public HttpParser(String remoteHost, int remotePort, String localHost, int localPort) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    /** Collects a request; returns it whole once its header has ended, else null. */
    public byte[] getRequestBody(byte[] buffer, int length) {
        pending.write(buffer, 0, length);
        byte[] data = pending.toByteArray();
        if (indexOf(data, HEADER_END) < 0) {
            return null;
        }
        pending.reset();
        return data;
    }

    /** The request for the real server, and where its range starts. */
    public ProxyConfig.ProxyRequest getProxyRequest(byte[] requestBody) {
        String request = new String(requestBody, StandardCharsets.ISO_8859_1);
        String remote = remotePort == -1 ? remoteHost : remoteHost + ":" + remotePort;
        request = request.replace(localHost + ":" + localPort, remote);
        ProxyConfig.ProxyRequest proxyRequest = new ProxyConfig.ProxyRequest();
        Matcher range = RANGE.matcher(request);
        if (range.find()) {
            proxyRequest.rangePosition = Long.parseLong(range.group(1));
        }
        proxyRequest.body = request.getBytes(StandardCharsets.ISO_8859_1);
        return proxyRequest;
    }

    /** The request asking for the content from position on. */
    public String modifyRequestRange(byte[] requestBody, int position) {
        String request = new String(requestBody, StandardCharsets.ISO_8859_1);
        String range = "Range: bytes=" + position + "-\r\n";
        Matcher matcher = RANGE.matcher(request);
        if (matcher.find()) {
            return request.substring(0, matcher.start()) + range + request.substring(matcher.end());
        }
        int headerEnd = request.indexOf("\r\n\r\n");
        return request.substring(0, headerEnd + 2) + range + request.substring(headerEnd + 2);
    }

    /** Collects an answer; once its header has ended, returns it split from the content bytes, else null. */
    public ProxyConfig.ProxyResponse getProxyResponse(byte[] buffer, int length) {
        pending.write(buffer, 0, length);
        byte[] data = pending.toByteArray();
        int end = indexOf(data, HEADER_END);
        if (end < 0) {
            return null;
        }
        pending.reset();
        end += HEADER_END.length;
        ProxyConfig.ProxyResponse response = new ProxyConfig.ProxyResponse();
        response.body = Arrays.copyOfRange(data, 0, end);
        response.other = end < data.length ? Arrays.copyOfRange(data, end, data.length) : null;
        Matcher range = CONTENT_RANGE.matcher(new String(response.body, StandardCharsets.ISO_8859_1));
        if (range.find()) {
            response.startPosition = Long.parseLong(range.group(1));
        }
        return response;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
