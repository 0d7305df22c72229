package com.priderex.caesar.sdk.dload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.stubs.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest extends ServerTest {

    @Test
    public void newerVersionIsDownloadedTriedOnTheNextLoadAndKeptAsStableOnceItWorks() throws Exception {
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        byte[] dex = "dex of 9.0.1.2".getBytes(StandardCharsets.UTF_8);
        // The so offered is the native stand-in itself, so that the next process loads it.
        byte[] so = Files.readAllBytes(new File(System.getProperty("java.library.path"), "libegis_security.so").toPath());
        Map<String, byte[]> soByAbi = new HashMap<String, byte[]>();
        soByAbi.put(PriderexDloadController.mCurrentAbi, so);
        server.offerVersion("9.0.1", "9.0.1.2", dex, "6.0.1", soByAbi);

        sdk.setNeedHotUpdate(true);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
        final SharedPreferences pref = app.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
        SdkTestSupport.await(() -> pref.contains("ver_latest"));

        JSONObject check = server.received(StandInServer.VERSION_CHECK).get(0);
        assertEquals("8.0.6.1", SdkTestSupport.field(check, "dynamic_version"));
        File dir = app.getFilesDir();
        assertArrayEquals(dex, Files.readAllBytes(new File(dir, "priderex-did-dex-v9.0.1.2.jar").toPath()));
        assertArrayEquals(so, Files.readAllBytes(new File(dir, PriderexDloadController.mCurrentAbi
                + "/priderex-did-v6.0.1.so").toPath()));
        JSONObject latest = new JSONObject(pref.getString("ver_latest", ""));
        assertEquals("9.0.1", latest.getString("dynamic_version"));
        assertEquals("9.0.1.2", latest.getString("dex_version"));
        assertEquals("6.0.1", latest.getString("so_version"));

        // The next process tries ver_latest: its md5s pass and its so is put in place. Its dex
        // "loads" here because DexClassLoader asks its parent first, which holds the bundled SDK.
        PriderexDloadController.instance = null;
        PriderexSdkInter next = SdkTestSupport.loadSdk(app);
        assertArrayEquals(so, Files.readAllBytes(new File(dir, PriderexDloadController.SO_NAME).toPath()));
        assertEquals("9.0.1", PriderexDloadController.getCurrentVersion());
        assertTrue(PriderexDloadController.getLoadDynamicSo());
        // It works: a device id comes, and that keeps it as the stable version.
        next.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
        SdkTestSupport.Result id = new SdkTestSupport.Result();
        next.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", id, true);
        SdkTestSupport.await(id::done);
        assertEquals(0, id.succeeded.getStatus());
        assertEquals(pref.getString("ver_latest", ""), pref.getString("ver_stable", ""));

        // A later ver_latest whose so fails its check: the next load takes ver_stable.
        pref.edit().putString("ver_latest", new JSONObject(pref.getString("ver_latest", "")).put("dynamic_version", "9.0.2")
                .put("so_version", "6.0.2").put("so_md5", "0123456789abcdef0123456789abcdef").toString()).commit();
        PriderexDloadController.instance = null;
        SdkTestSupport.loadSdk(app);
        assertEquals("9.0.1", PriderexDloadController.getCurrentVersion());

        // Marked not usable, the running version is not tried again: the bundled SDK is loaded.
        PriderexDloadController.markVersion("", false);
        assertFalse(pref.contains("ver_stable"));
        PriderexDloadController.instance = null;
        SdkTestSupport.loadSdk(app);
        assertEquals("8.0.6.1", PriderexDloadController.getCurrentVersion());
        assertFalse(PriderexDloadController.getLoadDynamicSo());
    }
}
