package com.priderex.caesar.sdk.monitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CheckUtil.startCheck after a device-id answer that asks for threat perception, its
 * branches (stack flag, risk rules, proxy), and the monitor's debug-and-hook loop on the same rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUtilTest extends ServerTest {

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void startCheckReportsTheRisksItFinds() throws Exception {
        server.setThreatPerception(true);
        final Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", result, true);

        // The device-id answer starts the check: a clean device, no proxy.
        JSONObject clean = nextReport(1);
        assertFalse(clean.getBoolean("check"));
        assertFalse(clean.getBoolean("isProxy"));
        assertTrue(clean.has("multi_open"));
        assertEquals("", clean.getString("soHook"));

        // A hook seen on the stack before counts without the rules.
        CheckUtil.startCheck(app, true);
        JSONObject stacked = nextReport(2);
        assertTrue(stacked.getBoolean("check"));
        assertFalse(stacked.getBoolean("isProxy"));

        // A hook framework installed, and a proxy set.
        PackageInfo hook = new PackageInfo();
        hook.packageName = "com.saurik.substrate";
        hook.applicationInfo = new ApplicationInfo();
        hook.applicationInfo.packageName = hook.packageName;
        shadowOf(app.getPackageManager()).installPackage(hook);
        System.setProperty("https.proxyHost", "proxy.example");
        System.setProperty("https.proxyPort", "8080");
        CheckUtil.startCheck(app, false);
        JSONObject risky = nextReport(3);
        assertTrue(risky.getBoolean("check"));
        assertTrue(risky.getBoolean("isProxy"));

        // The monitor's debug-and-hook loop reports the same rules (through the device-id context).
        new AttackMonitor(new MonitorContext(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, app)).isDebug_Hook(null);
        JSONObject looped = nextReport(4);
        assertTrue(looped.getBoolean("check"));
        assertFalse(looped.getBoolean("isDebug"));
        assertFalse(looped.has("multi_open"));
    }

    /** Waits for the n-th report at the server and gives its attackMonitor. */
    private JSONObject nextReport(final int n) throws Exception {
        SdkTestSupport.await(() -> server.received(StandInServer.THREAT).size() >= n);
        List<JSONObject> reports = server.received(StandInServer.THREAT);
        assertEquals(n, reports.size());
        JSONObject data = reports.get(n - 1).getJSONObject("decoded").getJSONObject("data");
        assertEquals(SdkTestSupport.APP_ID, data.getString("userId"));
        return data.getJSONObject("attackMonitor");
    }
}
