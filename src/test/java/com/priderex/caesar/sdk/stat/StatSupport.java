package com.priderex.caesar.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.SdkTestSupport;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the statistics tests share: the server, an app that has loaded and initialised the SDK
 * against it, and the stat records that reached the server.
 */
class StatSupport {
    final StandInServer server;
    final Application app;
    final PriderexSdkInter sdk;

    StatSupport() throws Exception {
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.app();
        sdk = SdkTestSupport.loadSdk(app);
        sdk.init(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url(), PriderexSdkInter.SYNCVERSION);
    }

    /** Gets a device id from the server, as an app does; uploads need one. */
    String obtainDeviceId() throws Exception {
        SdkTestSupport.Result result = new SdkTestSupport.Result();
        sdk.getDeviceId(new PriderexBaseContext(app, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY, server.url()), result);
        SdkTestSupport.await(result::done);
        assertEquals(0, result.succeeded.getStatus());
        return sdk.getDeviceId();
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until the controller's flush threads (store, then upload by the policy) have ended. */
    static void awaitFlushed() throws Exception {
        SdkTestSupport.await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().endsWith("PriderexStatController$FlushThread")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The stat arrays of the uploads so far, oldest first. */
    List<JSONArray> uploads() throws Exception {
        List<JSONArray> out = new ArrayList<JSONArray>();
        for (JSONObject r : server.received(StandInServer.STAT_UPLOAD)) {
            out.add(r.getJSONObject("decoded").getJSONArray("stat"));
        }
        return out;
    }

    /** Every uploaded record of this name. */
    List<JSONObject> records(String name) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONArray upload : uploads()) {
            for (int i = 0; i < upload.length(); i++) {
                if (name.equals(upload.getJSONObject(i).getString("stat_name"))) {
                    out.add(upload.getJSONObject(i));
                }
            }
        }
        return out;
    }

    /** Waits for the first uploaded record of this name to reach the server. */
    JSONObject await(final String name) throws Exception {
        SdkTestSupport.await(() -> !records(name).isEmpty());
        return records(name).get(0);
    }

    static List<String> names(JSONArray upload) throws Exception {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < upload.length(); i++) {
            out.add(upload.getJSONObject(i).getString("stat_name"));
        }
        return out;
    }

    /** The record's time_cost lies between the time waited and the time measured around the calls. */
    static void assertCost(JSONObject record, long waited, long outer) throws Exception {
        long cost = record.getLong("stat_time_cost");
        assertTrue(record + " took at least " + waited, cost >= waited);
        assertTrue(record + " took at most " + outer, cost <= outer);
        assertEquals(cost, record.getLong("stat_time_end") - record.getLong("stat_time_start"));
    }
}
