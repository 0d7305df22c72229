/*
 * Gets the shared Volley request queue when run. Private helpers turn a server JSON reply or a
 * failure into a Handler message. handleResult reads the status and unpacks an embedded JSON of
 * flag, message, level and environment_policy, and buildMessage stores them as a JSON string under
 * responseStr. handleException maps Volley error types to fixed codes and messages the same way.
 */
package com.priderex.caesar.sdk.monitor.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.common.AppInfo;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestRunnable implements Runnable {
   private static final String TAG = SendRequestRunnable.class.getSimpleName();
    private List<AppInfo> list;
    private Handler handler;
    private MonitorContext mc;

    public SendRequestRunnable(MonitorContext mc, Handler handler) {
        this.handler = handler;
        this.mc = mc;
    }

    @Override
    public void run() {
        // Calls getRequestQueue on the client stub and does not keep the returned queue.
        HmMobileClientStub.getInstance(mc.getContext()).getRequestQueue(mc.getContext());
    }

    private void handleResult(JSONObject result) {
        try {
            PriderexLogger.i(TAG, "result: " + result.toString());
            String dataInfo = result.optString("errorMessage");
            // On status "1" the embedded errorMessage JSON is unpacked, and its message replaces
            // dataInfo. If errorMessage is empty, a 1000 message is still sent, with level 0, flag
            // 0 and an empty policy.
            if ("1".equals(result.optString("status"))) {
                int flag = 0;
                int level = 0;
                String environment_policy = "";
                if (!TextUtils.isEmpty(dataInfo)) {
                    JSONObject resultInfo = new JSONObject(dataInfo);
                    flag = resultInfo.optInt("flag");
                    dataInfo = resultInfo.optString("message");
                    level = resultInfo.optInt("level");
                    environment_policy = resultInfo.optString("environment_policy");
                }

                if (handler != null) {
                    Message msg = buildMessage("responseStr", 1000, dataInfo, null, level,flag, environment_policy);
                    handler.sendMessage(msg);
                }
            } else {
                if (handler != null) {
                    // A non-success status must parse as an integer. Otherwise the exception
                    // reaches handleException and is reported as -2005.
                    int errcode = Integer.parseInt(result.optString("status"));
                    Message msg = buildMessage("responseStr", errcode, dataInfo, null, 0,0, null);
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Same layout as the reply messages in CheckRunnable, plus environment_policy. A null data or
     * environment_policy leaves that key out of the JSON.
     */
    private Message buildMessage(String type, int code, String dataInfo, String msgType, int level, int flag, String environment_policy) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", code);
            jo.put("message", dataInfo);
            jo.put("data", msgType);
            jo.put("level", level);
            jo.put("flag", flag);
            jo.put("environment_policy", environment_policy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString(type, jo.toString());
        msg.setData(bundle);
        return msg;
    }

    /**
     * Uses the same code and message table as the check runner. Anything that is not a Volley
     * error type falls back to -2005, and a message is sent only when a handler is set.
     */
    private void handleException(Throwable error) {
        PriderexLogger.e("SendRequestRunnable handleException", "Exception." + error.getCause() + error.getMessage());
        error.getMessage();
        int errcode;
        String message;
        if (error instanceof AuthFailureError) {
            errcode = 111;
            message = "未连接网络，检测失败";
        } else if (error instanceof NetworkError) {
            errcode = 107;
            message = "未连接网络，检测失败";
        } else if (error instanceof NoConnectionError) {
            errcode = 105;
            message = "未连接网络，检测失败";
        } else if (error instanceof ParseError) {
            errcode = 108;
            message = "数据格式错误";
        } else if (error instanceof ServerError) {
            errcode = 106;
            message = "服务器连接异常";
        } else if (error instanceof TimeoutError) {
            errcode = 109;
            message = "网络超时";
        } else {
            errcode = -2005;
            message = "服务器连接异常";
        }

        if (handler != null) {
            Message msg = buildMessage("responseStr", errcode, message, "", 0, 0, null);
            handler.sendMessage(msg);
        }
    }
}
