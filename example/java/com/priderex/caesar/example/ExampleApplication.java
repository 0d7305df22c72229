package com.priderex.caesar.example;

import android.app.Application;

import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;

/**
 * The example app: loads the SDK through its controller and initializes it, as an app does.
 */
public class ExampleApplication extends Application {
    public static final String APP_ID = "example-app";
    public static final String APP_KEY = "example-app-key";
    /** Where the SDK's server is; set by whoever starts the app. */
    public static String serverUrl;

    private PriderexSdkInter sdk;

    @Override
    public void onCreate() {
        super.onCreate();
        PriderexDloadController.getInstance(this).loadSdkInstance(new PriderexDloadController.SDKInitListener() {
            @Override
            public void onLoadSdkSuccess(PriderexSdkInter sdkInter) {
                sdk = sdkInter;
            }

            @Override
            public void onLoadServiceSuccess(PriderexServiceInter serviceInter) {
            }

            @Override
            public void onLoadJobSuccess(IPriderexJobService jobService) {
            }

            @Override
            public void onFail(String s) {
                System.out.println("SDK failed to load: " + s);
            }
        });
        sdk.setNeedHotUpdate(true);
        sdk.setNeedDynamicData(true);
        sdk.init(this, APP_ID, APP_KEY, serverUrl, PriderexSdkInter.ASYNCVERSION, "example-secret-id");
        sdk.setUploadPolicy(EnumUploadPolicy.STAT_POLICY_REALTIME);
    }

    public PriderexSdkInter sdk() {
        return sdk;
    }

    /** What the app gives with each device id request. */
    public PriderexBaseContext didContext() {
        return new PriderexBaseContext(this, APP_ID, APP_KEY, serverUrl);
    }
}
