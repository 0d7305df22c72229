package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;

import com.priderex.caesar.sdk.MonitorCallback;

/**
 * What every monitor part shares: the app's credentials, a Context and the app's own callback
 * (callback), which MonitorService sets before each hijack check.
 */
public class MonitorContext {

    private String appId;
    private String appKey;
    private Context context;
    public MonitorCallback callback;

    public MonitorContext(String appId, String appKey, Context context) {
        this.appId = appId;
        this.appKey = appKey;
        this.context = context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }
}
