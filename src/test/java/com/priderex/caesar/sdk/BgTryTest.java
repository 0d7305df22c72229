package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/** With setBgTry(true) a failed request is tried again when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class BgTryTest extends ServerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.app();
    }

    private boolean listening() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof NetworkBroadcastReceiver
                    && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void failWhileServerIsDown(PriderexSdkInter sdk, PriderexBaseContext context) throws Exception {
        SdkTestSupport.Result down = new SdkTestSupport.Result();
        sdk.generateDeviceId(context, "session-bg", down, true);
        SdkTestSupport.await(down::done);
        assertEquals(105, down.failed.getStatus());
    }

    @Test
    public void theFailedRequestIsTriedAgainWhenTheNetworkIsBack() throws Exception {
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        PriderexBaseContext context = new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url());
        int port = server.port();
        server.stop();

        sdk.setBgTry(true);
        failWhileServerIsDown(sdk, context);
        assertTrue(listening());
        sdk.setBgTry(false);
        assertFalse(listening());

        sdk.setBgTry(true);
        failWhileServerIsDown(sdk, context);
        assertTrue(listening());
        network(false);
        assertFalse("no retry without a connection", HmMobileClientStub.isRunning);

        server = new StandInServer(port);
        server.start();
        server.addApp(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY);
        network(true);
        SdkTestSupport.await(() -> !listening());
        JSONObject retried = server.received(StandInServer.DEVICEID_ASYNC).get(0);
        assertEquals("session-bg", SdkTestSupport.field(retried, "sessionId"));
        assertEquals(retried.getJSONObject("answer").getString("outDeviceId"), StringUtil.getDeviceId(app, 1));
        assertFalse(HmMobileClientStub.isRunning);
    }
}
