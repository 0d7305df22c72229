package com.priderex.caesar.sdk;

import android.content.Context;

/**
 * What an app gives with each device id request: its context, app id and key, and optionally
 * the server URL, the business tag (an EnumTag name), a business number and the session id.
 */
public class PriderexBaseContext {
    private final Context context;
    private final String appId;
    private final String appKey;
    private final String didServerUrl;
    private String tag;
    private String sessionId;
    private String businessNo;

    public PriderexBaseContext(Context context, String appId, String appKey, String didServerUrl) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.didServerUrl = didServerUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDidServerUrl() {
        return didServerUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getBusinessNo() {
        return businessNo;
    }

    public void setBusinessNo(String businessNo) {
        this.businessNo = businessNo;
    }
}
