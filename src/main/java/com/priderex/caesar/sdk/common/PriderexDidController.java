/*
 * Singleton controller that asks a remote service for a device id and hands the answer back
 * through ObtainListener callbacks. Requests run on new threads through SendRequestRunnable, which
 * reports to mHandler. handleMessage then passes the JSON reply to dealMakeResult with either a
 * per-call listener kept in fastMakeListeners or the single shared obtainListener. The WebView
 * helpers build an encrypted token from the app id, a persisted session id, the current time and
 * an optional uuid, and each also starts a background device-id request. The class also keeps the
 * battery state it is handed, and posts signed form data through Volley in sendPostRequest.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.receiver.BatteryInfoModel;
import com.priderex.caesar.sdk.receiver.BatteryReceiver;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单例 获取did
 *
 */

public class PriderexDidController extends EGISSDKBaseController implements Handler.Callback {

    /**
     * Static, so one tid is shared by the whole process; it is created lazily by getTid and
     * replaced each time generateTid runs.
     */
    private static String tid;
    private BatteryReceiver batteryReceiver;
    private BatteryInfoModel batteryInfoModel;
    /**
     * Guards against registering the battery receiver twice; receiverContext keeps the Context
     * that registered it so unregisterReceiver uses the same one.
     */
    private boolean isRegister;
    private Context receiverContext;

    /**
     * Maps the string form of makeCount to the listener of each getDeviceIdFastMake call, so
     * overlapping calls each get their own answer; an entry is removed once handleMessage has
     * handled its result.
     */
    private Map<String, ObtainListener> fastMakeListeners;
    /**
     * Pre-incremented before use, so the first key is "1", the second "2", and so on.
     */
    private int makeCount;

    public PriderexBaseContext baseContext;

    /**
     * 线上host
     */
    public static String PRIDEREX_CLOUD = "https://cloud-did.vendor.example/did";

    /**
     * 天御云端ip
     */
    public static final String PRIDEREX_DOMAIN = "pws.vendor.example";
    public static final String PRIDEREX_QA_IP = "203.0.113.10";

    /**
     * 版本更新接口地址
     */
    public static final String VERSION_CHECK_URL = "/rest/update/sdk";

    /**
     * 获得deviceId接口
     */
    public static final String DEVICEID_URL2 = "/rest/device/deviceId/asyn/flatten";
    private static final String DEVICEID_SYNC_URL2 = "/rest/device/deviceId/syn/flatten";

    /**
     * Mutable and static: getWebViewSessionId and setWebview overwrite it with the context's did
     * server URL when one is set, and every later request built here uses that value.
     */
    public static String HOST_URL = PRIDEREX_CLOUD;


    /**
     * 文本录入实时鉴别接口
     */
    public static final String TEXT_DISCERN_URL = "/rest/device/textDiscern";



    public static final String CRASH_URL = "/rest/errors/v2";
    public static final String DYNAMIC_DATA_URL = "/rest/device/update";
    public static final String STAT_DATA_URL = "/rest/event/upload";

    /*****OMKP服务代码*****/
    public static final String OMKP_SERVICE_CODE_MAKE = "FWXX000043";//创建did
    public static final String THREAT_OMKP_SERVICE_CODE = "FWXX000059";//风险监测
    public static final String CRASH_OMKP_SERVICE_CODE = "FWXX000060";//崩溃日志
    public static final String DYNAMIC_DATA_OMKP_SERVICE_CODE = "FWXX000061";//动态数据
    public static final String STAT_DATA_OMKP_SERVICE_CODE = "FWXX000062";//统计数据

    public static final String SECRET_ID = "secret_id";
    public static final String SECRET_KEY = "secret_key";


    /**
     * Passed to StringUtil.getDeviceId and StringUtil.getUuid when sendPostRequest reads the
     * stored did and uuid.
     */
    public static int versionType = 1;

    private static PriderexDidController instance;
    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized PriderexDidController getInstance() {
        if (instance == null) {
            instance = new PriderexDidController();
        }
        return instance;
    }

    /**
     * Created lazily with this as its Callback; new Handler(Callback) binds to the Looper of the
     * calling thread, so the first getDeviceId or getDeviceIdFastMake call must come from a thread
     * that has one, and handleMessage runs there.
     */
    private Handler mHandler;
    /**
     * 回调接口
     */
    private ObtainListener obtainListener;

