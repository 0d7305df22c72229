package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;

/**
 * MonitorHandler's result callback; not the app-facing com.priderex.caesar.sdk.MonitorCallback.
 */
public interface MonitorCallback {

    void actionSucceed(Context context, MonitorMessage monitorMessage);

    void actionFailed(Context context, MonitorMessage monitorMessage);
}
