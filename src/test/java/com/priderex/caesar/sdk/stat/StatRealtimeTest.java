package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Realtime policy: each event of each kind reaches the server as it happens, with its duration. */
@RunWith(RobolectricTestRunner.class)
public class StatRealtimeTest extends StatTest {

    @Test
    public void eachEventIsSentAtOnceWithTheTimeBetweenItsCalls() throws Exception {
        PriderexSdkInter sdk = s.sdk;
        s.obtainDeviceId();
        sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
        sdk.setAccount("alice", EnumAccount.OTH_ACC);
        assertFalse(logged("insert data success"));
        sdk.setDebugMode(true);
        Map<String, String> book = Collections.singletonMap("item", "book");

        sdk.trackCustomEvent("share", book);
        JSONObject share = s.await("share");
        assertEquals(3, share.getInt("stat_type"));
        assertEquals("book", new JSONObject(share.getString("stat_params")).getString("item"));
        assertEquals("alice", share.getString("stat_account"));
        assertEquals(2, share.getInt("stat_account_type"));
        assertTrue(logged("insert data success"));

        sdk.trackCustomKeyValueEventDuration(1234, "download", null);
        assertEquals(1234, s.await("download").getLong("stat_time_cost"));

        // Pages interleaved: each end is matched to the begin of its own name.
        long cart = System.currentTimeMillis();
        sdk.trackPageViewBegin("Cart");
        Thread.sleep(100);
        long pay = System.currentTimeMillis();
        sdk.trackPageViewBegin("Pay");
        Thread.sleep(200);
        sdk.trackPageViewEnd("Cart");
        long cartEnd = System.currentTimeMillis();
        sdk.trackPageViewEnd("Pay");
        long payEnd = System.currentTimeMillis();
        sdk.trackPageViewEnd("Never");
        JSONObject cartRecord = s.await("Cart");
        assertEquals(2, cartRecord.getInt("stat_type"));
        StatSupport.assertCost(cartRecord, 300, cartEnd - cart);
        StatSupport.assertCost(s.await("Pay"), 200, payEnd - pay);

        // A timed event ends only with the params it began with.
        long buy = System.currentTimeMillis();
        sdk.trackCustomEventBegin("buy", book);
        Thread.sleep(200);
        sdk.trackCustomEventEnd("buy", Collections.singletonMap("item", "pen"));
        sdk.trackCustomEventEnd("buy", book);
        long buyEnd = System.currentTimeMillis();
        JSONObject buyRecord = s.await("buy");
        assertEquals(4, buyRecord.getInt("stat_type"));
        assertEquals("book", new JSONObject(buyRecord.getString("stat_params")).getString("item"));
        StatSupport.assertCost(buyRecord, 200, buyEnd - buy);

        // The activity callbacks that init registers track the activity under its class name; the
        // Context form uses the simple name.
        long shown = System.currentTimeMillis();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(200);
        controller.pause();
        long hidden = System.currentTimeMillis();
        StatSupport.assertCost(s.await(Activity.class.getName()), 200, hidden - shown);
        sdk.trackPageViewBegin(controller.get());
        sdk.trackPageViewEnd(controller.get());
        assertEquals(2, s.await("Activity").getInt("stat_type"));

        assertEquals(1, s.records("buy").size());
        assertTrue(s.records("Never").isEmpty());
    }

    /** Whether the statistics' debug log has a line with this text. */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PriderexLog")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
