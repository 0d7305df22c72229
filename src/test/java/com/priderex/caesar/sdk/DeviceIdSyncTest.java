package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdSyncTest extends ServerTest {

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

    @Test
    public void aStoredIdIsServedFromStorageAndTheServerKnowsTheDevice() throws Exception {
        Application app = SdkTestSupport.app();
        PriderexBaseContext context = new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url());
        PriderexSdkInterImpl first = new PriderexSdkInterImpl();
        SdkTestSupport.Result fromServer = new SdkTestSupport.Result();
        first.getDeviceId(context, fromServer);
        SdkTestSupport.await(fromServer::done);
        assertEquals(0, fromServer.succeeded.getStatus());

        // The next process has nothing in memory: it answers at once, from storage.
        PriderexSdkInterImpl next = new PriderexSdkInterImpl();
        SdkTestSupport.Result fromStorage = new SdkTestSupport.Result();
        next.getDeviceId(context, fromStorage);
        assertEquals(0, fromStorage.succeeded.getStatus());
        assertEquals(first.getDeviceId(), next.getDeviceId());
        assertEquals(first.getScore(), next.getScore());

        // Its refresh in the background sends the device's uuid and gets the same ids back.
        final List<JSONObject> received = server.received(StandInServer.DEVICEID_SYNC);
        SdkTestSupport.await(() -> server.received(StandInServer.DEVICEID_SYNC).size() == 2 && !HmMobileClientStub.isRunning);
        JSONObject one = received.get(0).getJSONObject("answer");
        JSONObject two = server.received(StandInServer.DEVICEID_SYNC).get(1);
        assertEquals(StringUtil.decrypted(one.getString("uuid")), two.getJSONObject("decoded").getJSONObject("fp").getString("uuid"));
        assertEquals(one.getString("outDeviceId"), two.getJSONObject("answer").getString("outDeviceId"));
        assertEquals(one.getString("outDeviceId"), next.getDeviceId());
        assertNull(fromStorage.failed);
    }
}