    /**
     * 快速获取
     *
     * @param bContext
     * @param oListener
     */
    public synchronized void getDeviceIdFastMake(PriderexBaseContext bContext, ObtainListener oListener, int type) {
        // Reuses the handler from an earlier call, so all replies reach handleMessage on the same
        // thread.
        if (mHandler == null) {
            mHandler = new Handler(this);
        }
        if (fastMakeListeners == null) {
            fastMakeListeners = new HashMap<String, ObtainListener>();
        }

        // applicationId is always sent; sessionId is added only when the context holds a non-empty
        // one.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("applicationId", "app");
        if (!TextUtils.isEmpty(bContext.getSessionId())) {
            requestParams.put("sessionId", bContext.getSessionId());
        }
        String method;
        // Only type 1 picks the async endpoint; any other value, including 0 or negative, picks
        // the sync one.
        if (type == 1) {
            method = DEVICEID_URL2;
        } else {
            method = DEVICEID_SYNC_URL2;
        }

        SendRequestRunnable srr = new SendRequestRunnable(bContext.getAppId(), bContext.getAppKey(), bContext.getContext(),
                HOST_URL + method, requestParams, "post", mHandler, "responseStr", true, bContext.getTag(),bContext.getBusinessNo(), type);

        // Marks this request as a fast make so its reply can be matched back to the listener
        // stored under the key set below.
        srr.setIntentMake(true);
        String makeKey = String.valueOf(++makeCount);
        // The listener is stored before the thread starts, so it is already in the map when any
        // reply can arrive.
        fastMakeListeners.put(makeKey, oListener);
        srr.setIntentMakeKey(makeKey);

        Thread intentMakeTask = new Thread(srr);
        intentMakeTask.start();
    }

    /**
     * Parses the reply stored under "responseStr" and reports exactly one success or failure to
     * obl; a null obl gets no callback at all.
     */
    private void dealMakeResult(Message msg, ObtainListener obl) {
        // Starts at 107 so that a reply which is not valid JSON is reported with that code; once
        // parsing succeeds it holds the server's code.
        int code = 107;
        try {
            JSONObject result = new JSONObject(String.valueOf(msg.getData().get("responseStr")));
            // optInt gives 0 when "code" is missing, so a reply with no code takes the success
            // path.
            code = result.optInt("code");
            String message;
            // With sdk_type 1 the text comes from "message"; otherwise the raw "data" string
            // itself becomes the message passed to the listener.
            if (result.optInt("sdk_type") == 1) {
                message = result.optString("message");
            } else {
                message = result.optString("data");
            }
            if (code == 0) {
                // "data" must itself be a JSON string, e.g.
                // {"code":0,"data":"{\"status\":\"1\",\"outDeviceId\":\"d1\"}"} gives
                // obtainSucceed(message, "d1", false); if it does not parse, the catch reports
                // code 0.
                JSONObject jobj = new JSONObject(result.optString("data"));
                // Any status other than "1" is reported as a failure that carries code 0.
                if ("1".equals(jobj.optString("status"))) {
                    if (obl != null) {
                        String deviceId = jobj.optString("outDeviceId");
                        boolean isThreaten = jobj.optBoolean("isThreatPerception");
                        obl.obtainSucceed(message, deviceId, isThreaten);
                    }
                } else {
                    if (obl != null) {
                        obl.obtainFailed(code, message);
                    }
                }
            } else {
                if (obl != null) {
                    obl.obtainFailed(code, message);
                }
            }
        } catch (JSONException e) {
            if (obl != null) {
                obl.obtainFailed(code, e.getMessage());
            }
        }
    }

