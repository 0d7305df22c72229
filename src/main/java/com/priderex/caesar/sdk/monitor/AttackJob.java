/*
 * Runs one background check of the device for signs of tampering and reports any findings to a
 * server. onStartJob first reads the device id and uuid; if both are empty the job ends at once,
 * otherwise a worker thread runs the debugger, native-hook, dex-hook, proxy, clock-speed and risk
 * checks in turn. When every check comes back clean the listener is told the job is finished with
 * no network call. Otherwise the results go into a JSON object that request() signs, encrypts and
 * posts through a Volley queue, and the success, error and request-building failure paths each end
 * with jobFinished.
 */
package com.priderex.caesar.sdk.monitor;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.monitor.common.CurrentAppInfo;
import com.priderex.caesar.sdk.monitor.common.DeviceInfo;
import com.priderex.caesar.sdk.monitor.monitor.CheckUtil;
import com.priderex.caesar.sdk.service.JobListener;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttackJob implements IPriderexJobService {

    private static final String TAG = AttackJob.class.getSimpleName();
    /**
     * Length of the sleep in accelerator(), in milliseconds: 20000 ms is 20 s, which is also the
     * expected elapsed time the check compares against.
     */
    private int timeLimit=20000;

    @Override
    public boolean onStartJob(Context context, JobListener listener) {
        Log.d(TAG, " onStartJob");
        // Both fields are set before checkUuidAndDid runs, because it reads mContext and may call
        // mListener.
        mContext = context;
        mListener = listener;
        if(checkUuidAndDid()){
            startMonitor();
        }
        // Returns true in both branches; the end of the work is reported through
        // mListener.jobFinished instead.
        return true;
    }

    @Override
    public boolean onStopJob() {
        Log.d(TAG, " onStopJob");
        return false;
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object; the callback returns false for the messages handleResult sends.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private Context mContext;
    private JobListener mListener;
    private String did;
    private String uuid;
    /**
     * Substrings looked for, case-sensitively, in the native hook list once the clock test finds a
     * gap.
     */
    private static final String[] acceleratorTags = {"game", "hack", "hook", "time", "cheat","modifier"};

    private void startMonitor(){
        // The checks run on their own thread because accelerator() can block for the full 20 s
        // sleep.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isDebug = isDebug();
                    String soHook = soHook();
                    String dexHook = dexHook();
                    boolean isProxy = proxy();
                    boolean isAccelerator=accelerator();
                    boolean check = false;
                    // The risk check runs only when the shared controller holds a base context
                    // with a non-null Context; otherwise check stays false.
                    if (PriderexDidController.getInstance().baseContext != null&&PriderexDidController.getInstance().baseContext.getContext()!= null) {
                        check= CheckUtil.checkRisk(PriderexDidController.getInstance().baseContext.getContext());
                    }
                    // An empty hook string counts as nothing found, so only when all six results
                    // are clean does the job end without a request.
                    if (!isDebug && !isProxy && !isAccelerator && TextUtils.isEmpty(soHook) && TextUtils.isEmpty(dexHook)&&!check) {
                        mListener.jobFinished();
                        return;
                    }
                    JSONObject attackMonitor = new JSONObject();
                    attackMonitor.put("isDebug",isDebug);
                    attackMonitor.put("soHook",soHook);
                    attackMonitor.put("dexHook",dexHook);
                    attackMonitor.put("isProxy",isProxy);
                    attackMonitor.put("check",check);
                    attackMonitor.put("isAccelerator",isAccelerator);
                    request(attackMonitor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private boolean checkUuidAndDid(){
        // Both ids are read with the same versionType and kept in fields; uuid is later sent in
        // the request body.
        this.did = StringUtil.getDeviceId(mContext, PriderexDidController.versionType);
        this.uuid = StringUtil.getUuid(mContext, PriderexDidController.versionType);
        // Only both being empty stops the job; either one alone is enough to continue.
        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            mListener.jobFinished();
            return false;
        }
        return true;
    }

    private boolean isDebug(){
        // The Java debugger check runs first; the native check is asked only when it finds
        // nothing.
        boolean isDebug = Debug.isDebuggerConnected();
        if (!isDebug) {
            isDebug = NativeStoreStrategy.isDebugging();
        }
        return isDebug;
    }

    private String soHook(){
        String soHook = "";
        // On a device that is not rooted the result stays empty, which counts as clean.
        if (DeviceInfo.isRootSystem()) {
            soHook = NativeStoreStrategy.getSoHooks();
        }
        return soHook;
    }

    private String dexHook() {
        String dexHook = "";
        // Same root gate as soHook(): unrooted devices always report an empty dex hook string.
        if (DeviceInfo.isRootSystem()) {
            dexHook = NativeStoreStrategy.getDexHooks();
        }
        return dexHook;
    }

    private boolean proxy(){
        String uri = "https://www.vendor.example/";
        boolean isProxy = false;
        try {
            // Asks the system default ProxySelector which routes it would use for a fixed https
            // URI; any entry that is not DIRECT, such as HTTP or SOCKS, sets the flag, and a
            // URISyntaxException leaves it false.
            List<Proxy> proxyList = ProxySelector.getDefault()
                    .select(new URI(uri));
            for (Proxy proxy : proxyList) {
                Proxy.Type type = proxy.type();
                if (type != Proxy.Type.DIRECT) {
                    isProxy = true;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return isProxy;
    }

    /**
     * Compares wall-clock time across a 20 s sleep. Elapsed seconds use integer division, so 20999
     * ms reads as 20 and a normal run gives a gap of 0. If the clock runs at twice speed the
     * reading is about 40, and since |40 - 20| = 20 > 10, the native hook list is scanned for the
     * tags.
     */
    private boolean accelerator() {
        boolean acceleratorTools = false;
        if (DeviceInfo.isRootSystem()){
            long firstSysTime = System.currentTimeMillis();
            try {
                Thread.sleep(timeLimit);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag. An early wake-up also widens the gap: woken after 5
                // s gives |5 - 20| = 15 > 10, so the hook list is scanned in that case too.
                Thread.currentThread().interrupt();
            }
            long secondSysTime = System.currentTimeMillis();
            long elapsedSeconds=(secondSysTime - firstSysTime) / 1000;
            if (Math.abs(elapsedSeconds - (timeLimit/1000)) > 10) {
                // A time gap alone never sets the flag; the hook list must also contain one of the
                // tags.
                String soHook = NativeStoreStrategy.getSoHooks();
                for (String tag:acceleratorTags){
                    if (soHook.contains(tag)){
                        acceleratorTools=true;
                        return acceleratorTools;
                    }
                }
            }
        }
        return acceleratorTools;
    }

    private void request(final JSONObject attackMonitor){
        try {
            JSONObject currentAppInfo = new CurrentAppInfo().getCurrentAppInfo(mContext);
            long timestamp=System.currentTimeMillis();
            String appId = (String) StringUtil.getParam(mContext,"cdseq","");
            String appKey = (String)StringUtil.getParam(mContext,"vrrr","");
            JSONObject json = new JSONObject();
            // The signature is the MD5 of "timestamp=<ms>&userId=<appId>&userKey=<appKey>"; the
            // body carries the timestamp and userId but not the key.
            String signature = "timestamp=" + timestamp + "&userId=" + appId + "&userKey=" + appKey;
            signature = MD5Util.GetMD5Code(signature);
            json.put("signature",signature);
            // The timestamp is sent as a string holding the same value that was hashed.
            json.put("timestamp",String.valueOf(timestamp));
            json.put("userId",appId);
            json.put("type","Android");
            json.put("attackMonitor", attackMonitor);
            json.put("currentAppInfo", currentAppInfo);
            json.put("event_type","attack");
            json.put("uuid",uuid);
            Map<String, String> param = new HashMap<String, String>();
            Map<String, String> headerParam = new HashMap<String, String>();
            String data = json.toString();
            // The whole JSON body is encrypted and sent as the single form field "data".
            data = StringUtil.encrypted(data);
            param.put("data",data);
            headerParam.put("app-type","android");
            headerParam.put("secretId", (String)StringUtil.getParam(mContext,"secret_id",""));
            String monitorHost = (String)StringUtil.getParam(mContext,"url","");
            // The host comes from the stored "url" parameter; if it is empty, reqUrl is only the
            // path.
            String reqUrl = monitorHost + "/rest/device/threatPerception";
            FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId,appKey, Request.Method.POST, reqUrl, param, headerParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResult(response);
                            mListener.jobFinished();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleException(error);
                    mListener.jobFinished();
                }
            },true);
            req.setNeedAuth(true);
            HmMobileClientStub.getInstance(mContext).getRequestQueue(mContext).add(req);
        } catch (Exception e) {
            handleException(e);
            mListener.jobFinished();
        }

    }



    /**
     * Only a status of "1" with a non-empty errorMessage is acted on: errorMessage is parsed as a
     * JSON object of flags, keys that are missing read as false through optBoolean, and any true
     * flag sends an empty message to mHandler. Parse errors go to handleException.
     */
    private void handleResult(JSONObject jsonObject){
        try{
            PriderexLogger.i(TAG, "server response: " + jsonObject.toString() + " " + new Date().toString());
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String errorMessage = jsonObject.optString("errorMessage");
                if ("1".equals(status)) {
                    if(!TextUtils.isEmpty(errorMessage)) {
                        JSONObject result = new JSONObject(errorMessage);
                        boolean isDebug = result.optBoolean("isDebug");
                        boolean soHook = result.optBoolean("soHook");
                        boolean dexHook = result.optBoolean("dexHook");
                        boolean isHijack = result.optBoolean("isHijack");
                        boolean rePackage = result.optBoolean("rePackage");
                        boolean isProxy = result.optBoolean("isProxy");
                        boolean screenShot = result.optBoolean("screenShot");
                        boolean isAccelerator=result.optBoolean("isAccelerator");
                        boolean isDeleteSp = result.optBoolean("isDeleteSp");
                        if (isDebug || soHook || dexHook || isHijack || rePackage
                                || isProxy || screenShot || isAccelerator || isDeleteSp) {
                            mHandler.obtainMessage().sendToTarget();
                        }
                    }
                } else {
                    Integer.parseInt(jsonObject.optString("status"));
                }
            }
        }catch (Exception e) {
            handleException(e);
        }

    }

    private void handleException(Throwable t) {
        // Logs the cause and message joined in one string; the stack trace is not logged.
        PriderexLogger.e("Payegislog", "Exception." + t.getCause() + t.getMessage());
    }
}
