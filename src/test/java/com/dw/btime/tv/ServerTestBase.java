package com.dw.btime.tv;

import com.bravero.webser.stub.StubServer;
import com.dw.btime.engine.BTEngine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the stand-in API server for a test class and points the app's settings at it.
 */
public abstract class ServerTestBase {
    protected static StubServer server;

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
}
