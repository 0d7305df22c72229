/*
 * Sends info, error and debug messages to the Android log under one fixed tag, but only while the
 * DEBUG flag is true, and it is false here.
 */
package com.priderex.caesar.sdk.dload;

import android.util.Log;

public class DloadLogger {
    private static final String TAG = "PriderexLog-dload";
    public static final boolean DEBUG = false;
    public static void i(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
