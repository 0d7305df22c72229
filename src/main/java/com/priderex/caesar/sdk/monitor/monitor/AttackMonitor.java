package com.priderex.caesar.sdk.monitor.monitor;

import android.os.Handler;

import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.monitor.MonitorService;
import com.priderex.caesar.sdk.monitor.common.CheckRunnable;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

/**
 * Starts each detector with a MonitorHandler of its request type, so the server's answer ends in
 * that type's policy. Call on a thread with a Looper: the handlers are made on the caller's thread.
 */
public class AttackMonitor {

    private MonitorContext monitorContext;

    public AttackMonitor(MonitorContext monitorContext) {
        this.monitorContext = monitorContext;
    }

    /**
     * Only hands the context and handler to ScreenshotMonitor; registerObserver starts the watch.
     */
    public void screenshot(MonitorCallback callback) {
        ScreenshotMonitor.getInstance().init(monitorContext, getHandler(Constants.TYPE_SCREEENSHOT, callback));
    }

    /**
     * ActivityHiJackDetector sleeps before it samples, so it runs on its own thread.
     */
    public void isHijacking() {
        new Thread(new ActivityHiJackDetector(monitorContext, getHandler(Constants.TYPE_HIJACK, null))).start();
    }

    /**
     * Always reports: the server judges repackaging from the current app's facts.
     */
    public void isRepackage(MonitorCallback callback) {
        new CheckRunnable(monitorContext, getHandler(Constants.TYPE_REPACKAGE, callback)).isRepackage();
    }

    /**
     * CheckRunnable's run loops for the life of the process, checking once a minute.
     */
    public void isDebug_Hook(MonitorCallback callback) {
        new Thread(new CheckRunnable(monitorContext, getHandler(Constants.TYPE_HOOKDEBUG, callback))).start();
    }

    public void acceleratorDetect(MonitorCallback callback) {
        new Thread(new AcceleratorDetector(monitorContext, getHandler(Constants.TYPE_ACCELERATORTOOLS, callback))).start();
    }

    /**
     * Reports only when the system's proxy settings give a non-DIRECT proxy for the server URL.
     */
    public void proxyDetect(MonitorCallback callback) {
        boolean isProxy = false;
        try {
            for (Proxy proxy : ProxySelector.getDefault().select(new URI(MonitorService.URL))) {
                if (proxy.type() != Proxy.Type.DIRECT) {
                    isProxy = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isProxy) {
            new CheckRunnable(monitorContext, getHandler(Constants.TYPE_PROXY, callback)).isProxy(true, 0L);
        }
    }

    private Handler getHandler(int type, MonitorCallback callback) {
        return new MonitorHandler(monitorContext, type, callback).getHandler();
    }
}
