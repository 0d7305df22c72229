package com.priderex.caesar.sdk.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.MonitorMessage;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A device-id answer that asks for threat perception starts monitoring; a screenshot and an
 * activity covered by another app's reach the app's MonitorCallback and end in reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatMonitoringTest extends ServerTest {
    private static final String OVERLAY = "com.example.overlay";

    /** The images the system's media store holds: one fresh screenshot. */
    public static class Images extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED});
            cursor.addRow(new Object[]{"/storage/emulated/0/Pictures/Screenshots/Screenshot_1.png",
                    "Screenshot_1.png", System.currentTimeMillis() / 1000});
            return cursor;
        }

        // Nothing else is asked of the media store.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void threatAnswerStartsMonitoringAndThreatsReachTheAppsCallback() throws Exception {
        server.setThreatPerception(true);
        Application app = SdkTestSupport.app();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);

        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", result, true);
        SdkTestSupport.await(result::done);
        assertEquals(0, result.succeeded.getStatus());

        final List<MonitorMessage> messages = new ArrayList<MonitorMessage>();
        MonitorCallback callback = new MonitorCallback() {
            @Override
            public void callback(MonitorMessage monitorMessage) {
                synchronized (messages) {
                    messages.add(monitorMessage);
                }
            }
        };
        sdk.setThreatenCallback(callback);

        // A screenshot: the media store tells of a new picture.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        SdkTestSupport.await(() -> count(messages) == 1 && attackReport(server, "screenShot") != null);
        assertTrue(messages.get(0).isScreenShot);
        assertTrue(attackReport(server, "screenShot").getBoolean("screenShot"));

        // An installed non-system app comes to the front while an activity of this app pauses.
        PackageInfo overlay = new PackageInfo();
        overlay.packageName = OVERLAY;
        overlay.applicationInfo = new ApplicationInfo();
        overlay.applicationInfo.packageName = OVERLAY;
        overlay.applicationInfo.sourceDir = "/data/app/" + OVERLAY + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(overlay);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(OVERLAY, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Robolectric.buildActivity(Activity.class).setup().pause();
        SdkTestSupport.await(() -> count(messages) == 2 && attackReport(server, "isHijack") != null);
        assertTrue(messages.get(1).isHijacking);
        JSONObject hijacker = attackReport(server, "isHijack").getJSONObject("isHijack");
        assertEquals(OVERLAY, hijacker.getString("appPackage"));
        assertEquals("N", hijacker.getString("isSystem"));
    }

    private static int count(List<MonitorMessage> messages) {
        synchronized (messages) {
            return messages.size();
        }
    }

    /** The attackMonitor of the first report that arrived at the server with the key, or null. */
    static JSONObject attackReport(StandInServer server, String key) {
        for (JSONObject r : server.received(StandInServer.THREAT)) {
            JSONObject m = r.optJSONObject("decoded") == null ? null
                    : r.optJSONObject("decoded").optJSONObject("data").optJSONObject("attackMonitor");
            if (m != null && m.has(key)) {
                return m;
            }
        }
        return null;
    }
}
