package com.dw.btime.tv;

import android.os.Looper;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.BTEngine;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in API server for a test class and points the app's settings at it; helpers the
 * tests share: settling the main looper, a signed-in device, the server's log.
 */
public abstract class ServerTestBase {
    protected static StubServer server;
    /** What the stand-in server logged since readServerLog() (its text messages, feedback). */
    protected final List<String> serverLog = new ArrayList<String>();
    private final AppenderSkeleton logReader = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            synchronized (serverLog) {
                serverLog.add(event.getRenderedMessage());
            }
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        BTEngine.singleton().getConfig().setApiUrl(server.getBaseUrl());
    }

    @After
    public void stopReadingServerLog() {
        Logger.getLogger("com.bravero.webser.stub").removeAppender(logReader);
    }

    /** Collects the stand-in server's log lines in serverLog until the test ends. */
    protected void readServerLog() {
        Logger.getLogger("com.bravero.webser.stub").addAppender(logReader);
    }

    /** Runs the main looper while the app's background requests come back. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(millis / 4, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until done holds; fails the test when it does not within ten seconds. */
    public static void settleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", done.call());
    }

    /** A device session from the server, nobody signed in. */
    protected static void authDevice() throws Exception {
        BTEngine.singleton().doAuth(RuntimeEnvironment.getApplication());
        settleUntil(() -> BTEngine.singleton().isAuth());
    }

    /** A device session bound with the invite code, as the invite screen binds the TV. */
    protected static void signInWithInviteCode(String code) throws Exception {
        authDevice();
        BTEngine.singleton().getBabyMgr().addCurUser(code);
        settleUntil(() -> BTEngine.singleton().isLogin());
    }
}
