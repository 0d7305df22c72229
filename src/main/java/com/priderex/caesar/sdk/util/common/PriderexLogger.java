package com.priderex.caesar.sdk.util.common;

import android.util.Log;

import com.priderex.caesar.sdk.common.Constants;

/**
 * SDK log. Debug, info and error lines are written only when Constants.DEBUG_FLAG is set;
 * neccesary lines are always written.
 */
public class PriderexLogger {
    private static final String TAG = "PriderexLog";
    private static long lastStatTime = 0;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Constants.DEBUG_FLAG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Constants.DEBUG_FLAG) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Lines that are always written, whatever DEBUG_FLAG says.
     */
    public static void neccesary(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs the milliseconds passed since the previous call.
     */
    public static synchronized void timeConsumeStat(String step) {
        long now = System.currentTimeMillis();
        d(TAG, step + " cost " + (lastStatTime == 0 ? 0 : now - lastStatTime) + "ms");
        lastStatTime = now;
    }
}
