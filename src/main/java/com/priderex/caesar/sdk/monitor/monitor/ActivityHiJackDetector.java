/*
 * Checks, after a three-second pause, whether a non-system app other than the host app is in the
 * foreground, and treats that as a possible hijack of the screen. The foreground package comes
 * from a detector chosen by API level, and its details come from AppInfoProvider. A positive
 * finding goes both to the optional MonitorContext callback and to CheckRunnable.isHijack. run
 * wraps the check so that no exception escapes the executing thread.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.priderex.caesar.sdk.MonitorMessage;
import com.priderex.caesar.sdk.common.AppInfoProvider;
import com.priderex.caesar.sdk.monitor.common.CheckRunnable;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.Detector;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.LollipopDetector;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.PreLollipopDetector;

import org.json.JSONObject;

public class ActivityHiJackDetector implements Runnable {


    private MonitorContext mc;
    private Handler handler;

    public ActivityHiJackDetector(MonitorContext monitorContext, Handler handler) {
        this.mc = monitorContext;
        this.handler = handler;
    }

    private boolean isHijackingFromServer(String packageName) {
        return false;
    }

    private String getForegroundApp(Context context) {
        Detector foregroundAppDetector = null;

        // API 21 and later use LollipopDetector, and older releases use PreLollipopDetector. The
        // result is null only if the chosen detector returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundAppDetector = new LollipopDetector();
        } else {
            foregroundAppDetector = new PreLollipopDetector();
        }
        String foregroundApp = null;
        if (foregroundAppDetector != null) {
            foregroundApp = foregroundAppDetector.getForegroundApp(context);
        }
        return foregroundApp;
    }

    public void isHijacking() {
        try {
            // Lets the other app settle in front before sampling. An interrupt only shortens the
            // wait, and the check still runs.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String fgApp = getForegroundApp(mc.getContext());
        // A null or empty foreground package ends the check without any report.
        if (!TextUtils.isEmpty(fgApp)) {
            try {
                AppInfoProvider provider = new AppInfoProvider(mc.getContext());
                JSONObject appInfo = provider.getApp(fgApp);
                // Only an isSystem value of exactly "N" is treated as a suspect. A missing key
                // yields the empty string from optString and is skipped.
                if (appInfo.optString("isSystem").equals("N")) {
                    String packageName = mc.getContext().getPackageName();
                    // The host app itself being in front is normal, so it is never reported.
                    if (packageName != null && packageName.equals(fgApp)) {
                        return;
                    }
                    // The callback is optional. The CheckRunnable report below is still sent when
                    // callback is null.
                    if (mc.callback != null) {
                        MonitorMessage mm = new MonitorMessage();
                        mm.isHijacking = true;
                        mc.callback.callback(mm);
                    }
                    CheckRunnable checkRunnable = new CheckRunnable(mc, handler);
                    checkRunnable.isHijack(appInfo);
                }
            } catch (Exception e) {
                // Failures in the lookup or in reporting are logged and swallowed, so the caller
                // never sees them.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
			isHijacking();
	    } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
