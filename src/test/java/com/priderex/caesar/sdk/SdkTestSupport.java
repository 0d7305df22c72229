package com.priderex.caesar.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the server stand-in, an app that loads the SDK through the controller as
 * an app does, and waiting on the main looper, where Volley and the SDK's Handlers deliver.
 */
public class SdkTestSupport {
    public static final String APP_ID = "app-1001";
    public static final String APP_KEY = "key-1001-secret";

    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(0);
        server.start();
        server.addApp(APP_ID, APP_KEY);
        return server;
    }

    /**
     * The app under test. Robolectric leaves the APK path empty; a device always has one, and the
     * SDK reads it.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = app.getPackageCodePath();
        return app;
    }

    /** Loads the SDK through the controller, as an app does. */
    public static PriderexSdkInter loadSdk(Application app) {
        final List<PriderexSdkInter> loaded = new ArrayList<PriderexSdkInter>();
        PriderexDloadController.getInstance(app).loadSdkInstance(new PriderexDloadController.SDKInitListener() {
            @Override
            public void onLoadServiceSuccess(PriderexServiceInter serviceInter) {
            }

            @Override
            public void onLoadSdkSuccess(PriderexSdkInter sdkInter) {
                loaded.add(sdkInter);
            }

            @Override
            public void onFail(String s) {
            }

            @Override
            public void onLoadJobSuccess(IPriderexJobService jobService) {
            }
        });
        assertTrue("the SDK loads", loaded.size() == 1);
        return loaded.get(0);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A received-record field as text. */
    public static String field(org.json.JSONObject record, String name) {
        return record.optJSONObject("fields").optString(name);
    }

    public static class Result implements PriderexDidCallback {
        public volatile PriderexDidMessage succeeded;
        public volatile PriderexDidMessage failed;

        @Override
        public void actionSucceed(PriderexDidMessage message) {
            succeeded = message;
        }

        @Override
        public void actionFailed(PriderexDidMessage message) {
            failed = message;
        }

        public boolean done() {
            return succeeded != null || failed != null;
        }
    }
}
