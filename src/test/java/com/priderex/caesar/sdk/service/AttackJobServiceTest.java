package com.priderex.caesar.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.ServerTest;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Monitoring, once the server asks for it, schedules AttackJobService, as the broadcast to
 * AlarmReceiver does; the job runs AttackJob, which reports only when a check fires, and then
 * finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class AttackJobServiceTest extends ServerTest {

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void monitoringSchedulesTheJobAndTheJobReportsWhatFires() throws Exception {
        server.setThreatPerception(true);
        Application app = SdkTestSupport.app();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Before monitoring is on, the alarm schedules nothing.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(1));

        PriderexSdkInter sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.ASYNCVERSION);
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.generateDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()),
                "session-1", result, true);
        // The device-id answer switches monitoring on, which schedules the job (and its own risk
        // check reports once).
        SdkTestSupport.await(() -> result.done() && server.received(StandInServer.THREAT).size() == 1);
        assertEquals(AttackJobService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());

        // Nothing fires: the job finishes without a report.
        final AttackJobService quiet = Robolectric.buildService(AttackJobService.class).create().get();
        assertTrue(quiet.onStartJob(parameters()));
        SdkTestSupport.await(() -> shadowOf(quiet).getIsJobFinished());
        assertEquals(1, server.received(StandInServer.THREAT).size());

        // A proxy is set: the job reports it, then finishes and schedules the next run.
        scheduler.cancelAll();
        System.setProperty("https.proxyHost", "proxy.example");
        System.setProperty("https.proxyPort", "8080");
        final AttackJobService proxied = Robolectric.buildService(AttackJobService.class).create().get();
        proxied.onStartJob(parameters());
        SdkTestSupport.await(() -> shadowOf(proxied).getIsJobFinished());
        assertEquals(2, server.received(StandInServer.THREAT).size());
        JSONObject report = server.received(StandInServer.THREAT).get(1).getJSONObject("decoded")
                .getJSONObject("data").getJSONObject("attackMonitor");
        assertTrue(report.getBoolean("isProxy"));
        assertFalse(report.getBoolean("isDebug"));
        assertFalse(shadowOf(proxied).getIsRescheduleNeeded());
        assertNotNull(scheduler.getPendingJob(1));

        // The alarm, the system's entry point, schedules it as well.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        SdkTestSupport.await(() -> scheduler.getPendingJob(1) != null);
    }

    private static JobParameters parameters() {
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
