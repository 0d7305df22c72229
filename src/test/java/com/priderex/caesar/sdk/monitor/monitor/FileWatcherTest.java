package com.priderex.caesar.sdk.monitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared-prefs watch that MonitorService sets up (its real folder doesn't exist under
 * Robolectric, so a temp folder): a deleted preferences file is reported, the ".bak" copy that
 * SharedPreferences deletes itself is not.
 */
@RunWith(RobolectricTestRunner.class)
public class FileWatcherTest extends ServerTest {

    @Test
    public void deletedPreferencesAreReported() throws Exception {
        Application app = SdkTestSupport.app();
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        File folder = new File(app.getCacheDir(), "shared_prefs");
        assertTrue(folder.mkdirs());
        File backup = new File(folder, "websession.xml.bak");
        File prefs = new File(folder, "websession.xml");
        assertTrue(backup.createNewFile() && prefs.createNewFile());

        MonitorContext mc = new MonitorContext(SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, app);
        final AttackMonitorTest.Callback callback = new AttackMonitorTest.Callback();
        FileWatcher.getInstance().createFileObserver(folder.getPath(), mc,
                new MonitorHandler(mc, Constants.TYPE_SHAREDPREFS, callback).getHandler());
        assertTrue(backup.delete() && prefs.delete());

        SdkTestSupport.await(() -> callback.succeeded != null);
        assertTrue(callback.succeeded.isDeleteSp);
        assertEquals(1, server.received(StandInServer.THREAT).size());
        assertTrue(server.received(StandInServer.THREAT).get(0).getJSONObject("decoded").getJSONObject("data")
                .getJSONObject("attackMonitor").getBoolean("isDeleteSp"));
    }
}
