package com.priderex.caesar.sdk.stat;

import org.junit.After;
import org.junit.Before;

/** A statistics test: the server and the initialised SDK of StatSupport, started before each test and stopped after it. */
public abstract class StatTest {
    protected StatSupport s;

    @Before
    public void startSupport() throws Exception {
        s = new StatSupport();
    }

    @After
    public void stopServer() {
        s.server.stop();
    }
}
