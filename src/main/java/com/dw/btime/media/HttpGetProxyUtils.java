package com.dw.btime.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The loopback proxy's traffic: requests on to the server, answers back to the media player, and
 * content into the cache file at its offset while the file stays an unbroken prefix of the
 * content.
 */
public class HttpGetProxyUtils {

    private static final int CONNECT_TIMEOUT_MS = 20 * 1000;

    private final Socket playerSocket;
    private final SocketAddress serverAddress;

    public HttpGetProxyUtils(Socket playerSocket, SocketAddress serverAddress) {
        this.playerSocket = playerSocket;
        this.serverAddress = serverAddress;
    }

    /** Opens a connection to the server and sends the request on it. */
    public Socket sentToServer(byte[] request) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(serverAddress, CONNECT_TIMEOUT_MS);
            socket.getOutputStream().write(request);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    public Socket sentToServer(String request) throws IOException {
        return sentToServer(request.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void sendToMP(byte[] data) throws IOException {
        sendToMP(data, data.length);
    }

    public void sendToMP(byte[] data, int length) throws IOException {
        playerSocket.getOutputStream().write(data, 0, length);
        playerSocket.getOutputStream().flush();
    }

    /**
     * Writes only a chunk that starts within the file, so no hole is left and full length means
     * complete.
     */
    public void writeToFile(RandomAccessFile file, long position, byte[] data, int length) throws IOException {
        if (file != null && position <= file.length()) {
            file.seek(position);
            file.write(data, 0, length);
        }
    }

    /** Sends the player what the cache file already holds from rangePosition on; returns how many bytes. */
    public int sendPrebufferToMP(RandomAccessFile file, long rangePosition) throws IOException {
        if (file == null || file.length() <= rangePosition) {
            return 0;
        }
        byte[] buffer = new byte[64 * 1024];
        int sent = 0;
        file.seek(rangePosition);
        int read;
        while ((read = file.read(buffer)) > 0) {
            sendToMP(buffer, read);
            sent += read;
        }
        return sent;
    }

    /**
     * Reads the header of the server's answer to a repeated request, which the player must not see
     * again; the content bytes that came with it go on to the player and into the cache file.
     */
    public ProxyConfig.ProxyResponse removeResponseHeader(Socket server, HttpParser parser, RandomAccessFile file)
            throws IOException {
        InputStream in = server.getInputStream();
        byte[] buffer = new byte[8 * 1024];
        ProxyConfig.ProxyResponse response = null;
        int read;
        while (response == null && (read = in.read(buffer)) != -1) {
            response = parser.getProxyResponse(buffer, read);
        }
        if (response != null && response.other != null) {
            sendToMP(response.other);
            writeToFile(file, response.startPosition, response.other, response.other.length);
            response.startPosition += response.other.length;
        }
        return response;
    }
}