    /**
     * Replaces obtainListener on each call, so replies that go through the default branch of
     * handleMessage reach only the most recent listener; baseContext is also overwritten.
     */
    public void getDeviceId(PriderexBaseContext bContext, boolean isQuickly, ObtainListener oListener, int type) {

        this.obtainListener = oListener;

        if (mHandler == null) {
            mHandler = new Handler(this);
        }

        this.baseContext = bContext;

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("applicationId", "app");
        if (!TextUtils.isEmpty(bContext.getSessionId())) {
            requestParams.put("sessionId", bContext.getSessionId());
        }

        String method;
        if (type == 1) {
            method = DEVICEID_URL2;
        } else {
            method = DEVICEID_SYNC_URL2;
        }


        // The quick path starts two requests at once: one with the flag true and ignore-make set,
        // and one with the flag false. Whatever either sends to mHandler goes through
        // handleMessage.
        if (isQuickly) {
            SendRequestRunnable srr = new SendRequestRunnable(bContext.getAppId(), bContext.getAppKey(), bContext.getContext(),
                    HOST_URL + method, requestParams, "post", mHandler, "responseStr", true, bContext.getTag(), bContext.getBusinessNo(), type);
            srr.setIgnoreMake(true);
            Thread task = new Thread(srr);
            task.start();

            SendRequestRunnable srr2 = new SendRequestRunnable(bContext.getAppId(), bContext.getAppKey(), bContext.getContext(),
                    HOST_URL + method, requestParams, "post", mHandler, "responseStr", false, bContext.getTag(), bContext.getBusinessNo(), type);
            Thread intentMakeTask = new Thread(srr2);
            intentMakeTask.start();
        } else {
            SendRequestRunnable srr = new SendRequestRunnable(bContext.getAppId(), bContext.getAppKey(), bContext.getContext(),
                    HOST_URL + method, requestParams, "post", mHandler, "responseStr", false, bContext.getTag(), bContext.getBusinessNo(), type);
            Thread task = new Thread(srr);
            task.start();
        }
    }

