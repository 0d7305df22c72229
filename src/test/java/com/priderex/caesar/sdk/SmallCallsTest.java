package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.priderex.caesar.sdk.receiver.BatteryReceiver;
import com.priderex.caesar.sdk.common.AppInfoProvider;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** getVersion, getChannel, canCollectAppList, setNeedDynamicData and destroy. */
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest extends ServerTest {

    @Test
    public void smallCalls() throws Exception {
        Application app = SdkTestSupport.app();
        Bundle meta = new Bundle();
        meta.putString("PRIDEREX_CHANNEL", "store-7");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.setNeedDynamicData(true);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        PriderexBaseContext ctx = new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url());
        SdkTestSupport.Result first = new SdkTestSupport.Result();
        sdk.generateDeviceId(ctx, "session-1", first, true);
        SdkTestSupport.await(first::done);

        assertEquals("8.0.6.1", sdk.getVersion());
        assertEquals("store-7", sdk.getChannel(app));
        assertEquals("store-7", fp(0).getString("source_name"));
        assertEquals(true, StringUtil.getParam(app, "is_need_dynamic_data", false));

        // The app itself is an installed app the request would list, now that a uuid is stored.
        assertFalse(new AppInfoProvider(app).getAllApps(true).isEmpty());
        sdk.canCollectAppList(false);
        SdkTestSupport.Result second = new SdkTestSupport.Result();
        sdk.generateDeviceId(ctx, "session-2", second, true);
        // destroy unregisters the receiver that a running request holds.
        assertTrue(registered(app));
        sdk.destroy();
        assertFalse(registered(app));
        SdkTestSupport.await(() -> second.done() && server.received(StandInServer.DEVICEID_ASYNC).size() == 3);
        assertFalse(fp(2).optString("uuid").isEmpty());
        assertEquals("[]", fp(2).getString("installed_apps"));
    }

    private JSONObject fp(int request) throws Exception {
        return server.received(StandInServer.DEVICEID_ASYNC).get(request).getJSONObject("decoded").getJSONObject("fp");
    }

    private static boolean registered(Application app) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof BatteryReceiver) {
                return true;
            }
        }
        return false;
    }
}
