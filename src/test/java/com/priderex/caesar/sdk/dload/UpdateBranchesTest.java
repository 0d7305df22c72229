package com.priderex.caesar.sdk.dload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.common.PriderexLoadRunnable;
import com.priderex.caesar.stubs.server.StandInServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The md5 checks of a download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBranchesTest {
    private static final byte[] DEX = "dex 9.0.1.2".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SO = "so 6.0.1".getBytes(StandardCharsets.UTF_8);
    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.app();
        PriderexDloadController.instance = null;
    }

    @Test
    public void aDownloadWhoseMd5DiffersIsRefused() throws Exception {
        StandInServer server = SdkTestSupport.startServer();
        try {
            PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
            sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
            Map<String, byte[]> soByAbi = new HashMap<String, byte[]>();
            soByAbi.put(PriderexDloadController.mCurrentAbi, SO);
            server.offerVersion("9.0.1", "9.0.1.2", DEX, "6.0.1", soByAbi);
            String abi = PriderexDloadController.mCurrentAbi;
            String dexUrl = server.url() + "/download/dex-9.0.1.2.jar";
            String soUrl = server.url() + "/download/so-" + abi + "-6.0.1.so";
            String wrong = "0123456789abcdef0123456789abcdef";
            Handler handler = new Handler(Looper.getMainLooper(), (Handler.Callback) sdk);
            SharedPreferences pref = app.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);

            // The served dex differs from the md5 announced (both files fetched); then the so does
            // (the dex on disk matches its md5 now and is not fetched again).
            new PriderexLoadRunnable(handler, "a", "k", offer(dexUrl, wrong, soUrl, md5(SO))).run();
            assertEquals(2, server.received(StandInServer.DOWNLOAD).size());
            new PriderexLoadRunnable(handler, "a", "k", offer(dexUrl, md5(DEX), soUrl, wrong)).run();
            assertEquals(3, server.received(StandInServer.DOWNLOAD).size());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pref.contains("ver_latest"));

            // With both right the files on disk pass and the version is saved.
            new PriderexLoadRunnable(handler, "a", "k", offer(dexUrl, md5(DEX), soUrl, md5(SO))).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("9.0.1", new JSONObject(pref.getString("ver_latest", "{}")).getString("dynamic_version"));

            String dex = app.getFilesDir() + "/priderex-did-dex-v9.0.1.2.jar";
            assertTrue(DloadUtils.checkFileValid(dex, md5(DEX).toUpperCase()));
            assertFalse(DloadUtils.checkFileValid(dex, ""));
            assertFalse(DloadUtils.checkFileValid(dex + ".missing", md5(DEX)));
        } finally {
            server.stop();
        }
    }

    private static String offer(String dexUrl, String dexMd5, String soUrl, String soMd5) throws Exception {
        Map<String, String> soKey = new HashMap<String, String>();
        soKey.put("arm32", "so_arm");
        soKey.put("arm64", "so_arm64");
        soKey.put("x64", "so_x64");
        soKey.put("x32", "so_x86");
        String so = soKey.get(PriderexDloadController.mCurrentAbi);
        return new JSONObject().put("dynamic_version", "9.0.1").put("dex_version", "9.0.1.2")
                .put("dex_url", dexUrl).put("dex_md5", dexMd5).put("so_version", "6.0.1")
                .put(so + "_url", soUrl).put(so + "_md5", soMd5).toString();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
