package com.priderex.caesar.sdk.dload;

import android.content.Context;

/**
 * The collection part that DynamicSdkService runs in its own process.
 */
public interface PriderexServiceInter {
    void onCreate(Context context);

    void onStartCommand();

    void onDestroy();
}
