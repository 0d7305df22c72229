package com.priderex.caesar.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Init asks the system to start DynamicSdkService when the app wants dynamic data; with
 * monitoring on, MonitorService starts the detectors (the repackage report arrives) and the
 * collection part posts the dynamic data.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSdkServiceTest extends ServerTest {

    @Test
    public void startedServiceRunsTheMonitorAndPostsDynamicData() throws Exception {
        server.setThreatPerception(true);
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.setNeedDynamicData(true);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        // init asks the system for the service; the system starts it once the device id is there.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(DynamicSdkService.class.getName(), asked.getComponent().getClassName());
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", result, true);
        SdkTestSupport.await(result::done);
        assertEquals(0, result.succeeded.getStatus());

        Robolectric.buildService(DynamicSdkService.class, asked).create().startCommand(0, 1);

        // The repackage check reports the app's facts with no attack of its own.
        SdkTestSupport.await(() -> repackageReport() != null);
        assertEquals(app.getPackageName(), repackageReport().getJSONObject("currentAppInfo").getString("appPackage"));
        SdkTestSupport.await(() -> server.received(StandInServer.DYNAMIC_DATA).size() == 1);
        JSONObject dynamic = server.received(StandInServer.DYNAMIC_DATA).get(0);
        assertEquals(200, dynamic.getInt("status"));
        JSONObject facts = dynamic.getJSONObject("decoded").getJSONObject("data");
        assertEquals(app.getPackageName(), facts.getString("app_package_name"));
        assertTrue(facts.has("location_cheat"));
    }

    private JSONObject repackageReport() {
        for (JSONObject r : server.received(StandInServer.THREAT)) {
            JSONObject data = r.optJSONObject("decoded").optJSONObject("data");
            if (data.optJSONObject("attackMonitor").length() == 0) {
                return data;
            }
        }
        return null;
    }
}
