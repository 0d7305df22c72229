package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application's life record: trackApplicationEnd ends the session, to be reported at the next
 * trackApplicationBegin; a page begin after a longer gap than the application interval closes
 * it, and onKillProcess ends it, to be reported at the next page begin.
 */
@RunWith(RobolectricTestRunner.class)
public class StatSessionTest extends StatTest {
    private static final String LIFE = "APP生命周期";

    @Test
    public void sessionsCloseOnApplicationEndAfterTheIntervalAndOnKill() throws Exception {
        PriderexSdkInter sdk = s.sdk;
        s.obtainDeviceId();
        s.network(ConnectivityManager.TYPE_WIFI);

        // trackApplicationEnd closes the session that trackApplicationBegin opened; the next
        // trackApplicationBegin records it, and a begin on Wi-Fi uploads what is stored.
        long started = System.currentTimeMillis();
        sdk.trackApplicationBegin();
        long begun = System.currentTimeMillis();
        Thread.sleep(300);
        long ending = System.currentTimeMillis();
        sdk.trackApplicationEnd();
        long ended = System.currentTimeMillis();
        sdk.trackApplicationBegin();
        StatSupport.awaitFlushed();
        sdk.trackApplicationBegin();
        JSONObject app = s.await(LIFE);
        assertTrue(app.toString(), app.getLong("stat_time_start") >= started && app.getLong("stat_time_start") <= begun);
        assertTrue(app.toString(), app.getLong("stat_time_end") >= ending && app.getLong("stat_time_end") <= ended);
        assertEquals(app.getLong("stat_time_end") - app.getLong("stat_time_start"), app.getLong("stat_time_cost"));

        // A gap shorter than the default interval (30 s) keeps the next session.
        sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
        started = System.currentTimeMillis();
        sdk.trackApplicationBegin();
        long initialised = System.currentTimeMillis();
        sdk.trackPageViewBegin("A");
        sdk.trackPageViewEnd("A");
        Thread.sleep(300);
        sdk.trackPageViewBegin("B");
        long beforeEnd = System.currentTimeMillis();
        sdk.trackPageViewEnd("B");
        long afterEnd = System.currentTimeMillis();
        s.await("B");

        // A longer gap than the interval closes it: it ran from its begin to the last page end.
        sdk.setApplicationInterval(100);
        Thread.sleep(300);
        long newSession = System.currentTimeMillis();
        sdk.trackPageViewBegin("C");
        long newSessionBegun = System.currentTimeMillis();
        SdkTestSupport.await(() -> s.records(LIFE).size() == 2);
        JSONObject life = s.records(LIFE).get(1);
        assertEquals(1, life.getInt("stat_type"));
        long start = life.getLong("stat_time_start");
        long end = life.getLong("stat_time_end");
        assertTrue(life.toString(), start >= started && start <= initialised);
        assertTrue(life.toString(), end >= beforeEnd && end <= afterEnd);
        assertEquals(end - start, life.getLong("stat_time_cost"));

        // onKillProcess ends the new session; the next page begin reports it.
        sdk.trackPageViewEnd("C");
        s.await("C");
        long kill = System.currentTimeMillis();
        sdk.onKillProcess();
        long killed = System.currentTimeMillis();
        sdk.trackPageViewBegin("D");
        SdkTestSupport.await(() -> s.records(LIFE).size() == 3);
        life = s.records(LIFE).get(2);
        start = life.getLong("stat_time_start");
        end = life.getLong("stat_time_end");
        assertTrue(life.toString(), start >= newSession && start <= newSessionBegun);
        assertTrue(life.toString(), end >= kill && end <= killed);
    }
}
