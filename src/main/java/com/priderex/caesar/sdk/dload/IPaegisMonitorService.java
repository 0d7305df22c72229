/*
 * Declares the monitor service that PriderexDloadController builds from a loaded dex or creates
 * directly. Callers reach it through getMonitorService(), which can return null.
 */
package com.priderex.caesar.sdk.dload;

import android.app.Application;
import android.content.Context;

import com.priderex.caesar.sdk.MonitorCallback;

public interface IPaegisMonitorService {

    void init(String appId, String appKey, String url, Application application);

    void setNeedMonitor(boolean isNeedMonitor);

    void onCreate(Context cont);

    void onStartCommand();

    void onDestroy();

    void init_onPause(final Context cont);

    void init_onResume(Context cont);

    void setThreatenCallback(MonitorCallback listener);
}
