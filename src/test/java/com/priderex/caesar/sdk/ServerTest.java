package com.priderex.caesar.sdk;

import com.priderex.caesar.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;

/**
 * A test against the server stand-in: it is started with the test app registered before each
 * test, and stopped after it.
 */
public abstract class ServerTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
