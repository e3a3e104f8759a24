/*
 * Runs under Robolectric with a local HttpServer on a free port, which answers each request with
 * the next JSON string queued in answers, and points the engine's API url at it. Each step queues
 * one answer and triggers a manager's refresh or next-page call through answered. answered waits
 * for the reply on the message looper. The step then compares the manager's list by ids, and for
 * news the stored list as well.
 */
package com.dw.btime.engine;

import android.os.Message;

import com.bravero.webser.event.api.EventPost;
import com.bravero.webser.library.api.LibArticle;
import com.dw.btime.engine.dao.EventPostDao;
import com.dw.btime.engine.dao.LitNewsDao;
import com.dw.btime.util.GsonUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static com.dw.btime.tv.ServerTestBase.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * How the managers' lists take a server page: a refresh replaces the list (the event manager
 * merging in the topic's unsent local posts by time), a further page is appended.
 */
@RunWith(RobolectricTestRunner.class)
public class ListMergingTest {
    private HttpServer server;
    /** The answers the server gives, in turn. */
    private final Deque<String> answers = new ArrayDeque<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request consumes one queued answer; an unexpected extra request meets an empty
            // deque, where remove throws NoSuchElementException.
            byte[] json = answers.remove().getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count after UTF-8 encoding, not the string length.
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        server.start();
        // The engine is a singleton, so its managers send requests to the port this server was
        // given.
        BTEngine.singleton().getConfig().setApiUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends the request and waits until its answer reached the screens' message loop. */
    private static void answered(String path, Runnable request) throws Exception {
        final Message[] got = {null};
        BTMessageLooper.OnMessageListener listener = msg -> got[0] = msg;
        // Registered before the request runs, so an answer that arrives quickly is not missed.
        BTEngine.singleton().getMessageLooper().registerReceiver(path, listener);
        request.run();
        settleUntil(() -> got[0] != null);
        BTEngine.singleton().getMessageLooper().unregisterReceiver(path, listener);
        assertNotNull(got[0]);
        // Every queued answer has rc 0, and the looper message's arg1 must be 0 as well.
        assertEquals(0, got[0].arg1);
    }

    /**
     * JSON with unquoted names and single-quoted strings, for a post of topic 7 created at the
     * given hour and minute of a fixed day and offset.
     */
    private static String post(long pid, String time) {
        return "{pid:" + pid + ",tid:7,createTime:'2024-01-01T" + time + ":00.000+08:00'}";
    }

    private static List<Long> pids(List<EventPost> posts) {
        List<Long> ids = new ArrayList<>();
        for (EventPost post : posts) {
            ids.add(post.getPid());
        }
        return ids;
    }

    private static List<Integer> ids(List<LibArticle> articles) {
        List<Integer> ids = new ArrayList<>();
        for (LibArticle article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }

    @Test
    public void eventPostsRefreshMergesLocalPostsByTimeAndPagesAppend() throws Exception {
        EventMgr mgr = BTEngine.singleton().getEventMgr();
        // A local post of topic 7 at 10:00, given no pid in its JSON; its pid is read back after
        // the insert rather than assumed.
        EventPost local = GsonUtil.createGson().fromJson("{tid:7,local:1,createTime:'2024-01-01T10:00:00.000+08:00'}", EventPost.class);
        EventPostDao.Instance().insertPost(EventMgr.createPostKey("latest", 7), local);
        long localPid = EventPostDao.Instance().queryLocalPostList(7).get(0).getPid();

        // newest first; at an equal time the local post goes first
        answers.add("{rc:0,list:[" + post(30, "11:00") + "," + post(20, "10:00") + "," + post(10, "09:00") + "]}");
        answered("/event/topic/post/list/get", () -> mgr.refreshEventPostList(7, "latest", 0, true));
        assertEquals(Arrays.asList(30L, localPid, 20L, 10L), pids(mgr.getEventPosts(7, "latest")));

        answers.add("{rc:0,list:[" + post(5, "08:00") + "]}");
        // A non-refresh call: pid 5 at 08:00 is appended after 10, and nothing is re-sorted or
        // dropped.
        answered("/event/topic/post/list/get", () -> mgr.refreshEventPostList(7, "latest", 10, false));
        assertEquals(Arrays.asList(30L, localPid, 20L, 10L, 5L), pids(mgr.getEventPosts(7, "latest")));

        answers.add("{rc:0,list:[" + post(40, "12:00") + "]}");
        // A new refresh replaces every server post with 40 at 12:00, while the unsent local post
        // stays, placed after it by time.
        answered("/event/topic/post/list/get", () -> mgr.refreshEventPostList(7, "latest", 0, true));
        assertEquals(Arrays.asList(40L, localPid), pids(mgr.getEventPosts(7, "latest")));
    }

    @Test
    public void newsRefreshReplacesAndPagesAppend() throws Exception {
        // A fresh manager rather than the engine's, set up with the Robolectric application.
        LitNewsMgr mgr = new LitNewsMgr();
        mgr.init(RuntimeEnvironment.getApplication());

        answers.add("{rc:0,list:[{id:1},{id:2}]}");
        answered("/news/get", () -> mgr.refreshLitNewsList(2, 0, true));
        assertEquals(Arrays.asList(1, 2), ids(mgr.getLitNewsList()));

        answers.add("{rc:0,list:[{id:3}]}");
        answered("/news/get", () -> mgr.refreshLitNewsList(2, 2, false));
        assertEquals(Arrays.asList(1, 2, 3), ids(mgr.getLitNewsList()));
        // only a refresh is kept on the device
        assertEquals(Arrays.asList(1, 2), ids(LitNewsDao.Instance().queryNewsList("20")));

        answers.add("{rc:0,list:[{id:4}]}");
        answered("/news/get", () -> mgr.refreshLitNewsList(2, 0, true));
        // Memory and storage both hold only the latest refresh's ids.
        assertEquals(Arrays.asList(4), ids(mgr.getLitNewsList()));
        assertEquals(Arrays.asList(4), ids(LitNewsDao.Instance().queryNewsList("20")));
    }
}
