package com.dw.btime.media;

/**
 * What the loopback proxy learns from a player's request and the server's answer.
 */
public class ProxyConfig {

    public static class ProxyRequest {
        /** The request as sent on to the server. */
        public byte[] body;
        /** Where the requested range starts. */
        public long rangePosition;
    }

    public static class ProxyResponse {
        /** The answer's header. */
        public byte[] body;
        /** Content bytes that came with the header, or null. */
        public byte[] other;
        /** Where in the file the content bytes start. */
        public long startPosition;
    }
}
