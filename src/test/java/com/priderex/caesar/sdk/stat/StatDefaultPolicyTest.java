package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Default policy: events are stored, and all of them go when the application begins on Wi-Fi with
 * a device id; before a device id exists nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StatDefaultPolicyTest extends StatTest {

    @Test
    public void storedEventsGoAtApplicationBeginOnWifiOnceADeviceIdExists() throws Exception {
        s.network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi but without a device id: nothing is sent, the records stay.
        s.sdk.trackApplicationBegin();
        s.sdk.trackCustomEvent("early", null);
        StatSupport.awaitFlushed();
        String did = s.obtainDeviceId();
        // With a device id but not on Wi-Fi: still nothing.
        s.network(ConnectivityManager.TYPE_MOBILE);
        s.sdk.trackApplicationBegin();
        StatSupport.awaitFlushed();
        s.sdk.trackCustomEvent("late", null);
        StatSupport.awaitFlushed();

        s.network(ConnectivityManager.TYPE_WIFI);
        s.sdk.trackApplicationBegin();
        s.await("late");
        // One upload holds both: one from the begin off Wi-Fi would lack "late".
        List<String> first = StatSupport.names(s.uploads().get(0));
        assertTrue(first.toString(), first.contains("early") && first.contains("late"));
        List<JSONObject> all = s.server.received(null);
        JSONObject upload = s.server.received(StandInServer.STAT_UPLOAD).get(0);
        assertTrue(all.indexOf(upload) > all.indexOf(s.server.received(StandInServer.DEVICEID_SYNC).get(0)));
        assertEquals(did, SdkTestSupport.field(upload, "did"));
    }
}
