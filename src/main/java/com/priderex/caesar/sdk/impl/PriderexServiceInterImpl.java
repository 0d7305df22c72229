package com.priderex.caesar.sdk.impl;

import android.content.Context;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;
import com.priderex.caesar.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The collection part that DynamicSdkService runs: on each start command, when the app asked for
 * dynamic data before init (setNeedDynamicData, saved as "is_need_dynamic_data"), the device's
 * current facts are collected and posted to DYNAMIC_DATA_URL.
 */
public class PriderexServiceInterImpl implements PriderexServiceInter {
    private Context mContext;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public void onStartCommand() {
        if (mContext == null || !(Boolean) StringUtil.getParam(mContext, "is_need_dynamic_data", false)) {
            return;
        }
        // Collecting reads files and system services, so it runs off the service's main thread.
        final Context context = mContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> info = HmMobileClientStub.getInstance(context).getInfoMap(PriderexDidController.versionType);
                Map<String, String> data = new HashMap<String, String>();
                data.put("data", StringUtil.encrypted(StringUtil.convertParam2Json(info)));
                PriderexDidController.getInstance().sendPostRequest(context, PriderexDidController.DYNAMIC_DATA_URL, data, true, "", null);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        mContext = null;
    }
}
