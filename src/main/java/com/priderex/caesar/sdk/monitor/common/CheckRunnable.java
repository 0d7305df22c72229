/*
 * Runs an endless background loop that once a minute checks for an attached debugger, reads native
 * and dex hook reports on rooted devices, and runs a risk check, then posts a report whenever
 * something new is seen. Public methods let other code push one-off events (hijack, proxy,
 * screenshot, accelerator, deleted preferences, repackage) through the same request path. Each
 * report is signed, encrypted and queued as a Volley POST. Replies go to handleResult and failures
 * to handleException, and both reach the caller as Handler messages whose Bundle carries a JSON
 * string under responseStr.
 */
package com.priderex.caesar.sdk.monitor.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.monitor.monitor.CheckUtil;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRunnable implements Runnable {
    private static final String TAG = CheckRunnable.class.getSimpleName();
    private Handler handler;
    private RequestQueue mRequestQueue;
    private MonitorContext mc;
    private JSONObject isHijack;
    /**
     * Timestamp of the last report sent with isProxy true. request sets it, and the error listener
     * reads it when a failure arrives. It starts at 0.
     */
    private long time_proxy = 0;

    public CheckRunnable(MonitorContext mc, Handler handler) {
        this.handler = handler;
        this.mc = mc;
        // The shared Volley queue is fetched once here, so every report from this instance goes
        // through the same queue.
        this.mRequestQueue = HmMobileClientStub.getInstance(mc.getContext()).getRequestQueue(mc.getContext());
    }

    @Override
    public void run() {
        // The last values seen are kept across passes, so a condition is reported only when it
        // first appears or changes, not every minute.
        boolean lastDebugVal = false;
        String lastSoVal = "";
        String lastDexVal = "";
        while (true) {
            boolean debugVal = isDebug();
            String soVal = soHook();
            String dexVal = dexHook();
            boolean isDebug = false;
            boolean soHook = false;
            boolean dexHook = false;
            // Debug is reported only on a false-to-true edge. lastDebugVal is only ever set to
            // true, so after the first detection this flag never triggers a report again, even if
            // the debugger detaches and reattaches.
            if (!lastDebugVal && debugVal) {
                isDebug = true;
                lastDebugVal = debugVal;
            }
            // A hook string triggers a report when it is non-empty and differs from the last one
            // reported. For example, "a" then "a" reports once, while "a" then "b" reports twice.
            // An empty result leaves lastSoVal unchanged.
            if (!"".equals(soVal) && !soVal.equals(lastSoVal)) {
                soHook = true;
                lastSoVal = soVal;
            }
            if (!"".equals(dexVal) && !dexVal.equals(lastDexVal)) {
                dexHook = true;
                lastDexVal = dexVal;
            }

            // The risk check runs only when the controller's base context and its Context exist.
            // Unlike the other checks it is not deduplicated, so while it keeps returning true a
            // report goes out every pass.
            boolean checkFlag = false;
            if (PriderexDidController.getInstance().baseContext != null && PriderexDidController.getInstance().baseContext.getContext() != null) {
                checkFlag = CheckUtil.checkRisk(PriderexDidController.getInstance().baseContext.getContext());
            }

            if (isDebug || soHook || dexHook || checkFlag) {
                try {
                    JSONObject attackMonitor = new JSONObject();
                    // The payload carries the current readings rather than the change flags. For
                    // example, a new soVal alone still sends isDebug true if a debugger is
                    // attached.
                    attackMonitor.put("isDebug", debugVal);
                    attackMonitor.put("soHook", soVal);
                    attackMonitor.put("dexHook", dexVal);
                    attackMonitor.put("check", checkFlag);
                    request(attackMonitor, 0L);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Sleeps 60 000 ms between passes. An interrupt is caught and the loop goes on,
                // since the loop has no exit condition.
                Thread.sleep(1000 * 60);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }

    /**
     * Returns true if the Java debugger API reports a connection, and otherwise uses the native
     * check.
     */
    private boolean isDebug() {
        boolean debug = Debug.isDebuggerConnected();
        if (!debug) {
            debug = NativeStoreStrategy.isDebugging();
        }

        return debug;
    }

    /**
     * Asks for the native hook report only on rooted systems. Elsewhere it returns an empty
     * string, so run never flags soHook there.
     */
    private String soHook() {
        String soHooks = "";
        if (DeviceInfo.isRootSystem()) {
            soHooks = NativeStoreStrategy.getSoHooks();
        }

        return soHooks;
    }

    private String dexHook() {
        String dexHooks = "";
        if (DeviceInfo.isRootSystem()) {
            dexHooks = NativeStoreStrategy.getDexHooks();
        }
        return dexHooks;
    }

    /**
     * Stores the object in the field, then reports it as a one-off event stamped with the current
     * time.
     */
    public void isHijack(JSONObject isHijack) {
        this.isHijack = isHijack;
        try {
            JSONObject attackMonitor = new JSONObject();
            attackMonitor.put("isHijack", isHijack);
            request(attackMonitor, 0L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty attackMonitor object, so only the envelope fields such as currentAppInfo
     * describe the event.
     */
    public void isRepackage() {
        JSONObject attackMonitor = new JSONObject();
        request(attackMonitor, 0L);
    }

    public void isDeleteSp(boolean isDeleteSp) {
        try {
            JSONObject attackMonitor = new JSONObject();
            attackMonitor.put("isDeleteSp", isDeleteSp);
            request(attackMonitor, 0L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The only event that passes a caller-supplied time. A time of 0 falls back to the current
     * clock, and a true val makes request record the timestamp in time_proxy.
     */
    public void isProxy(Boolean val, long time) {
        try {
            JSONObject attackMonitor = new JSONObject();
            attackMonitor.put("isProxy", val);
            request(attackMonitor, time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void screenShot(Boolean val) {
        try {
            JSONObject attackMonitor = new JSONObject();
            attackMonitor.put("screenShot", val);
            request(attackMonitor, 0L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void isAccelerator(Boolean val) {
        try {
            JSONObject attackMonitor = new JSONObject();
            attackMonitor.put("isAccelerator", val);
            request(attackMonitor, 0L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the report envelope, signs it, encrypts it and queues a POST. Any exception along the
     * way is printed and dropped, so callers never see it and no Handler message results.
     */
    private void request(JSONObject attackMonitor, long time) {
        try {
            Context context = this.mc.getContext();
            CurrentAppInfo currentAppInfo = new CurrentAppInfo();
            JSONObject currentAppInfoJson = currentAppInfo.getCurrentAppInfo(context);
            long curTime;
            // A time of 0 picks the current clock. The one curTime value feeds both the signature
            // and the timestamp field, so the two always agree.
            if (time == 0L) {
                curTime = System.currentTimeMillis();
            } else {
                curTime = time;
            }
            JSONObject jsonObject = new JSONObject();
            // The signature is the MD5 of timestamp, userId and userKey joined in that fixed
            // order, e.g. "timestamp=123&userId=A&userKey=K". The key goes only into the hash, not
            // into the body.
            String signature = MD5Util.GetMD5Code("timestamp=" + curTime + "&userId=" + this.mc.getAppId() + "&userKey=" + this.mc.getAppKey());
            jsonObject.put("signature", signature);
            jsonObject.put("timestamp", String.valueOf(curTime));
            jsonObject.put("userId", this.mc.getAppId());
            jsonObject.put("type", "Android");
            jsonObject.put("attackMonitor", attackMonitor);
            jsonObject.put("currentAppInfo", currentAppInfoJson);
            jsonObject.put("event_type", "attack");

            HmMobileClientStub clientStub = HmMobileClientStub.getInstance(this.mc.getContext());
            String uuid = clientStub.getUuid(this.mc.getContext(), PriderexDidController.versionType);
            PriderexLogger.d(TAG, "uuid" + uuid);
            jsonObject.put("uuid", uuid);
            Map<String, String> params = new HashMap();
            Map<String, String> header = new HashMap();
            // The whole JSON envelope is encrypted into one string and sent as the single form
            // field data, with app-type and secretId as headers.
            String data = StringUtil.encrypted(jsonObject.toString());
            params.put("data", data);
            header.put("app-type", "android");
            String secret_id = (String) StringUtil.getParam(context, "secret_id", "");
            header.put("secretId", secret_id);
            // optBoolean defaults to false, so only a report that explicitly sets isProxy true
            // updates time_proxy. All other reports leave it as it was.
            if (attackMonitor.optBoolean("isProxy", false)) {
                this.time_proxy = curTime;
            }

            String url = (String) StringUtil.getParam(this.mc.getContext(), "url", "");
            // The endpoint is the stored base url followed by a fixed path.
            String monitorUrl = url + "/rest/device/threatPerception";
            FormRequestWithJSONResult req = new FormRequestWithJSONResult(this.mc.getAppId(), this.mc.getAppKey(), Request.Method.POST, monitorUrl, params, header, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject) {
                    CheckRunnable.this.handleResult(jsonObject);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    // time_proxy is read when the error arrives, not when the request was built,
                    // so a proxy report sent in between changes the value passed here.
                    CheckRunnable.this.handleException(error, CheckRunnable.this.time_proxy);
                }
            }, true);
            req.setNeedAuth(true);
            this.mRequestQueue.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the nine server flags and the policy string into a Bundle, adds a responseStr JSON
     * holding only the code, and posts it. With no handler, nothing is sent.
     */
    private void sendMessage(boolean isDebug, boolean soHook, boolean dexHook,
                             boolean isHijack, boolean rePackage, boolean isProxy, boolean screenShot,
                             boolean isAccelerator, boolean isDeleteSp, String attack_policy,
                             int codeVal) {
        if (handler != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDebug", isDebug);
            bundle.putBoolean("soHook", soHook);
            bundle.putBoolean("dexHook", dexHook);
            bundle.putBoolean("isHijack", isHijack);
            bundle.putBoolean("rePackage", rePackage);
            bundle.putBoolean("isProxy", isProxy);
            bundle.putBoolean("screenShot", screenShot);
            bundle.putBoolean("isAccelerator", isAccelerator);
            bundle.putBoolean("isDeleteSp", isDeleteSp);
            bundle.putString("attack_policy",attack_policy);
            JSONObject jo = new JSONObject();
            try {
                jo.put("code", codeVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bundle.putString("responseStr", jo.toString());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    private void handleResult(JSONObject result) {
        try {
            PriderexLogger.i(TAG, "server response: " + result.toString() + " " + (new Date()).toString());
            String dataInfo = result.optString("errorMessage");
            // Status "1" means success, and errorMessage then holds a JSON string of flags. An
            // empty errorMessage ends handling without any message.
            if ("1".equals(result.optString("status"))) {
                if (TextUtils.isEmpty(dataInfo)){
                    return;
                }
                JSONObject resultInfo = new JSONObject(dataInfo);
                boolean isDebug;
                boolean soHook;
                boolean dexHook;
                boolean isHijack;
                boolean rePackage;
                boolean isProxy;
                boolean screenShot;
                boolean isAccelerator;
                boolean isDeleteSp;
                String attack_policy;
                isDebug = resultInfo.optBoolean("isDebug");
                soHook = resultInfo.optBoolean("soHook");
                dexHook = resultInfo.optBoolean("dexHook");
                isHijack = resultInfo.optBoolean("isHijack");
                rePackage = resultInfo.optBoolean("rePackage");
                isProxy = resultInfo.optBoolean("isProxy");
                screenShot = resultInfo.optBoolean("screenShot");
                isAccelerator = resultInfo.optBoolean("isAccelerator");
                isDeleteSp = resultInfo.optBoolean("isDeleteSp");
                attack_policy = resultInfo.optString("attack_policy");
                // When the server gives no policy, a default JSON string sets every listed policy
                // to popupNotice. It has no entry for the proxy flag.
                if (TextUtils.isEmpty(attack_policy)) {
                    attack_policy = "{\"isHijack_policy\":\"popupNotice\",\"debug_policy\":\"popupNotice\",\"soHook_policy\":\"popupNotice\",\"dexHook_policy\":\"popupNotice\",\"rePackage_policy\":\"popupNotice\",\"screenShot_policy\":\"popupNotice\",\"accelerator_policy\":\"popupNotice\",\"deleteSp_policy\":\"popupNotice\"}";
                }
                // A message with code 1000 is sent only when at least one flag is true. A
                // successful reply with all flags false produces nothing.
                if (isDebug || soHook || dexHook || isHijack || rePackage || isProxy || screenShot || isAccelerator || isDeleteSp){
                    sendMessage(isDebug, soHook, dexHook, isHijack, rePackage, isProxy, screenShot,
                            isAccelerator, isDeleteSp, attack_policy,1000);
                }
            } else {
                if (handler != null) {
                    // Any other status must be an integer string. A missing or non-numeric status
                    // makes parseInt throw, and the catch below turns that into the generic -2005
                    // message. Malformed errorMessage JSON ends the same way.
                    int errcode = Integer.parseInt(result.optString("status"));
                    Message msg = buildMessage("responseStr", errcode, dataInfo, null, 0,0);
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            handleException(e,0);
        }
    }

    /**
     * Serialises code, message, data, level and flag into a JSON string stored under the given
     * Bundle key. A null msgType leaves out the data key, because org.json removes a key when put
     * with null.
     */
    private Message buildMessage(String type, int codeVal, String dataInfo, String msgType, int level,int flag) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", codeVal);
            jo.put("message", dataInfo);
            jo.put("data", msgType);
            jo.put("level", level);
            jo.put("flag",flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString(type, jo.toString());
        msg.setData(bundle);
        return msg;
    }

    /**
     * Maps the error type to a numeric code and a fixed user message. The first matching
     * instanceof check wins, and any other Throwable, such as a JSONException from handleResult,
     * gets -2005. The message is sent only if a handler is set.
     */
    private void handleException(Throwable error,long time) {
        PriderexLogger.e("Priderex.log", "Exception." + error.getCause() + error.getMessage());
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
            Message msg = buildMessage("responseStr", errcode, message, "", 0 ,0);
            handler.sendMessage(msg);
        }
    }
}
