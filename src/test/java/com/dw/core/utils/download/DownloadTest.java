/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it after, with /a.bin
 * answered by serve and /moved redirecting there. serve counts its requests in hits and answers
 * the codes queued in failFirst to the first ones, so a test sets failFirst or body before it
 * calls download or the image loader. download wraps DownloadUtils.downloadSync and hands back the
 * error code its listener received. JUnit makes a new instance for each test, so hits, failFirst
 * and body start fresh every time.
 */
package com.dw.core.utils.download;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.Request2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The download utility against a small HTTP server on 127.0.0.1: a file arrives whole or not at
 * all (it is written under a temporary name and renamed), redirects are followed, an existing
 * file is kept when asked, and the image loader tries a failed download once more when allowed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /**
     * Each test gets its own empty folder, so the listings below can only see files that test
     * wrote.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence atomic; only
     * /a.bin counts, the redirect handler does not touch it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** Answers to the first requests, then 200 with the body. */
    private final List<Integer> failFirst = new ArrayList<>();
    /**
     * Not final: the image loader test swaps in PNG bytes, and serve reads the field again on each
     * request.
     */
    private byte[] body = new byte[5000];

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so 256 becomes 0 and the 5000 bytes repeat 0..255; a cut or shifted
            // copy then fails assertArrayEquals.
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.bin", this::serve);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", url("/a.bin"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int hit = hits.getAndIncrement();
        // Example: with failFirst [500], request 0 gets 500 and request 1 gets 200.
        int code = hit < failFirst.size() ? failFirst.get(hit) : 200;
        // Length -1 sends no body, while 200 sends the exact length as Content-Length.
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        if (code == 200) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the download; returns the status the listener got. */
    private int download(String path, File file, boolean checkExists) {
        // An array, so the anonymous listener can write to it; -1 remains if onDownload is never
        // called.
        final int[] status = {-1};
        DownloadItem item = new DownloadItem(url(path), file.getPath(), false, checkExists, new OnDownloadListener() {
            @Override
            public void onProgress(String filename, int downloaded, int total) {
            }

            @Override
            public void onDownload(int errorCode, boolean decodeBitmap, Bitmap bitmap, String filename) {
                status[0] = errorCode;
            }

            @Override
            public void onError(String url, String msg) {
            }
        });
        // status is read right after this call, so the tests rely on onDownload having run before
        // downloadSync returns.
        DownloadUtils.downloadSync(item);
        return status[0];
    }

    @Test
    public void fileArrivesWholeUnderItsNameAndRedirectsAreFollowed() throws Exception {
        // The folder sub does not exist yet, so the download has to create it; the listing then
        // shows no leftover temporary file.
        File file = new File(dir.getRoot(), "sub/a.bin");
        assertEquals(IDownload.STATUS_OK, download("/a.bin", file, true));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("a.bin"), Arrays.asList(file.getParentFile().list()));

        File moved = new File(dir.getRoot(), "moved.bin");
        assertEquals(IDownload.STATUS_OK, download("/moved", moved, true));
        assertArrayEquals(body, Files.readAllBytes(moved.toPath()));
    }

    @Test
    public void failedDownloadLeavesTheOldFileAndNoPart() throws Exception {
        File file = dir.newFile("a.bin");
        Files.write(file.toPath(), "old".getBytes());
        failFirst.add(500);
        // The one queued 500 makes this single attempt fail.
        assertFalse(IDownload.STATUS_OK == download("/a.bin", file, true));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // Only the old file remains in the folder, so the failed attempt left nothing beside it.
        assertEquals(Arrays.asList("a.bin"), Arrays.asList(dir.getRoot().list()));

        // No context matches /none, so the server answers 404.
        assertFalse(IDownload.STATUS_OK == download("/none", new File(dir.getRoot(), "b.bin"), true));
        assertFalse(new File(dir.getRoot(), "b.bin").exists());
    }

    @Test
    public void existingFileIsKeptUnlessChecked() throws Exception {
        File file = dir.newFile("a.bin");
        Files.write(file.toPath(), "old".getBytes());
        assertEquals(IDownload.STATUS_OK, download("/a.bin", file, false));
        // With checkExists false the existing file counts as done, and no request reaches the
        // server.
        assertEquals(0, hits.get());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));

        assertEquals(IDownload.STATUS_OK, download("/a.bin", file, true));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void imageLoaderRetriesAFailedDownloadOnceWhenAllowed() throws Exception {
        // The body becomes a real 40 x 30 PNG so the loader can decode it; the width checked below
        // comes from this picture.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        body = png.toByteArray();

        failFirst.add(500);
        Request2 once = new Request2(null).setUri(Uri.parse(url("/a.bin")))
                .setSavePath(new File(dir.getRoot(), "once.png").getPath());
        // Without setAllowRetry, one failure gives null after a single request.
        assertNull(new LoadProcessor(once, null).loadFromNetwork());
        assertEquals(1, hits.get());

        // failFirst still holds its one 500 and hits is back at 0, so request 0 fails again and
        // request 1 gets 200, which makes 2 hits and a bitmap.
        hits.set(0);
        Request2 retried = new Request2(null).setUri(Uri.parse(url("/a.bin")))
                .setSavePath(new File(dir.getRoot(), "retried.png").getPath()).setAllowRetry(true);
        Bitmap bitmap = new LoadProcessor(retried, null).loadFromNetwork();
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        assertEquals(2, hits.get());

        // a second failure ends it
        hits.set(0);
        // failFirst is now [500, 500], so requests 0 and 1 both fail; 2 hits shows the single
        // retry is not followed by a third attempt.
        failFirst.add(500);
        Request2 twice = new Request2(null).setUri(Uri.parse(url("/a.bin")))
                .setSavePath(new File(dir.getRoot(), "twice.png").getPath()).setAllowRetry(true);
        assertNull(new LoadProcessor(twice, null).loadFromNetwork());
        assertEquals(2, hits.get());
    }
}
