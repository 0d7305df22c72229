package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdSyncTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getDeviceIdGivesTheServersIdAndScore() throws Exception {
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);

        final SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.getDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()), result);
        SdkTestSupport.await(result::done);

        assertNull(result.failed);
        assertEquals(0, result.succeeded.getStatus());
        JSONObject answer = server.received(StandInServer.DEVICEID_SYNC).get(0).getJSONObject("answer");
        assertEquals(answer.getString("outDeviceId"), sdk.getDeviceId());
        assertNotNull(sdk.getScore());
        assertFalse(sdk.getScore().isEmpty());
    }
}
