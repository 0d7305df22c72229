package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The error codes of generateDeviceId, each for its cause. No request in this class succeeds, so no uuid is ever
 * stored and a second call while one runs gets 101, not the fast path.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdErrorsTest extends ServerTest {
    private Application app;
    private PriderexSdkInter sdk;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.app();
        sdk = SdkTestSupport.loadSdk(app);
    }

    private int failure(String appId, String appKey, String url, String tag, String sessionId) {
        PriderexBaseContext context = new PriderexBaseContext(app, appId, appKey, url);
        context.setTag(tag);
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(context, sessionId, result, true);
        assertTrue("answered at once", result.failed != null && result.succeeded == null);
        return result.failed.getStatus();
    }

    @Test
    public void badInputIsRefusedWithItsCode() {
        String url = server.url();
        StringBuilder longId = new StringBuilder();
        while (longId.length() < 128) {
            longId.append('s');
        }
        assertEquals(104, failure("", SdkTestSupport.APP_KEY, url, null, "s"));
        assertEquals(104, failure(SdkTestSupport.APP_ID, "", url, null, "s"));
        assertEquals(104, failure(SdkTestSupport.APP_ID, "key 1001", url, null, "s"));
        assertEquals(-306, failure(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, url, null, ""));
        assertEquals(-306, failure(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, url, null, longId.toString()));
        assertEquals(107, failure(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, "not a url", null, "s"));
        assertEquals(103, failure(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, url, "others", "s"));
        assertFalse(HmMobileClientStub.isRunning);
        assertTrue(server.received(StandInServer.DEVICEID_ASYNC).isEmpty());
    }

    @Test
    public void serverSideFailuresComeBackAndFreeTheSdk() throws Exception {
        PriderexBaseContext wrongKey = new PriderexBaseContext(app, SdkTestSupport.APP_ID, "wrong-key", server.url());
        SdkTestSupport.Result refused = new SdkTestSupport.Result();
        sdk.generateDeviceId(wrongKey, "session-1", refused, true);
        assertEquals(101, failure(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), null, "session-2"));
        SdkTestSupport.await(refused::done);
        assertEquals(111, refused.failed.getStatus());
        assertEquals(401, server.received(StandInServer.DEVICEID_ASYNC).get(0).getInt("status"));
        assertFalse(HmMobileClientStub.isRunning);
        assertEquals(0, HmMobileClientStub.runCount);

        String url = server.url();
        server.stop();
        SdkTestSupport.Result down = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, url),
                "session-3", down, true);
        SdkTestSupport.await(down::done);
        assertEquals(105, down.failed.getStatus());
        assertFalse(HmMobileClientStub.isRunning);
        assertEquals(0, HmMobileClientStub.runCount);
    }
}
