package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by PriderexSdkInterImpl (with setBgTry(true)) after an async device id request failed
 * for want of network. Each time connectivity is back it asks again through the impl's
 * generateDeviceId, with the context and session id of the failed request, and reports the
 * outcome to the impl's handleMessage as what 1 with "responseStr" = {"code": status}, where the
 * impl decides whether to keep listening.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private final PriderexSdkInterImpl impl;
    private int times = 0;

    public NetworkBroadcastReceiver(PriderexSdkInterImpl impl) {
        this.impl = impl;
    }

    /**
     * How many retries this receiver has started.
     */
    public int getTimes() {
        return times;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        PriderexBaseContext baseContext = impl.getPriderexBaseContext();
        if (info == null || !info.isConnected() || baseContext == null) {
            return;
        }
        times++;
        PriderexLogger.i("NetworkBroadcastReceiver", "network is back, retry " + times);
        impl.generateDeviceId(baseContext, baseContext.getSessionId(), new PriderexDidCallback() {
            @Override
            public void actionSucceed(PriderexDidMessage message) {
                report(message.getStatus());
            }

            @Override
            public void actionFailed(PriderexDidMessage message) {
                report(message.getStatus());
            }
        }, false);
    }

    private void report(int code) {
        JSONObject response = new JSONObject();
        try {
            response.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle data = new Bundle();
        data.putString("responseStr", response.toString());
        msg.setData(data);
        impl.handleMessage(msg);
    }
}
