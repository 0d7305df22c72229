/*
 * On a rooted device, repeatedly sleeps for a fixed window and compares wall-clock time before and
 * after, to spot a clock running fast or slow. When the measured span strays more than ten seconds
 * from the window, it scans the native hook listing for known tags and passes the outcome to
 * CheckRunnable. The loop ends once a tag matches or the thread is interrupted.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.os.Handler;

import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.monitor.common.CheckRunnable;
import com.priderex.caesar.sdk.monitor.common.DeviceInfo;

public class AcceleratorDetector implements Runnable {

    private static int flag = 0;
    private MonitorContext monitorContext;
    /**
     * Window length in milliseconds. It is compared below in whole seconds, so 30000 becomes 30.
     */
    private int timeL = 30 * 1000;
    Handler handler;
    /**
     * Read once, when the detector is built. If the device was not rooted then, run returns
     * without doing anything.
     */
    private boolean isRoot = DeviceInfo.isRootSystem();
    /**
     * Never cleared once set, so a second run on the same instance skips the loop.
     */
    private boolean acceleratortools = false;
    private final String[] acceleratorTags = new String[]{"game", "hack", "hook",
            "time", "cheat", "modifier", "xposed"};

    public AcceleratorDetector(MonitorContext monitorContext, Handler handler) {
        this.monitorContext = monitorContext;
        this.handler = handler;
    }

    @Override
    public void run() {

        if (isRoot) {
            while (!acceleratortools) {
                long firstSysTime = getSysTime();
                try {
                    Thread.sleep(timeL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt status and stops: every later sleep would throw at
                    // once, and the loop would report without measuring.
                    Thread.currentThread().interrupt();
                    return;
                }
                long secondSysTime = getSysTime();
                long elapsedSeconds = (secondSysTime - firstSysTime) / 1000;
                // Integer division drops fractions, so 30999 ms counts as 30 s. Any span from 20
                // to 40 seconds is treated as normal and a new window starts.
                if (Math.abs(elapsedSeconds - (timeL / 1000)) <= 10) {
                    ;
                } else {
                    String soHook = NativeStoreStrategy.getSoHooks();
                    for (String str : acceleratorTags) {
                        if (soHook.contains(str)) {
                            acceleratortools = true;
                        }
                    }
                    CheckRunnable checkRunnable = new CheckRunnable(monitorContext, handler);
                    // This reports every out-of-tolerance window. When no tag matched, it reports
                    // false and the loop keeps measuring.
                    checkRunnable.isAccelerator(acceleratortools);
                }
            }
        }
    }

    private long getSysTime() {
        return System.currentTimeMillis();
    }
}
