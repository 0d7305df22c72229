package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Process;

import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both load forms give the bundled SDK; init, both forms, stores its settings. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoadInitTest extends ServerTest {
    private Application app;
    private final List<Object> loaded = new ArrayList<Object>();

    private final PriderexDloadController.SDKInitListener listener = new PriderexDloadController.SDKInitListener() {
        @Override
        public void onLoadServiceSuccess(PriderexServiceInter serviceInter) {
            loaded.add(serviceInter);
        }

        @Override
        public void onLoadSdkSuccess(PriderexSdkInter sdkInter) {
            loaded.add(sdkInter);
        }

        @Override
        public void onFail(String s) {
            loaded.add(s);
        }

        @Override
        public void onLoadJobSuccess(IPriderexJobService jobService) {
            loaded.add(jobService);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.app();
        PriderexDloadController.instance = null;
    }

    @Test
    public void bothLoadFormsGiveTheSdkAndInitStoresItsSettings() throws Exception {
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        PriderexDloadController.getInstance(app).loadSdkInstanceD(listener);
        assertEquals(Collections.<Object>singletonList(sdk), loaded);

        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
        assertEquals(SdkTestSupport.APP_ID, StringUtil.getParam(app, "cdseq", ""));
        assertEquals(SdkTestSupport.APP_KEY, StringUtil.getParam(app, "vrrr", ""));
        assertEquals(server.url(), StringUtil.getParam(app, "url", ""));
        assertEquals(server.url(), PriderexDidController.HOST_URL);
        assertEquals(PriderexSdkInter.SYNCVERSION, PriderexDidController.versionType);
        assertEquals("", StringUtil.getParam(app, "secret_id", ""));

        // A malformed URL is ignored; the 6-argument form also stores the secret id.
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, "not a url", PriderexSdkInter.ASYNCVERSION, "secret-7");
        assertEquals(server.url(), PriderexDidController.HOST_URL);
        assertEquals(PriderexSdkInter.ASYNCVERSION, PriderexDidController.versionType);
        assertEquals("secret-7", StringUtil.getParam(app, "secret_id", ""));

        // ... and the secret id travels with each device id request as the secretId header.
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", result, true);
        SdkTestSupport.await(result::done);
        assertEquals(0, result.succeeded.getStatus());
        assertEquals("secret-7", server.received(StandInServer.DEVICEID_ASYNC).get(0)
                .getJSONObject("headers").getString("secretid"));

        // In the ":remoteservice" process init keeps only the secret id.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remoteservice", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(remote));
        sdk.init(app, "other-app", "other-key", server.url(), PriderexSdkInter.ASYNCVERSION, "secret-8");
        assertEquals("secret-8", StringUtil.getParam(app, "secret_id", ""));
        assertEquals(SdkTestSupport.APP_ID, StringUtil.getParam(app, "cdseq", ""));
    }

    @Test
    public void theFirstVersionsDexCopiedFromTheAppsAssetsIsLoaded() throws Exception {
        // An app that ships the first version's dex among its assets, on its first launch.
        String dexName = PriderexDloadController.getDexFileName(PriderexDloadController.DEX_FIRST_VERSION);
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + dexName));
            zip.write("dex".getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        PriderexDloadController.getInstance(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }).loadSdkInstance(listener);

        assertTrue(new File(app.getFilesDir(), dexName).exists());
        assertTrue(loaded.toString(), loaded.size() == 1 && loaded.get(0) instanceof PriderexSdkInter);
    }
}