    /**
     * 获取webviews所需天御token
     *
     * @param priderexBaseContext
     * @return
     */
    public String getWebViewSessionId(PriderexBaseContext priderexBaseContext) {
        // Returns the wrapped token, or null if any step throws.
        try {
            // The session id is stored under "sessionid" and created only once, as a 10-character
            // mixed string, so later tokens reuse it.
            String sessionid = (String) StringUtil.getParam(priderexBaseContext.getContext(), "sessionid", "");
            if (TextUtils.isEmpty(sessionid)) {
                sessionid = StringUtil.generateMixString(10);
                StringUtil.setParam(priderexBaseContext.getContext(), "sessionid", sessionid);
            }

            // Plain token layout is appId:sessionid:millis, with :uuid added when a uuid exists;
            // it is then encrypted and wrapped as PATTERNS + encrypted + PATTERNE.
            StringBuffer token = new StringBuffer(priderexBaseContext.getAppId());
            token.append(":").append(sessionid).append(":")
                    .append(System.currentTimeMillis());
            String uuid = HmMobileClientStub.getInstance(priderexBaseContext.getContext()).getUuid(priderexBaseContext.getContext(), 1);
            if (!TextUtils.isEmpty(uuid)) {
                token.append(":").append(uuid);
            }
            PriderexLogger.i("set webview token", token.toString());
            String encryptedToken = StringUtil.encrypted(token.toString());
            String headerToken = PATTERNS + encryptedToken + PATTERNE;

            /**
             * 强制静默请求设备指纹
             */
            boolean isQuicky = false;
            // The flag sent with the background request is true only when a uuid exists.
            if (!TextUtils.isEmpty(uuid)) {
                isQuicky = true;
            }

            if (!TextUtils.isEmpty(priderexBaseContext.getDidServerUrl())) {
                HOST_URL = priderexBaseContext.getDidServerUrl();
            }

            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("applicationId", "app");
            requestParams.put("sessionId", sessionid);

            // Passes no handler, so no listener in this class is told the outcome; the request is
            // started only for its effect on the server.
            SendRequestRunnable srr = new SendRequestRunnable(priderexBaseContext.getAppId(), priderexBaseContext.getAppKey(),
                    priderexBaseContext.getContext(), HOST_URL + DEVICEID_URL2, requestParams, "post", null, "responseStr",
                    isQuicky, EnumTag.OTHERS.toString(), priderexBaseContext.getBusinessNo(), 1);

            Thread task = new Thread(srr);
            task.start();
            // Returns at once; the background request is not awaited.
            return headerToken;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The start and end markers that enclose the encrypted token in a user agent; setWebview finds
     * them to swap in a new token.
     */
    public static final String PATTERNS = "caesar(";
    public static final String PATTERNE = ")caesar";

    /**
     * 为客户H5页面设置token
     *
     * @param webView
     */
    public void setWebview(PriderexBaseContext priderexBaseContext, WebView webView) {
        // A null webView does nothing, not even the background request.
        if (webView != null) {
            String sessionid = (String) StringUtil.getParam(priderexBaseContext.getContext(), "sessionid", "");
            if (TextUtils.isEmpty(sessionid)) {
                sessionid = StringUtil.generateMixString(10);
                StringUtil.setParam(priderexBaseContext.getContext(), "sessionid", sessionid);
            }

            StringBuffer token = new StringBuffer(priderexBaseContext.getAppId());
            token.append(":").append(sessionid).append(":")
                    .append(System.currentTimeMillis());
            String uuid = HmMobileClientStub.getInstance(priderexBaseContext.getContext()).getUuid(priderexBaseContext.getContext(), 1);
            if (!TextUtils.isEmpty(uuid)) {
                token.append(":").append(uuid);
            }
            PriderexLogger.i("set webview token", token.toString());
            String encryptedToken = StringUtil.encrypted(token.toString());
            String headerToken = PATTERNS + encryptedToken + PATTERNE;
            String useragent = webView.getSettings().getUserAgentString();

            // Keeps everything before PATTERNS and from PATTERNE onward, e.g. "UA
            // caesar(old)caesar X" becomes "UA caesar(new)caesar X"; PATTERNE must be present too,
            // since indexOf returning -1 would make substring throw.
            if (useragent != null && useragent.contains(PATTERNS)) {
                // the remaining part of the user agent already starts with PATTERNE
                webView.getSettings().setUserAgentString(
                        useragent.substring(0, useragent.indexOf(PATTERNS))
                                + PATTERNS + encryptedToken
                                + useragent.substring(useragent
                                .indexOf(PATTERNE)));
            } else {
                // With no marker yet, the wrapped token is appended straight to the end of the
                // existing user agent.
                webView.getSettings().setUserAgentString(
                        useragent + headerToken);
            }

            /**
             * 强制静默请求设备指纹
             */
            boolean isQuicky = false;
            if (!TextUtils.isEmpty(uuid)) {
                isQuicky = true;
            }

            // Overwrites the shared static HOST_URL, which also changes the host used by later
            // device-id calls.
            if (!TextUtils.isEmpty(priderexBaseContext.getDidServerUrl())) {
                HOST_URL = priderexBaseContext.getDidServerUrl();
            }

            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("applicationId", "app");
            requestParams.put("sessionId", sessionid);

            SendRequestRunnable srr = new SendRequestRunnable(priderexBaseContext.getAppId(), priderexBaseContext.getAppKey(),
                    priderexBaseContext.getContext(), HOST_URL + DEVICEID_URL2, requestParams, "post", null, "responseStr",
                    isQuicky, EnumTag.OTHERS.toString(), priderexBaseContext.getBusinessNo(), 1);

            Thread task = new Thread(srr);
            task.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Battery updates only store the model. A fast-make reply is matched by its "obtain_key"
        // and the entry is then removed, so each key is used once. Every other message goes to the
        // shared obtainListener.
        switch (msg.what) {
            case Constants.MESSAGE_BATTERY_CHANGE:
                this.batteryInfoModel = (BatteryInfoModel) msg.obj;
                PriderexLogger.d("handle batteryInfoModel.");
                break;
            case Constants.MESSAGE_FAST_MAKE_FINISHED:
                String obtain_key = msg.getData().getString("obtain_key");
                // An unknown or already-removed key yields null, and dealMakeResult then calls no
                // listener.
                ObtainListener obl = fastMakeListeners.get(obtain_key);
                dealMakeResult(msg, obl);
                fastMakeListeners.remove(obtain_key);
                break;
            default:
                dealMakeResult(msg, obtainListener);
                break;
        }
        // Returning false tells the Handler the message was not fully consumed, so its own
        // handleMessage still runs after this callback.
        return false;
    }


    public String getTid() {
        // Generates a tid only when none exists yet, so repeated calls return the same value until
        // generateTid is called again.
        if (TextUtils.isEmpty(tid)) {
            generateTid();
        }
        return tid;
    }

    public void generateTid() {
        Random random = new Random();
        // Concatenates "a", the millisecond time and a random 0 to 999 with no padding, e.g. time
        // 1234 and random 56 give "a123456", so the random part can be one to three digits long.
        tid = "a" + System.currentTimeMillis() + random.nextInt(1000);
    }

    public void registerReceiver(Context context) {
        // Registers at most once; later calls are ignored until unregisterReceiver clears the
        // flag.
        if (!isRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryReceiver = new BatteryReceiver(this);
            context.registerReceiver(batteryReceiver, filter);
            receiverContext = context;
            isRegister = true;
        }
    }

    public void unregisterReceiver() {
        if (isRegister) {
            // Unregister failures, such as a receiver that is no longer registered, are ignored so
            // the fields below are always cleared.
            try {
                receiverContext.unregisterReceiver(batteryReceiver);
            } catch (Exception ignored) {
            }
            isRegister = false;
        }
        // Cleared even when nothing was registered, so the next registerReceiver builds a fresh
        // receiver.
        this.batteryReceiver = null;
        this.receiverContext = null;
    }

    public BatteryInfoModel getBatteryInfoModel() {
        return batteryInfoModel;
    }

    /**
     * Checks run in order: empty data, missing stored host, then missing both did and uuid. Each
     * failure calls obtainFailed with code 0 and returns without sending anything.
     */
    public void sendPostRequest(final Context context, String url, Map<String, String> dataMap, boolean needAuth, String gzipField, final ObtainListener listener) {
        int error_code = 0;
        if (null == dataMap || dataMap.size() == 0) {
            PriderexLogger.e("datamap is null");
            if (listener != null) {
                listener.obtainFailed(error_code, "datamap is null");
            }
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        String host = (String) StringUtil.getParam(context, "url", "");
        if (TextUtils.isEmpty(host)) {
            PriderexLogger.e("The host is null");
            if (listener != null) {
                listener.obtainFailed(error_code, "The host is null");
            }
            return;
        }
        String did = StringUtil.getDeviceId(context, versionType);
        String uuid = StringUtil.getUuid(context, versionType);
        // Fails only when both are empty; one missing value is still sent as an empty or null
        // parameter.
        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            if (listener != null) {
                listener.obtainFailed(error_code, "设备指纹未生成。");
            }
            return;
        }
        params.put("did", did);
        params.put("uuid", uuid);
        params.put("sdk_version", "8.0.6.1");


        // Caller entries are copied last, so a key such as "did" in dataMap replaces the value set
        // above.
        Iterator<String> it = dataMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String vl = dataMap.get(key);
            params.put(key, vl);
        }
        Map<String, String> headMap = new HashMap<String, String>();
        long time = System.currentTimeMillis();
        headMap.put("app-type", "android");
        headMap.put("timestamp", time + "");
        // secretId comes from the stored SECRET_ID parameter and is empty when none was saved.
        headMap.put("secretId", (String) StringUtil.getParam(context, SECRET_ID, ""));

        // Request credentials come from the stored parameters named "cdseq" and "vrrr", not from
        // any context passed in.
        String appId = (String) StringUtil.getParam(context, "cdseq", "");
        String appKey = (String) StringUtil.getParam(context, "vrrr", "");

        // The stored host is joined to the given path with no separator added.
        String url_tep = host + url;

        PriderexLogger.d("url:" + url_tep);
        PriderexLogger.d("appId:" + appId);
        FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST, url_tep, params, headMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PriderexLogger.d("upload Data success" + response.toString());
                    if (response == null) {
                        if (listener != null) {
                            listener.obtainSucceed(response.optString("msg"), null, false);
                        }
                    } else {
                        String status = response.optString("status");
                        // Status "1" is success and passes "errorMessage" as the text; any other
                        // status is a failure.
                        if ("1".equals(status)) {
                            if (listener != null) {
                                listener.obtainSucceed(response.optString("errorMessage"), null, false);
                            }
                        } else {
                            if (listener != null) {
                                int code = 0;
                                // The failure code is the status parsed as a number only when it
                                // is all digits, e.g. "403" gives 403 and "E1" or an empty status
                                // gives 0; a digit string too large for int throws and lands in
                                // the catch, so no callback fires.
                                if (!TextUtils.isEmpty(status) && TextUtils.isDigitsOnly(status)) {
                                    code = Integer.valueOf(status);
                                }
                                listener.obtainFailed(code, response.optString("errorMessage"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors always report code 0 with Volley's message.
                error.printStackTrace();
                PriderexLogger.d("onErrorResponse:" + error.getMessage());
                if (listener != null) {
                    listener.obtainFailed(0, error.getMessage());
                }
            }
        }, true);
        // Auth and the gzip field name are set before the request is added to the queue shared
        // through HmMobileClientStub.
        req.setNeedAuth(needAuth);
        req.setGzipFiled(gzipField);
        RequestQueue requestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);
        requestQueue.add(req);
    }

    /**
     * 判断当前是否为已连接的wifi网络
     *
     * @param context
     * @return
     */
    public boolean isWifi(Context context) {
        // True only when the active network is connected and is of the Wi-Fi type; a missing
        // connectivity service, no active network or a SecurityException all give false.
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr != null) {
                NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    int netType = networkInfo.getType();
                    if (netType == ConnectivityManager.TYPE_WIFI)// 0为2g/3g网络；1为wifi
                        return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

}
