package com.priderex.caesar.sdk.monitor.monitor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Ways to name the package in front: by usage events from Lollipop on, by the running app
 * processes before it. Each returns null when it cannot tell.
 */
public class ForegroundAppDetector {

    public interface Detector {
        String getForegroundApp(Context context);
    }

    /**
     * Takes the last package moved to the foreground within the last minute. Needs usage access
     * (PACKAGE_USAGE_STATS); without it the query is empty.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class LollipopDetector implements Detector {
        private static final long WINDOW_MILLIS = 60 * 1000;

        @Override
        public String getForegroundApp(Context context) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - WINDOW_MILLIS, now);
            if (events == null) {
                return null;
            }
            String foregroundApp = null;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foregroundApp = event.getPackageName();
                }
            }
            return foregroundApp;
        }
    }

    /**
     * Takes the first running app process of foreground importance.
     */
    public static class PreLollipopDetector implements Detector {

        @Override
        public String getForegroundApp(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (info.pkgList != null && info.pkgList.length > 0) {
                        return info.pkgList[0];
                    }
                    return info.processName;
                }
            }
            return null;
        }
    }
}
