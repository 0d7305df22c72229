package com.priderex.caesar.sdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crash handler that init installs reports an uncaught exception and passes it on. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends ServerTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionIsReportedWithItsStackTrace() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.getDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()), result);
        SdkTestSupport.await(result::done);

        Throwable crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));

        SdkTestSupport.await(() -> !server.received(StandInServer.CRASH).isEmpty());
        JSONObject report = server.received(StandInServer.CRASH).get(0);
        assertEquals(200, report.getInt("status"));
        assertEquals(SdkTestSupport.APP_ID, SdkTestSupport.field(report, "appId"));
        JSONObject fp = report.getJSONObject("decoded").getJSONObject("fp");
        assertTrue(fp.getString("error_crash").contains("IllegalStateException: boom"));
        assertTrue(fp.getString("error_crash").contains("anUncaughtExceptionIsReportedWithItsStackTrace"));
        assertTrue(fp.getString("error_log").contains("sdk start getDeviceId"));
        assertEquals(sdk.getDeviceId(), fp.getString("did"));
    }
}
