package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** generateDeviceId, its fast path while a request runs, and the request bookkeeping. */
// The controller reads Robolectric's clock, which stands still between two calls: as two calls in
// the same millisecond on a device.
@Config(instrumentedPackages = "com.priderex.caesar.sdk.common.PriderexDidController")
@RunWith(RobolectricTestRunner.class)
public class DeviceIdAsyncTest extends ServerTest {

    @Test
    public void generateDeviceIdGivesTheIdAndAnswersWhileARequestRuns() throws Exception {
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        PriderexBaseContext context = new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url());

        SdkTestSupport.Result first = new SdkTestSupport.Result();
        sdk.generateDeviceId(context, "session-1", first, true);
        SdkTestSupport.await(first::done);
        assertNull(first.failed);
        String deviceId = server.received(StandInServer.DEVICEID_ASYNC).get(0).getJSONObject("answer").getString("outDeviceId");
        assertEquals(deviceId, first.succeeded.getData());
        assertFalse(HmMobileClientStub.isRunning);
        assertEquals(0, HmMobileClientStub.runCount);

        // With the uuid now stored, a new request is taken, and calls while it runs take the fast
        // path: two back to back each get their own answer.
        SdkTestSupport.Result second = new SdkTestSupport.Result();
        SdkTestSupport.Result fast = new SdkTestSupport.Result();
        SdkTestSupport.Result fastNoId = new SdkTestSupport.Result();
        sdk.generateDeviceId(context, "session-2", second, false);
        sdk.generateDeviceId(context, "session-3", fast, true);
        sdk.generateDeviceId(context, "session-4", fastNoId, false);
        SdkTestSupport.await(() -> second.done() && fast.done() && fastNoId.done() && !HmMobileClientStub.isRunning);
        assertEquals(0, second.succeeded.getStatus());
        assertNull(second.succeeded.getData());
        assertEquals(deviceId, fast.succeeded.getData());
        assertEquals(0, fastNoId.succeeded.getStatus());
        assertNull(fastNoId.succeeded.getData());
        assertEquals(0, HmMobileClientStub.runCount);

        // The quick request goes twice (quick and full), each fast call once with its own session id.
        List<JSONObject> received = server.received(StandInServer.DEVICEID_ASYNC);
        assertEquals(5, received.size());
        int fastOnes = 0;
        for (JSONObject r : received) {
            assertEquals(deviceId, r.getJSONObject("answer").getString("outDeviceId"));
            fastOnes += SdkTestSupport.field(r, "sessionId").matches("session-[34]") ? 1 : 0;
        }
        assertEquals(2, fastOnes);
    }
}
