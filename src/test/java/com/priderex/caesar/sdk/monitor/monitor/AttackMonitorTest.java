package com.priderex.caesar.sdk.monitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.monitor.MonitorService;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.stubs.server.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The monitor's detectors report to the server, and the server's answer (flag and policy)
 * goes through MonitorHandler to the detector's callback and to the policy action.
 */
@RunWith(RobolectricTestRunner.class)
public class AttackMonitorTest extends ServerTest {
    private Application app;
    private final AtomicInteger finished = new AtomicInteger();
    private String url;

    /** What MonitorHandler hands on. */
    static class Callback implements MonitorCallback {
        volatile MonitorMessage succeeded;
        volatile MonitorMessage failed;

        @Override
        public void actionSucceed(Context context, MonitorMessage monitorMessage) {
            succeeded = monitorMessage;
        }

        @Override
        public void actionFailed(Context context, MonitorMessage monitorMessage) {
            failed = monitorMessage;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        HmMobileClientStub.getInstance(app).getRequestQueue(app).addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(com.android.volley.Request<Object> request) {
                        finished.incrementAndGet();
                    }
                });
        url = MonitorService.URL;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        MonitorService.URL = url;
    }

    private AttackMonitor monitor(String appKey) {
        return new AttackMonitor(new MonitorContext(SdkTestSupport.APP_ID, appKey, app));
    }

    @Test
    public void proxyIsReportedOnlyWhenSetAndItsPolicyActs() throws Exception {
        server.setPolicy("proxy_policy", "NoticeAndQuit");
        MonitorService.URL = "http://threat.example/did";
        monitor(SdkTestSupport.APP_KEY).proxyDetect(null);

        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "8080");
        monitor(SdkTestSupport.APP_KEY).proxyDetect(null);
        SdkTestSupport.await(() -> ShadowToast.shownToastCount() == 1);

        assertEquals(CommonUtil.getHintByLanguage(app, Constants.TYPE_PROXY), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received(StandInServer.THREAT).size());
        assertTrue(attackMonitor(0).getBoolean("isProxy"));
    }

    @Test
    public void repackageAnswerReachesTheCallbackAndItsPolicy() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        String certificate = SignUtils.getSignMd5(app, app.getPackageName());
        assertFalse(certificate.isEmpty());
        server.setPolicy("rePackage_policy", "NoticeAndQuit");

        // The genuine certificate: the server finds nothing and nothing is handed on.
        server.setGenuineCertificate(certificate);
        Callback genuine = new Callback();
        monitor(SdkTestSupport.APP_KEY).isRepackage(genuine);
        SdkTestSupport.await(() -> finished.get() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(certificate, server.received(StandInServer.THREAT).get(0).getJSONObject("decoded")
                .getJSONObject("data").getJSONObject("currentAppInfo").getString("appCerFin"));
        assertNull(genuine.succeeded);
        assertNull(genuine.failed);

        // Another certificate: flagged, the callback gets the flag and the policy, the policy acts.
        server.setGenuineCertificate("0123456789abcdef0123456789abcdef");
        final Callback repackaged = new Callback();
        monitor(SdkTestSupport.APP_KEY).isRepackage(repackaged);
        SdkTestSupport.await(() -> repackaged.succeeded != null);
        assertTrue(repackaged.succeeded.rePackage);
        assertFalse(repackaged.succeeded.isProxy);
        assertEquals("NoticeAndQuit", new JSONObject(repackaged.succeeded.policy).getString("rePackage_policy"));
        assertEquals(CommonUtil.getHintByLanguage(app, Constants.TYPE_REPACKAGE), ShadowToast.getTextOfLatestToast());

        // A report the server refuses (wrong key) ends as a failure.
        final Callback refused = new Callback();
        monitor("wrong-key").isRepackage(refused);
        SdkTestSupport.await(() -> refused.failed != null);
        assertNull(refused.succeeded);
        assertNotNull(refused.failed.desc);
        assertEquals(401, server.received(StandInServer.THREAT).get(2).getInt("status"));
    }

    @Test
    public void anInterruptedAcceleratorDetectorStopsWithoutReporting() throws Exception {
        final AcceleratorDetector detector = new AcceleratorDetector(
                new MonitorContext(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, app), null);
        // As on a rooted device, where it runs.
        Field isRoot = AcceleratorDetector.class.getDeclaredField("isRoot");
        isRoot.setAccessible(true);
        isRoot.set(detector, true);
        Thread thread = new Thread(() -> {
            Thread.currentThread().interrupt();
            detector.run();
        });
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(0, server.received(StandInServer.THREAT).size());
    }

    private JSONObject attackMonitor(int i) throws Exception {
        return server.received(StandInServer.THREAT).get(i).getJSONObject("decoded").getJSONObject("data")
                .getJSONObject("attackMonitor");
    }
}
