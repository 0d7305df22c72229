package com.priderex.caesar.sdk.monitor.monitor;

import android.content.ContentResolver;
import android.database.Observable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.priderex.caesar.sdk.monitor.common.CheckRunnable;

import java.lang.ref.WeakReference;

/**
 * A single process-wide instance watches external images for screenshots. init must run first, or
 * registerObserver registers nothing.
 */
public class ScreenshotMonitor extends Observable {
    private MonitorContext monitorContext;
    public static ContentResolver contentResolver;
    Handler handler;
    private static ScreenshotMonitor screenshotMonitor;
    private boolean screenshot = false;
    private WeakReference<com.priderex.caesar.sdk.MonitorCallback> weakReference;

    private ScreenshotMonitor() {
    }

    /**
     * Created lazily on first call, without locking.
     */
    public static ScreenshotMonitor getInstance() {
        if (screenshotMonitor == null) {
            screenshotMonitor = new ScreenshotMonitor();
        }
        return screenshotMonitor;
    }

    public void init(MonitorContext monitorContext, Handler handler) {
        this.monitorContext = monitorContext;
        ScreenshotMonitor.contentResolver = monitorContext.getContext().getContentResolver();
        this.handler = handler;
    }

    public void registerObserver() {
        if (contentResolver != null) {
            boolean notfiyForDescendants = false;
            // From API 29, changes can be reported on item URIs below the collection, so
            // descendants are included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notfiyForDescendants = true;
            }
            contentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    notfiyForDescendants, screenshotObserver);
        }
    }

    /**
     * Bound to the Looper of the thread that first creates the instance, so that thread needs a
     * Looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            screenshot = bundle.getBoolean("screenShot");
            if (screenshot) {
                //截屏回调
                if (weakReference != null && weakReference.get() != null) {
                    com.priderex.caesar.sdk.MonitorMessage mm = new com.priderex.caesar.sdk.MonitorMessage();
                    mm.isScreenShot = true;
                    weakReference.get().callback(mm);
                }
                CheckRunnable checkRunnable = new CheckRunnable(monitorContext, handler);
                checkRunnable.screenShot(screenshot);
            }
        }
    };

    /**
     * Must stay below mHandler: field initializers run in order, and an earlier position would
     * pass null.
     */
    private ScreenshotObserver screenshotObserver = new ScreenshotObserver(mHandler);

    public void setCallback(com.priderex.caesar.sdk.MonitorCallback callback) {
        weakReference = new WeakReference<com.priderex.caesar.sdk.MonitorCallback>(callback);
    }

    /**
     * Does nothing if init never ran.
     */
    public void unRegisterObserver() {
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(screenshotObserver);
        }
    }

}
