/*
 * Extends MediaPlayer so that an HTTP source can be played and saved to a local file at the same
 * time. setDataSource with a cache path plays an existing cache file directly, or opens a loopback
 * server socket that prepareAsync then serves with two threads: one accepts player connections and
 * one asks the server for the content length. When that length is posted back to the handler
 * thread, the player is pointed at a rewritten loopback URL, and each ProxyThread relays one
 * player request to the real host, serving bytes already in a temp file first and writing new
 * bytes into it. The temp file is renamed to the cache path once its length equals the content
 * length, and a generation counter drops length results that arrive after the source changed or
 * the player was reset.
 */
package com.dw.btime.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.dw.btime.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

public class CacheableMediaPlayer extends MediaPlayer
    implements MediaPlayer.OnErrorListener {
    /**
     * Error code given to the registered listener when the content length could not be obtained
     * before preparing through the proxy.
     */
    public static final int MEDIA_ERROR_GET_SIZE = 13572468;
    /**
     * Open handle on the temp file; it is shared by the accept thread and every ProxyThread, and
     * is read, written, closed or set to null only while holding fileLock.
     */
    private RandomAccessFile cacheFile = null;
    private Object fileLock = new Object();
    private Thread monitorThread;
    private Thread streamThread;

    private OnErrorListener errorListener;

    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    private int localPort;
    private String cachePath;
    private String sourceUrl;
    private ServerSocket serverSocket = null;
    private boolean useProxy;
    /**
     * Volatile because it is set by the caller's thread and by onError, and polled by the accept
     * loop and the relay loops on their own threads.
     */
    private volatile boolean stopped = false;
    private int totalSize;
    private SocketAddress remoteAddress;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that constructed the
     * player; that thread must have a Looper.
     */
    private final Handler handler = new Handler();
    /**
     * Bumped by setDataSource and stopThreads; a posted size result carrying an older value is
     * ignored.
     */
    private volatile int sourceGeneration;

    public CacheableMediaPlayer() {
        super.setOnErrorListener(this);
    }

    /**
     * Order matters: the flags are set first so the loops see them, and the server socket is
     * closed so a blocked accept() throws and the accept thread can leave its loop before join()
     * waits on it.
     */
    private void stopThreads() {
        stopped = true;
        sourceGeneration++;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // join() waits for the accept thread to finish closing the temp file and renaming it if
        // complete; the ProxyThreads it started are not joined.
        if (monitorThread != null) {
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
            }
            monitorThread = null;
        }

        if (streamThread != null) {
            try {
                streamThread.join();
            } catch (InterruptedException e) {
            }
            streamThread = null;
        }

    }

    @Override
    public void reset() {
        // Threads are stopped before the native reset so no relay keeps feeding a player that is
        // being reset.
        stopThreads();
        super.reset();
    }

    @Override
    public void release() {
        stopThreads();
        super.release();
        // The listener is dropped after release, so late errors are not forwarded.
        errorListener = null;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    protected void finalize() {
        super.finalize();
    }

    private String getTempFilePath(String cachePath) {
        return cachePath + ".mp-tmp";
    }

    /**
     * Picks one of three sources: the URL itself when cachePath is null, when no temp file exists
     * and storage is below the 100 * 1024 * 1024 threshold, or when the socket cannot be opened;
     * the cache file when it already exists; otherwise the proxy, whose real data source is set
     * only later in onSizeResult.
     */
    public void setDataSource(String path, String cachePath)
            throws IOException {
        totalSize = -1;
        // Cleared here because stopThreads or onError may have left it set from the previous
        // source.
        stopped = false;
        sourceGeneration++;
        this.cachePath = cachePath;
        sourceUrl = path;
        if (cachePath == null) {
            useProxy = false;
            setDataSource(path);
        } else {
            File cacheFile = new File(cachePath);
            // A cache file present as a regular file is treated as complete, since only full temp
            // files are renamed to this path.
            if (!cacheFile.isFile() || !cacheFile.exists()) {
                useProxy = true;
                String tmpFilePath = getTempFilePath(cachePath);
                File tmpFile = new File(tmpFilePath);
                // A partly downloaded temp file is resumed through the proxy even when storage is
                // low.
                if (!tmpFile.exists() && Utils.getSDAvailableStore() < 100 * 1024 * 1024) {
                    setDataSource(path);
                    useProxy = false;
                } else {
                    try {
                        localHost = "127.0.0.1";
                        // Port 0 takes any free port and the socket is bound to loopback only, so
                        // just local clients such as the player can connect; the chosen port is
                        // read back for the proxy URL.
                        serverSocket = new ServerSocket(0, 1, InetAddress.getByName(localHost));
                        localPort = serverSocket.getLocalPort();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        useProxy = false;
                        setDataSource(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        useProxy = false;
                        setDataSource(path);
                    }
                }
            } else {
                useProxy = false;
                setDataSource(cachePath);
            }
        }
    }

    /**
     * The constructor registers this object with the superclass, so the caller's listener is kept
     * here and reached through onError instead of replacing it.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * When the failing source was the cache file, that file is deleted so the next setDataSource
     * for this path downloads it again; stopped is set so proxy loops end too.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopped = true;
        if (!useProxy && cachePath != null) {
            File cacheFile = new File(cachePath);
            if (cacheFile.isFile() && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
        if (errorListener != null) {
            return errorListener.onError(mp, what, extra);
        }
        return false;
    }

    /**
     * With the proxy, the native prepare is postponed: it runs on the handler thread in
     * onSizeResult once the content length is known.
     */
    public void prepareAsync() {
        if (useProxy) {
            monitorThread = new Thread("MediaPlayer socket monitor") {
                @Override
                public void run() {
                    acceptConnections();
                }
            };
            monitorThread.start();
            // The generation is captured now so a result that comes back after a reset or a new
            // setDataSource can be recognised as stale.
            final int generation = sourceGeneration;
            streamThread = new Thread() {
                public void run() {
                    fetchContentLength(generation);
                }
            };
            streamThread.start();
        } else {
            super.prepareAsync();
        }
    }

    /**
     * Exceptions from the native prepare are swallowed here; errors during preparation still
     * arrive through onError.
     */
    private void prepareDirectly() {
        try {
            super.prepareAsync();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the result on the handler thread so data source changes and listener calls happen there
     * rather than on the worker thread.
     */
    private void onSizeResult(final int result, final int size, final int generation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A reset or new source since the request bumped sourceGeneration, so this result
                // belongs to an old source and is dropped.
                if (generation != sourceGeneration) {
                    return;
                }
                if (result == 0) {
                    try {
                        totalSize = size;
                        File file = new File(getTempFilePath(cachePath));
                        if (file.exists()) {
                            // A temp file exactly as long as the content is a finished download,
                            // so it becomes the cache file and is played without the proxy. A
                            // longer one cannot belong to this content and is emptied.
                            if (file.length() == totalSize) {
                                file.renameTo(new File(cachePath));
                                CacheableMediaPlayer.this.setDataSource(cachePath);
                                useProxy = false;
                            } else {
                                // Example: content 5000000 bytes and a temp file of 6000000 bytes;
                                // the file is cut to 0 and the download restarts from the
                                // beginning, while a shorter temp file is kept and resumed.
                                if (file.length() > totalSize) {
                                    synchronized (fileLock) {
                                        RandomAccessFile raf = new RandomAccessFile(file, "rw");
                                        try {
                                            raf.setLength(0);
                                        } finally {
                                            raf.close();
                                        }
                                    }
                                }
                                CacheableMediaPlayer.this.setDataSource(buildProxyUrl());
                            }
                        } else {
                            CacheableMediaPlayer.this.setDataSource(buildProxyUrl());
                        }
                        // Runs for both the cache-file and the proxy branch, since neither has
                        // been prepared yet.
                        prepareDirectly();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (errorListener != null) {
                            errorListener.onError(CacheableMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }
                    }
                } else if (result != 1) {
                    if (errorListener != null) {
                        errorListener.onError(CacheableMediaPlayer.this, MEDIA_ERROR_GET_SIZE, 0);
                    }
                }
            }
        });
    }

    /**
     * Runs on the stream thread; the length is requested with a range from byte 0, and a length of
     * zero or less, or any exception, becomes result 3.
     */
    private void fetchContentLength(int generation) {
        int result = 0;
        int size = 0;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sourceUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("RANGE", "bytes=0-");
            size = connection.getContentLength();
            if (size <= 0) {
                result = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The connection is already closed in the finally block; the result is handed to the
        // handler thread together with the captured generation.
        onSizeResult(result, size, generation);
        Log.i("CacheableMediaPlayer", "size=" + size);
    }

    /**
     * Also records the real host and port for ProxyThread: the default port 80 is used when the
     * URL has none, and remotePort stays -1 in that case.
     */
    private String buildProxyUrl() {
        String result = sourceUrl;
        URI uri = URI.create(sourceUrl);
        remoteHost = uri.getHost();
        if (uri.getPort() != -1) {
            remoteAddress = new InetSocketAddress(remoteHost, uri.getPort());
            remotePort = uri.getPort();
            result = result.replace(remoteHost + ":" + uri.getPort(), localHost + ":" + localPort);
        } else {
            remoteAddress = new InetSocketAddress(remoteHost, 80);
            remotePort = -1;
            result = result.replace(remoteHost, localHost + ":" + localPort);
        }

        return result;
    }

    /**
     * Runs on the monitor thread: it opens the temp file once for all ProxyThreads, starts one
     * ProxyThread per accepted connection, and after stopping closes the file and renames it if it
     * is complete.
     */
    private void acceptConnections() {
        int serial = 0;
        String tmpFilePath = getTempFilePath(cachePath);
        File file = new File(tmpFilePath);
        // If the file cannot be opened, cacheFile stays null and the relays still run with nothing
        // to read from or write to.
        if (file.exists()) {
            try {
                cacheFile = new RandomAccessFile(file, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                file.createNewFile();
                cacheFile = new RandomAccessFile(file, "rw");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        while (!stopped) {
            try {
                // Blocks until the player connects; closing serverSocket in stopThreads makes this
                // throw, and the loop condition then ends the loop.
                Socket client = serverSocket.accept();
                // A connection accepted just as the player stops is closed right away instead of
                // being relayed.
                if (stopped) {
                    if (client != null) {
                        client.close();
                    }
                    break;
                }
                Log.i("CacheableMediaPlayer", "open socket:" + client.toString());
                // The serial number only makes each relay thread's name distinct in the logs.
                String threadName = "proxy " + (serial++);
                new ProxyThread(client, threadName).start();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CacheableMediaPlayer", e.toString());
            }
        }
        // Under fileLock so no ProxyThread writes while the file is closed and checked; a
        // ProxyThread may already have closed and renamed it, leaving cacheFile null.
        synchronized (fileLock) {
            if (cacheFile != null) {
                try {
                    cacheFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cacheFile = null;
            }
            File file1 = new File(tmpFilePath);
            if (file1.exists()) {
                // Only a file whose length equals the content length is renamed; a partial one
                // stays at the temp path and is resumed by the next setDataSource.
                if (file1.length() == totalSize) {
                    String realCacheFilePath = cachePath;
                    file1.renameTo(new File(realCacheFilePath));
                }
            }
        }
    }

    /**
     * Relays one HTTP request from the player to the real server and the response back, filling
     * the shared temp file at the response's byte positions.
     */
    class ProxyThread extends Thread {
        private Socket playerSocket = null;
        private Socket upstreamSocket = null;

        public ProxyThread(Socket socket, String tag) {
            super();
            this.playerSocket = socket;
            setName(tag);
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                closeSockets();
            } finally {
                super.finalize();
            }
        }

        /**
         * Each socket field is set to null after closing, so calling this again from finally or
         * finalize does nothing more.
         */
        public void closeSockets() {
            try {
                if (playerSocket != null) {
                    Log.i("CacheableMediaPlayer", "close player socket:" + playerSocket.toString());
                    playerSocket.close();
                    playerSocket = null;
                }
                if (upstreamSocket != null) {
                    Log.i("CacheableMediaPlayer", "close server socket:" + upstreamSocket.toString());
                    upstreamSocket.close();
                    upstreamSocket = null;
                }
            } catch (IOException e) {
                Log.e("CacheableMediaPlayer", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * First reads the player's request until HttpParser returns a complete request, then sends
         * it upstream and relays the response; the first chunk gets header handling and cache
         * prebuffering, and later chunks are forwarded and written to the file.
         */
        public void run() {
            byte[] buf = new byte[1024];
            byte[] mp3Data = new byte[50 * 1024];
            int readBytes;
            byte[] strProxy;

            byte[] sourceData = null;
            HttpParser httpParser;
            ProxyConfig.ProxyRequest proxyRequest = null;
            ProxyConfig.ProxyResponse proxyResponse = null;
            String request;

            try {
                Log.e("CacheableMediaPlayer", Thread.currentThread().getName() + ": <----------------------------------->");
                httpParser = new HttpParser(remoteHost, remotePort, localHost, localPort);
                // A request may arrive split over several reads of up to 1024 bytes; the loop
                // stops at end of stream or once getRequestBody returns data.
                do {
                    readBytes = playerSocket.getInputStream().read(buf);
                    if (readBytes == -1) {
                        break;
                    }
                    sourceData = httpParser.getRequestBody(buf, readBytes);
                    if (sourceData != null) {
                        proxyRequest = httpParser.getProxyRequest(sourceData);
                        break;
                    }
                } while (true);

                // Bundles the player socket and the real server address for the send, prebuffer,
                // header and write steps below.
                HttpGetProxyUtils httpGetProxyUtils = new HttpGetProxyUtils(playerSocket, remoteAddress);

                if (proxyRequest != null) {
                    strProxy = proxyRequest.body;
                    upstreamSocket = httpGetProxyUtils.sentToServer(strProxy);
                } else {
                    // With no complete request there is nothing to relay, so both sockets are
                    // closed and the thread ends.
                    closeSockets();
                    return;
                }

                boolean tmpS = false;
                // Ends when the player stops, when upstream ends, or when the written position
                // reaches totalSize.
                while (!stopped && upstreamSocket != null) {
                    readBytes = upstreamSocket.getInputStream().read(mp3Data);
                    if (readBytes == -1) {
                        break;
                    }
                    // tmpS is false until the response header has been handled, so the first
                    // chunks go through parsing and prebuffering.
                    if (!tmpS) {
                        try {
                            synchronized (fileLock) {
                                if (cacheFile != null) {
                                    // If another relay has already completed the file, it is
                                    // closed and moved to the cache path before this response is
                                    // handled.
                                    if (cacheFile.length() == totalSize) {
                                        cacheFile.close();
                                        cacheFile = null;
                                        File file = new File(getTempFilePath(cachePath));
                                        file.renameTo(new File(cachePath));
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        proxyResponse = httpParser.getProxyResponse(mp3Data, readBytes);

                        // The header may not be complete in this chunk; the next read is parsed
                        // again.
                        if (null == proxyResponse) {
                            continue;
                        }
                        httpGetProxyUtils.sendToMP(proxyResponse.body);

                        int sentBufferSize;
                        // Bytes already in the temp file from the requested range position on are
                        // sent to the player before anything from the network.
                        synchronized (fileLock) {
                            sentBufferSize = httpGetProxyUtils
                                    .sendPrebufferToMP(cacheFile,
                                                       proxyRequest.rangePosition);
                        }
                        Log.e("CacheableMediaPlayer", Thread.currentThread().getName()
                              + ": sentBufferSize=" + sentBufferSize);
                        if (sentBufferSize > 0) {
                            // Part of the content came from the cache file; request the rest from the server
                            int bytesToSkip = (int) (sentBufferSize + proxyRequest.rangePosition);
                            // Example: a request starting at 0 with 200000 bytes sent from the
                            // cache asks the server again from byte 200000, and the first upstream
                            // connection is closed.
                            request = httpParser.modifyRequestRange(proxyRequest.body, bytesToSkip);
                            Log.i("CacheableMediaPlayer", Thread.currentThread().getName()
                                  + ": " + request);
                            try {
                                if (upstreamSocket != null) {
                                    upstreamSocket.close();
                                }
                            } catch (IOException e) {
                            }
                            upstreamSocket = httpGetProxyUtils.sentToServer(request);
                            synchronized (fileLock) {
                                proxyResponse = httpGetProxyUtils
                                        .removeResponseHeader(upstreamSocket,
                                                              httpParser,
                                                              cacheFile);
                            }
                            tmpS = true;
                            continue;
                        } else {
                            // Body bytes that came in the same chunk as the header are forwarded
                            // and written; with none, later chunks follow the plain relay path.
                            if (proxyResponse.other != null) {
                                httpGetProxyUtils.sendToMP(proxyResponse.other);
                            } else {
                                tmpS = true;
                                continue;
                            }
                            try {
                                synchronized (fileLock) {
                                    httpGetProxyUtils
                                            .writeToFile(cacheFile,
                                                         proxyResponse.startPosition,
                                                         proxyResponse.other,
                                                         proxyResponse.other.length);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("CacheableMediaPlayer", Thread.currentThread().getName() + ": " + e.toString());
                            }
                            // The write position moves by the bytes just written, so the next
                            // chunk lands right after them in the temp file.
                            proxyResponse.startPosition += proxyResponse.other.length;
                            if (proxyResponse.startPosition >= totalSize) {
                                break;
                            }
                            tmpS = true;
                        }

                    } else {

                        // A failed send means the player connection is gone, so relaying stops.
                        try {
                            httpGetProxyUtils.sendToMP(mp3Data, readBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CacheableMediaPlayer", Thread.currentThread().getName() + ": " + e.toString());
                            break;
                        }
                        // This check skips the write when there is no parsed response to give a
                        // file position.
                        if (null == proxyResponse) {
                            continue;
                        }
                        try {
                            synchronized (fileLock) {
                                httpGetProxyUtils
                                        .writeToFile(cacheFile,
                                                     proxyResponse.startPosition,
                                                     mp3Data,
                                                     readBytes);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CacheableMediaPlayer", Thread.currentThread().getName() + ": " + e.toString());
                        }
                        // Example: with totalSize 3000000, position 2990000 and a 10000-byte
                        // chunk, the position reaches 3000000 and the loop ends.
                        proxyResponse.startPosition += readBytes;
                        if (proxyResponse.startPosition >= totalSize) {
                            break;
                        }
                    }
                }
                closeSockets();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CacheableMediaPlayer", Thread.currentThread().getName() + ": " + e.toString());
            } finally {
                // Closes the sockets on every exit path, including exceptions thrown during the
                // relay.
                closeSockets();
                try {
                    // Whichever relay ends with the file at full length closes it and renames it,
                    // so a complete download is promoted without waiting for the accept thread.
                    synchronized (fileLock) {
                        if (cacheFile != null) {
                            if (cacheFile.length() == totalSize) {
                                cacheFile.close();
                                cacheFile = null;
                                File file = new File(getTempFilePath(cachePath));
                                file.renameTo(new File(cachePath));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
