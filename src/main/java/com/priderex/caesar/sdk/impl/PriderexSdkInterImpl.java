/*
 * Implements the SDK entry interface on Android. Both init overloads store the app credentials and
 * the resolved server URL through StringUtil, then on the first call in a process start crash
 * handling, statistics and an optional version check. getDeviceId and generateDeviceId validate
 * the caller's context and answer from cached or stored values or through PriderexDidController,
 * whose listeners report to a PriderexDidCallback. The static HmMobileClientStub.isRunning flag
 * and runCount counter gate overlapping requests, and priderexBaseContext is replaced on each
 * accepted request and read later by listeners, receivers and saveStableVersion. handleMessage
 * takes messages from the network receiver and the update download thread, while the statistics
 * and touch methods pass through to singletons using mContext, which stays null until an init call
 * sets it.
 */
package com.priderex.caesar.sdk.impl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.EditText;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.Threaten;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.common.PriderexLoadRunnable;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.machine.Sensor;
import com.priderex.caesar.sdk.monitor.monitor.AttackMonitor;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.monitor.monitor.ScreenshotMonitor;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.service.DynamicSdkService;
import com.priderex.caesar.sdk.stat.PriderexStatController;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK implementation behind PriderexSdkInter. It handles device id requests (sync and async),
 * threat monitoring, version checks and statistics. Request state is kept in
 * HmMobileClientStub.isRunning and runCount, which every request path updates.
 */
public class PriderexSdkInterImpl implements Handler.Callback, PriderexSdkInter {

    /**
     * Returned by getVersion and sent as sdk_version by checkNewVersion.
     */
    public static final String DEX_VERSION = "8.0.6.1";
    /**
     * Static, so it is shared by every instance and both init overloads: whichever init runs first
     * in the process does the one-time setup, and later calls skip it.
     */
    private static boolean isInit = false;
    /**
     * Assigned by both init overloads before the remote-process check, so statistics calls in that
     * process still get a context; saveLatestVersion and canCollectAppList also read it.
     */
    private Context mContext;
    /**
     * Read only inside init's one-time block, so it must be set before the first init call to have
     * any effect.
     */
    private boolean isNeedHotUpdate = false;
    /**
     * Written to preferences and used by startDynamicSdkService on every init, so it must be set
     * before init is called.
     */
    private boolean isNeedDynamicData = false;
    /**
     * The last context that passed validation in getDeviceId or generateDeviceId; it is null
     * before either succeeds, yet generateFastMake, obtainFromServer, the network receiver methods
     * and saveStableVersion all dereference it.
     */
    private PriderexBaseContext priderexBaseContext;
    /**
     * When true, clearFailedStatus registers the network receiver after a drained request fails
     * with 105, 109 or 107; unRegisterNetworkReceiver resets it to false.
     */
    private boolean isBgTry;
    /**
     * Cleared by the first device-id request that reaches the lookup stage.
     */
    private boolean isFirstMake = true;
    /**
     * Keeps initThreaten to a single run per instance, so the threat monitor and screenshot
     * observer are registered once even though every successful fetch may ask for them.
     */
    private boolean isInitThreaten = false;
    /**
     * Filled by the server response in obtainFromServerOrUpdate or promoted from stored values in
     * getDeviceId; when both this and currentScore are non-empty, getDeviceId answers from memory.
     */
    private String currentDid;
    private String currentScore;
    private MonitorContext mc;
    private AttackMonitor attackMonitor;
    /**
     * Set only by loadMonitorService through reflection; while it is null, initMonitorSdk does
     * nothing.
     */
    private IPaegisMonitorService monitorService;

    /**
     * Keeps registration and unregistration of the network receiver to one each, since registering
     * the same receiver twice would duplicate callbacks.
     */
    private boolean isRegisterNetworkReceiver = false;

    /**
     * Created with this instance as its callback; handleMessage reads its getTimes count to decide
     * when retries stop.
     */
    private NetworkBroadcastReceiver networkBroadcastReceiver = null;

    public boolean isBgTry() {
        return isBgTry;
    }

    /**
     * 是否进行热更新
     *
     * @param needHotUpdate 是否进行热更新
     */
    @Override
    public void setNeedHotUpdate(boolean needHotUpdate) {
        this.isNeedHotUpdate = needHotUpdate;
    }

    @Override
    public void setNeedDynamicData(boolean need) {
        isNeedDynamicData = need;
    }

    /**
     * true：设备ID获取失败时注册网络变化监听
     * false：注销网络变化监听
     *
     * @param bgTry
     */
    @Override
    public void setBgTry(boolean bgTry) {
        this.isBgTry = bgTry;
        // Passing false tears down a listener that is already registered; passing true only arms
        // it, and registration happens later in clearFailedStatus after a qualifying failure.
        if (!bgTry) {
            unRegisterNetworkReceiver();
        }
    }

    /**
     * 获取sdk版本号
     *
     * @return sdk版本号
     */
    @Override
    public String getVersion() {
        return DEX_VERSION;
    }

    /**
     * 初始化SDK
     *
     * @param application 应用的Application
     * @param appId       app的ID
     * @param appKey      app的KEY
     * @param type        版本类型
     */
    @Override
    public void init(Application application, String appId, String appKey,
                     String didServerUrl,int type) {

        // Looked up from the running app processes; a null result is treated like a main-process
        // name by the check below.
        String processName = getProcessName(application, android.os.Process.myPid());
        PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);
        mContext = application;

        // In a process whose name contains ":remoteservice", init stops here: no credentials, URL,
        // crash handler or version check are set up, and isInit keeps its value.
        if (!TextUtils.isEmpty(processName) && processName.contains(":remoteservice")) {
            return;
        }
        // Written on every init whatever its value, so a later init with the flag off overwrites
        // an earlier true.
        StringUtil.setParam(application, "is_need_dynamic_data", isNeedDynamicData);
        startDynamicSdkService(application);
        // The same two keys are rewritten by getDeviceId and generateDeviceId with the values from
        // their context.
        StringUtil.setParam(application, "cdseq", appId);
        StringUtil.setParam(application, "vrrr", appKey);

        // A custom URL replaces the static HOST_URL only when it matches Patterns.WEB_URL; an
        // invalid one is dropped silently, whereas the device-id methods fail with status 107.
        if (!TextUtils.isEmpty(didServerUrl) && Patterns.WEB_URL.matcher(didServerUrl).matches()) {
            PriderexDidController.HOST_URL = didServerUrl;
        }
        // Static and overwritten by every init, including repeated ones.
        PriderexDidController.versionType = type;

        // checkNewVersion reads its host back from this key, so it has to be written before the
        // one-time block runs.
        StringUtil.setParam(application, "url", PriderexDidController.HOST_URL);

        // The crash handler starts first so that failures in the later steps can be logged; the
        // saved upload policy is restored before the launch event is tracked.
        if (!isInit) {
            CrashHandler.getInstance().init(application, appId, appKey);
            initUploadPolicy(application);
            trackApplicationBegin();
            trackPageViews(application);
            if(isNeedHotUpdate){
                checkNewVersion(application, appId, appKey, type);
            }
        }
        // Set after the block, so a repeated init still rewrites the preferences and URL but never
        // reruns crash setup, tracking or the version check.
        isInit = true;
    }

    // init runs while the app comes to the foreground, where the system allows this start.
    private void startDynamicSdkService(Application application) {
        // Does nothing when dynamic data is off; any exception from startService is printed and
        // swallowed so init carries on.
        if (isNeedDynamicData) {
            try {
                application.startService(new Intent(application, DynamicSdkService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initThreaten(Application application, String appId, String appKey, String HOST_URL) {
        // The flag is set before monitorThreaten runs, so if that call throws, no later success
        // retries it.
        if (!isInitThreaten) {
            isInitThreaten = true;
            Threaten.getInstance().monitorThreaten(application, appId, appKey, HOST_URL);
            ScreenshotMonitor.getInstance().registerObserver();
        }
    }

    /**
     * 初始化SDK
     *
     * @param application 应用的Application
     * @param appId       app的ID
     * @param appKey      app的KEY
     * @param type        版本类型
     * @param secretId    secret id
     */
    @Override
    public void init(Application application, String appId, String appKey,
                     String didServerUrl,int type, String secretId) {

        String processName = getProcessName(application, android.os.Process.myPid());
        PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);

        mContext = application;
        // Unlike the other parameters, secret_id is stored even in the remote-service process,
        // before the early return below.
        StringUtil.setParam(application, "secret_id", secretId);

        if (!TextUtils.isEmpty(processName) && processName.contains(":remoteservice")) {
            return;
        }
        StringUtil.setParam(application, "is_need_dynamic_data", isNeedDynamicData);
        startDynamicSdkService(application);
        StringUtil.setParam(application, "cdseq", appId);
        StringUtil.setParam(application, "vrrr", appKey);

        if (!TextUtils.isEmpty(didServerUrl) && Patterns.WEB_URL.matcher(didServerUrl).matches()) {
            PriderexDidController.HOST_URL = didServerUrl;
        }
        PriderexDidController.versionType = type;

        StringUtil.setParam(application, "url", PriderexDidController.HOST_URL);

        // Shares the static isInit with the other overload, so only the first of the two to run
        // does this setup.
        if (!isInit) {
            CrashHandler.getInstance().init(application, appId, appKey);
            initUploadPolicy(application);
            trackApplicationBegin();
            trackPageViews(application);
            if(isNeedHotUpdate){
                checkNewVersion(application, appId, appKey, type);
            }
        }
        isInit = true;
    }

    private void initHijack() {
        // Builds a fresh AttackMonitor from mc on each call rather than using the attackMonitor
        // field.
        AttackMonitor attackMonitor = new AttackMonitor(mc);
        attackMonitor.isHijacking();
    }

    /**
     * 记录Page页面打开流量统计
     * @param application 应用的 application
     */
    private void trackPageViews(Application application){
        PriderexStatController.getInstance(application).trackPageViews(application);
    }

    private void loadMonitorService(){
        try {
            // Loaded by name and built through its public no-argument constructor; each listed
            // failure is printed and leaves monitorService unchanged.
            Class monitorCls = Class.forName("com.priderex.caesar.sdk.monitor.MonitorService");
            Constructor constructor = monitorCls.getConstructor();
            monitorService = (IPaegisMonitorService)constructor.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    private void initMonitorSdk(String appId,String appKey,String url,Application application){
        if(monitorService != null){
            monitorService.init(appId,appKey,url,application);
        }
    }

    /**
     * 为 WebView 设置 SDK
     *
     * @param context        PriderexBaseContext
     * @param priderexWebView WebView
     */
    @Override
    public void setWebview(PriderexBaseContext context, WebView priderexWebView) {
        // Credentials are accepted only when appId and appKey are non-empty and contain no space,
        // so an id such as "a b" is rejected; the device-id methods use the same test.
        if (!TextUtils.isEmpty(context.getAppId()) && !TextUtils.isEmpty(context.getAppKey()) && !context.getAppId().contains(" ") && !context.getAppKey().contains(" ")) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(context.getContext(), context.getAppId(), context.getAppKey());
            crashHandler.appendCrashLog("sdk start setWebview");
            PriderexDidController pgsSDKController = PriderexDidController.getInstance();
            pgsSDKController.setWebview(context, priderexWebView);
        } else {
            PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
        }
    }

    /**
     * 获取sessionid
     *
     * @param context
     * @return
     */
    @Override
    public String getUaSuffix(PriderexBaseContext context) {
        // Stays null when the credentials fail the check; otherwise it holds what the controller
        // returns for this context.
        String uaSuffix = null;
        if (!TextUtils.isEmpty(context.getAppId()) && !TextUtils.isEmpty(context.getAppKey()) && !context.getAppId().contains(" ") && !context.getAppKey().contains(" ")) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(context.getContext(), context.getAppId(), context.getAppKey());
            crashHandler.appendCrashLog("sdk start setWebview");
            PriderexDidController pgsSDKController = PriderexDidController.getInstance();
            uaSuffix = pgsSDKController.getWebViewSessionId(context);
        } else {
            PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
        }
        return uaSuffix;
    }

    /**
     * 同步获取DeviceId方法，调用方如果想获取DeviceId，需要主动调用此方法
     *
     * @param context            PriderexBaseContext
     * @param priderexDidCallback 回调函数对象
     */
    @Override
    public void getDeviceId(PriderexBaseContext context,PriderexDidCallback priderexDidCallback) {

        PriderexLogger.d("init","sync sdk start excute");
        // Invalid credentials end with status 104 before anything is stored.
        if (!TextUtils.isEmpty(context.getAppId()) && !TextUtils.isEmpty(context.getAppKey()) && !context.getAppId().contains(" ") && !context.getAppKey().contains(" ")) {

            // Credentials are stored before the URL and tag checks, so a call later rejected with
            // 107 or 103 has still updated them.
            StringUtil.setParam(context.getContext(),"cdseq", context.getAppId());
            StringUtil.setParam(context.getContext(),"vrrr", context.getAppKey());

            String HOST_URL = context.getDidServerUrl();
            // An empty URL keeps the current host; a non-empty invalid one fails with 107 before
            // any request state changes, and a valid one replaces the static host for all later
            // requests.
            if (!TextUtils.isEmpty(HOST_URL)) {
                if(!Patterns.WEB_URL.matcher(HOST_URL).matches()){
                    if(null != priderexDidCallback){
                        PriderexDidMessage tmpMessage = new PriderexDidMessage();
                        tmpMessage.setStatus(107);
                        tmpMessage.setMessage("The URL is invalid");
                        priderexDidCallback.actionFailed(tmpMessage);
                    }
                    return;
                }
                PriderexDidController.HOST_URL = HOST_URL;
            }

            StringUtil.setParam(context.getContext(),"url", PriderexDidController.HOST_URL);

            PriderexLogger.e("did init start", "did init start");

            // An empty tag defaults to EnumTag.OTHERS; a non-empty tag has to match one enum value
            // exactly or the call fails with 103.
            if (TextUtils.isEmpty(context.getTag())) {
                context.setTag(EnumTag.OTHERS.toString());
            }else {
                if (!isTagValid(context.getTag())) {
                    if (null != priderexDidCallback) {
                        PriderexDidMessage tmpMessage = new PriderexDidMessage();
                        tmpMessage.setStatus(103);
                        tmpMessage.setMessage("tag is error");
                        priderexDidCallback.actionFailed(tmpMessage);
                    }
                    return;
                }
            }

            // Saved only after validation, so a rejected call leaves the previous context for
            // listeners that are still pending.
            priderexBaseContext = context;
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(context.getContext(), context.getAppId(), context.getAppKey());
            crashHandler.appendCrashLog("sdk start getDeviceId");

            // A request already in flight gets 101 at once; nothing is queued, and with a null
            // callback the caller hears nothing.
            if (HmMobileClientStub.isRunning) {
                if (null != priderexDidCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(101);
                    pgsMessage.setMessage("sdk is initializing");
                    priderexDidCallback.actionFailed(pgsMessage);
                    PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
                }
            } else {
                // Marked busy before choosing a source; each branch below ends in
                // obtainFromServerOrUpdate, whose listener clears the flag on success or failure.
                HmMobileClientStub.isRunning = true;
                // A memory hit answers at once with status 0 and no data, then refreshes from the
                // server with nCallback false, so the callback is not called a second time.
                if (!TextUtils.isEmpty(currentDid) && !TextUtils.isEmpty(currentScore)) {
                    if (null != priderexDidCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(0);
                        pgsMessage.setMessage("Success");
                        priderexDidCallback.actionSucceed(pgsMessage);
                        PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
                    }
                    obtainFromServerOrUpdate(context, priderexDidCallback, false);
                } else {
                    // Stored values are read with type 2 and both must be non-empty; for example a
                    // stored device id with an empty repScore goes to the server with nCallback
                    // true, and the callback waits for that result.
                    String deviceId = InfoCollecter.getStoredValue(context.getContext(), InfoCollecter.KEY_DEVICE_ID, 2);
                    String repScore = InfoCollecter.getStoredValue(context.getContext(), "repScore", 2);
                    if (!TextUtils.isEmpty(deviceId)  && !TextUtils.isEmpty(repScore)) {
                        // An unchanged device promotes the stored pair to memory and answers like
                        // a memory hit; a changed device fetches with the callback left for the
                        // server result.
                        boolean isDeviceChange = HmMobileClientStub.getInstance(context.getContext()).isDeviceChange(2, context.getContext());
                        if (!isDeviceChange) {
                            currentDid = deviceId;
                            currentScore = repScore;
                            PriderexLogger.e("did_from_store", "did_from_store: " + deviceId);
                            PriderexLogger.e("score_from_store", "score_from_store: " + repScore);
                            if (null != priderexDidCallback) {
                                PriderexLogger.e("return data to customer", "return data to customer (from local)" + new Date().toString());
                                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                                pgsMessage.setStatus(0);
                                pgsMessage.setMessage("Success");
                                priderexDidCallback.actionSucceed(pgsMessage);
                            }
                            obtainFromServerOrUpdate(context, priderexDidCallback, false);
                        } else {
                            obtainFromServerOrUpdate(context, priderexDidCallback, true);
                        }
                    } else {
                        obtainFromServerOrUpdate(context, priderexDidCallback, true);
                    }
                }
            }
            try {
                if (isFirstMake){
                    isFirstMake = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Status 104 is reported only when a callback was given.
            if (null != priderexDidCallback) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID或者APPKEY格式不正确");
                priderexDidCallback.actionFailed(pgsMessage);
            }
        }
    }

    @Override
    public String getDeviceId() {
        // Holds what the sync path cached; generateDeviceId never updates it, so this is null
        // until getDeviceId has succeeded from memory, storage or the server.
        return currentDid;
    }

    @Override
    public String getScore() {
        return currentScore;
    }

    @Override
    public void setThreatenCallback(MonitorCallback callback) {
        // The same callback goes to both the screenshot monitor and the threat monitor.
        ScreenshotMonitor.getInstance().setCallback(callback);
        Threaten.getInstance().setThreatenCallback(callback);
    }

    /**
     * 异步获取DeviceId方法
     *
     * @param context            PriderexBaseContext
     * @param priderexDidCallback 回调函数对象
     * @param isGetDeviceId      是否在回调消息中返回deviceId
     */
    @Override
    public void generateDeviceId(PriderexBaseContext context, String sessionid, PriderexDidCallback priderexDidCallback, boolean isGetDeviceId) {
        PriderexLogger.timeConsumeStat("async sdk start excute");
        PriderexLogger.neccesary("Sdk start generateDeviceId");
        if (!TextUtils.isEmpty(context.getAppId()) && !TextUtils.isEmpty(context.getAppKey())
                && !context.getAppId().contains(" ") && !context.getAppKey().contains(" ")) {
            StringUtil.setParam(context.getContext(), "cdseq", context.getAppId());
            StringUtil.setParam(context.getContext(), "vrrr", context.getAppKey());

            // The session id must be non-empty and strictly shorter than Constants.SESSIONID_MAX,
            // otherwise the call ends with -306; the credentials have already been stored by then.
            if (!TextUtils.isEmpty(sessionid) && sessionid.length() < Constants.SESSIONID_MAX) {
                String HOST_URL = context.getDidServerUrl();
                if (!TextUtils.isEmpty(HOST_URL)) {
                    if(!Patterns.WEB_URL.matcher(HOST_URL).matches()){
                        if(null != priderexDidCallback){
                            PriderexDidMessage tmpMessage = new PriderexDidMessage();
                            tmpMessage.setStatus(107);
                            tmpMessage.setMessage("The URL is invalid");
                            priderexDidCallback.actionFailed(tmpMessage);
                        }
                        return;
                    }
                    PriderexDidController.HOST_URL = HOST_URL;
                }

                StringUtil.setParam(context.getContext(), "url", PriderexDidController.HOST_URL);

                // Same tag rule as getDeviceId, though the failure text here is "Tag is error".
                if (TextUtils.isEmpty(context.getTag())) {
                    context.setTag(EnumTag.OTHERS.toString());
                } else {
                    if (!isTagValid(context.getTag())) {
                        if (null != priderexDidCallback) {
                            PriderexDidMessage tmpMessage = new PriderexDidMessage();
                            tmpMessage.setStatus(103);
                            tmpMessage.setMessage("Tag is error");
                            priderexDidCallback.actionFailed(tmpMessage);
                        }
                        return;
                    }
                }

                // The session id is attached to the shared context now, but it is written to
                // preferences only when a new fetch starts below.
                priderexBaseContext = context;
                priderexBaseContext.setSessionId(sessionid);

                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(context.getContext(), context.getAppId(), context.getAppKey());
                crashHandler.appendCrashLog("sdk start generateDeviceid");

                PriderexLogger.timeConsumeStat("cost-check");

                HmMobileClientStub clientStub = HmMobileClientStub.getInstance(context.getContext());

                // Read with type 1 before the busy check, because the uuid decides both the quick
                // path for a new fetch and whether an overlapping call may use the fast path.
                String uuid = clientStub.getUuid(context.getContext(), 1);
                PriderexLogger.timeConsumeStat("cost-getUuid");
                PriderexLogger.neccesary("sdk start isRunning:" + HmMobileClientStub.isRunning + "," + HmMobileClientStub.runCount);
                // A new fetch starts only when nothing is marked running and the counter is zero
                // or below.
                if (!HmMobileClientStub.isRunning && HmMobileClientStub.runCount <= 0) {
                    if (!TextUtils.isEmpty(uuid)) {
                        PriderexLogger.e("uuid not null", "uuid not null uuid is " + uuid);
                        // With a stored uuid and an unchanged device the fetch runs in quick mode,
                        // which adds 2 to runCount; a missing uuid or a changed device adds 1.
                        boolean isDeviceChange = clientStub.isDeviceChange(1, context.getContext());

                        if (!isDeviceChange) {
                            obtainFromServer(priderexDidCallback, true, true, isGetDeviceId);
                        } else {
                            obtainFromServer(priderexDidCallback, true, false, isGetDeviceId);
                        }
                    } else {
                        PriderexLogger.e("uuid is null", "uuid is null");
                        obtainFromServer(priderexDidCallback, true, false, isGetDeviceId);
                    }
                    // obtainFromServer has already raised runCount by the time the busy flag is
                    // set here.
                    HmMobileClientStub.isRunning = true;
                    StringUtil.setParam(context.getContext(), "sessionid", priderexBaseContext.getSessionId());

                    if (isFirstMake){
                        isFirstMake = false;
                    }
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // While busy, a caller with a stored uuid is served through generateFastMake
                    // instead of being refused; without a uuid it gets 101, and a null callback
                    // ends the call silently.
                    if (null != priderexDidCallback) {
                        if (!TextUtils.isEmpty(uuid)) {
                            generateFastMake(priderexDidCallback, 1, isGetDeviceId);
                        } else {
                            PriderexDidMessage pgsMessage = new PriderexDidMessage();
                            pgsMessage.setStatus(101);
                            pgsMessage.setMessage("sdk is initializing, please don't init repeatedly");
                            PriderexLogger.neccesary("sdk is initializing, please don't init repeatedly");
                            priderexDidCallback.actionFailed(pgsMessage);
                        }
                    }
                }
            } else {
                // Status -306 covers both a blank session id and one at or above the length limit.
                if (null != priderexDidCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(-306);
                    pgsMessage.setMessage("SessionId is blank or too long");
                    priderexDidCallback.actionFailed(pgsMessage);
                }
            }

        } else {
            if (null != priderexDidCallback) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID或者APPKEY格式不正确");
                priderexDidCallback.actionFailed(pgsMessage);
            }
        }

    }

    /**
     * Runs beside an in-flight fetch and never touches runCount or isRunning, and its failures
     * skip clearFailedStatus, so they never arm the background retry.
     */
    private void generateFastMake(final PriderexDidCallback priderexDidCallback, int type, final boolean isGetDeviceId) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        // The context URL is applied here without the WEB_URL check; the callers have already
        // rejected invalid non-empty URLs before reaching this point.
        String HOST_URL_REAL = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("generateFastMake");
        if (!TextUtils.isEmpty(HOST_URL_REAL)) {
            PriderexDidController.HOST_URL = HOST_URL_REAL;
        }

        EGISSDKBaseController.ObtainListener fastListener = new EGISSDKBaseController.ObtainListener() {
            @Override
            public void obtainSucceed(String message, String deviceId, boolean isNeedThreaten) {
                PriderexLogger.neccesary("obtainSucceed");

                // Everything in this branch, including saveStableVersion and initThreaten, is
                // skipped when the caller passed no callback.
                if (null != priderexDidCallback) {
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(0);
                    // The device id is put in the message only when the caller asked for it; the
                    // status is 0 either way.
                    if(isGetDeviceId)
                    pgsMessage.setData(deviceId);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainSucceed fast make");
                    priderexDidCallback.actionSucceed(pgsMessage);
                    // Here the stable version is saved after the caller has been notified, the
                    // reverse of the order in obtainFromServer.
                    saveStableVersion();

                    // Threat monitoring starts only when the server asks for it and the stored
                    // context is an Application, since initThreaten needs one.
                    if (isNeedThreaten && priderexBaseContext != null && priderexBaseContext.getContext() instanceof Application)
                        initThreaten((Application) priderexBaseContext.getContext(), priderexBaseContext.getAppId(), priderexBaseContext.getAppKey(), PriderexDidController.HOST_URL);
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                PriderexLogger.neccesary("obtainFailed :" + status);
                if (null != priderexDidCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    priderexDidCallback.actionFailed(pgsMessage);
                }
            }
        };

        PriderexDidController.getInstance().generateTid();

        pgsSDKController.getDeviceIdFastMake(priderexBaseContext, fastListener, type);
    }

    /**
     * The amount added to runCount is what the listeners test against, so one fetch notifies the
     * caller at most once.
     */
    private void obtainFromServer(final PriderexDidCallback priderexDidCallback, final boolean nCallback, final boolean quicky, final boolean isGetDeviceId) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String HOST_URL_REAL = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("async obtainFromServer nCallback:" + nCallback + " ,quick:" + quicky);
        if (!TextUtils.isEmpty(HOST_URL_REAL)) {
            PriderexDidController.HOST_URL = HOST_URL_REAL;
        }

        // Worked example for quick mode: runCount goes from 0 to 2; the first success sees 2,
        // notifies and drops to 1; a second success sees 1, skips the callback, drops to 0 and
        // clears the busy state. In single mode, 0 goes to 1 and the first success both notifies
        // and clears.
        if (quicky) {
            HmMobileClientStub.runCount += 2;
        } else {
            HmMobileClientStub.runCount++;
        }
        PriderexLogger.neccesary("obtainFromServer isRunning:" + HmMobileClientStub.isRunning + "," + HmMobileClientStub.runCount);

        EGISSDKBaseController.ObtainListener listener = new EGISSDKBaseController.ObtainListener() {
            @Override
            public void obtainSucceed(String message, String deviceId, boolean isNeedThreaten) {
                PriderexLogger.d("obtainSucceed count:" + HmMobileClientStub.runCount + " ,isquickly:" + quicky + " ,message:" + message);
                PriderexLogger.neccesary("Common obtainSucceed");
                // The caller is notified only when nCallback is set and the counter still equals
                // the amount this fetch added, 2 in quick mode or 1 otherwise.
                if (null != priderexDidCallback && nCallback && ((HmMobileClientStub.runCount == 2 && quicky) || (HmMobileClientStub.runCount == 1 && !quicky))) {
                    PriderexLogger.i("obtainSucceed return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(0);
                    pgsMessage.setMessage(message);
                    if(isGetDeviceId)
                    pgsMessage.setData(deviceId);
                    CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                    // The controller's receiver is dropped as soon as the caller has an answer,
                    // and again when the counter drains.
                    PriderexDidController.getInstance().unregisterReceiver();
                    // The stable version is saved before the callback, so code running in the
                    // callback already sees it.
                    saveStableVersion();
                    priderexDidCallback.actionSucceed(pgsMessage);

                    if (isNeedThreaten && priderexBaseContext != null && priderexBaseContext.getContext() instanceof Application)
                        initThreaten((Application) priderexBaseContext.getContext(), priderexBaseContext.getAppId(), priderexBaseContext.getAppKey(), PriderexDidController.HOST_URL);
                }

                // Decremented on every success whether or not the caller was notified, then
                // clamped at zero so that a stray extra result cannot push it negative.
                HmMobileClientStub.runCount--;
                if (HmMobileClientStub.runCount <= 0) {
                    HmMobileClientStub.isRunning = false;
                    HmMobileClientStub.runCount = 0;
                    PriderexDidController.getInstance().unregisterReceiver();
                    PriderexLogger.neccesary("obtainSucceed clear status");
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                PriderexLogger.neccesary("Common obtainFailed :" + status);
                // Failure uses the same count test; in quick mode a first failure is reported at 2
                // and drops the count to 1, and a later success at 1 is not reported, so the
                // caller sees only the failure.
                if (null != priderexDidCallback && nCallback && ((HmMobileClientStub.runCount == 2 && quicky) || (HmMobileClientStub.runCount == 1 && !quicky))) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    // clearFailedStatus runs before the callback, so the busy state is already
                    // released when the caller hears of the failure.
                    clearFailedStatus(status);
                    priderexDidCallback.actionFailed(pgsMessage);
                } else {
                    clearFailedStatus(status);
                }
            }
        };

        PriderexDidController.getInstance().generateTid();
        // registerReceiver takes the context of the latest generateDeviceId call, because
        // priderexBaseContext is replaced on each call.
        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());

        // Type 1 marks the async path; the sync path passes 2.
        pgsSDKController.getDeviceId(priderexBaseContext, quicky, listener, 1);
    }

    private void clearFailedStatus(int status) {
        // Decrements like a success, and only once the counter has drained does it reset the busy
        // state.
        HmMobileClientStub.runCount--;
        if (HmMobileClientStub.runCount <= 0) {
            HmMobileClientStub.isRunning = false;
            HmMobileClientStub.runCount = 0;
            PriderexLogger.neccesary("obtainFailed :" + status);

            // For example, with isBgTry true a drained failure with status 109 registers the
            // network receiver, while 108 does not.
            if (isBgTry) {
                if (status == 105 || status == 109 || status == 107) {
                    registerNetworkReceiver();
                }
            }
        }
    }

    /**
     * The parameter shadows the field, so this request uses the caller's context even though the
     * field was set to the same object just before.
     */
    private void obtainFromServerOrUpdate(PriderexBaseContext priderexBaseContext, final PriderexDidCallback pDidCallback, final boolean nCallback) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String HOST_URL_REAL = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("sync obtainFromServerOrUpdate nCallback:" + nCallback);
        if (!TextUtils.isEmpty(HOST_URL_REAL)) {
            PriderexDidController.HOST_URL = HOST_URL_REAL;
        }
        // Raised by one, but both listener methods reset the counter to zero and clear the busy
        // flag outright instead of decrementing.
        HmMobileClientStub.runCount++;

        EGISSDKBaseController.ObtainListener listener = new EGISSDKBaseController.ObtainListener() {
            @Override
            public void obtainSucceed(String message, String deviceId, boolean isNeedThreaten) {
                HmMobileClientStub.runCount = 0;
                HmMobileClientStub.isRunning = false;
                PriderexLogger.e("sync version obtailsuccess:" + message);
                PriderexDidController.getInstance().unregisterReceiver();

                try {
                    // A success message is parsed as JSON; optString gives an empty string for a
                    // missing key, which empties the memory cache so the next getDeviceId falls
                    // through to the stored values.
                    JSONObject obj = new JSONObject(message);

                    currentDid = obj.optString("deviceId");
                    currentScore = obj.optString("repScore");
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());

                    // The success message carries no device id; callers read it through
                    // getDeviceId() and getScore() after this point.
                    if (null != pDidCallback && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(0);
                        pgsMessage.setMessage("Success");
                        CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                        pDidCallback.actionSucceed(pgsMessage);
                    }
                } catch (JSONException e) {
                    // Unparseable data is reported as 108 and leaves the previous cached values in
                    // place.
                    if (null != pDidCallback && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(108);
                        pgsMessage.setMessage("数据格式错误");
                        CrashHandler.getInstance().appendCrashLog("did obtainFailed 数据格式错误");
                        pDidCallback.actionFailed(pgsMessage);
                    }
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                // Sync failures do not go through clearFailedStatus, so they never register the
                // background network receiver.
                HmMobileClientStub.runCount = 0;
                HmMobileClientStub.isRunning = false;
                PriderexDidController.getInstance().unregisterReceiver();
                if (null != pDidCallback && nCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    pDidCallback.actionFailed(pgsMessage);
                }
            }
        };

        PriderexDidController.getInstance().generateTid();
        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());
        // The sync fetch is never quick and passes type 2, matching the type used to read its
        // stored values.
        pgsSDKController.getDeviceId(priderexBaseContext, false, listener, 2);
    }

    private void registerNetworkReceiver() {

        try {
            // Registered on the context of the last accepted request for connectivity changes; an
            // exception is swallowed and leaves the flag false, so a later failure can try again.
            if (!isRegisterNetworkReceiver) {
                PriderexLogger.i(this.getClass().getCanonicalName(), "register networkreceiver");

                networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
                //创建IntentFilter对象
                IntentFilter filter = new IntentFilter();
                //注册网络广播的Action
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                //注册广播
                priderexBaseContext.getContext().registerReceiver(networkBroadcastReceiver, filter);
                isRegisterNetworkReceiver = true;
            }
        } catch (Exception e) {

        }
    }

    private void unRegisterNetworkReceiver() {
        // Also clears isBgTry, so after an unregister the background retry stays off until
        // setBgTry(true) is called again; the flags are reset before the unregister call, so an
        // exception there still leaves them reset.
        if (isRegisterNetworkReceiver) {
            isBgTry = false;
            isRegisterNetworkReceiver = false;
            try {
                PriderexLogger.i(this.getClass().getCanonicalName(), "unregister networkreceiver");
                priderexBaseContext.getContext().unregisterReceiver(networkBroadcastReceiver);
                networkBroadcastReceiver = null;

            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage run after this callback.
        switch (msg.what) {
            case 1:
                try {
                    // A missing "responseStr" becomes the text "null", which fails to parse; that
                    // exception is swallowed and the network receiver stays registered.
                    JSONObject responseStrJson = new JSONObject(String.valueOf(msg.getData().get("responseStr")));
                    int code = responseStrJson.getInt("code");
                    // A retryable code keeps listening until the receiver reports 5 or more
                    // attempts; any other code, success included, unregisters at once.
                    if (code == 105 || code == 109 || code == 107) {
                        if (networkBroadcastReceiver != null && networkBroadcastReceiver.getTimes() >= 5) {
                            unRegisterNetworkReceiver();
                        }
                    } else {
                        unRegisterNetworkReceiver();
                    }
                } catch (Exception e) {

                }
                break;
            case Constants.DOWNLOAD_SUCCESS:
                // The version info sent by the download thread is kept as the latest version.
                saveLatestVersion(String.valueOf(msg.getData().get("version_info")));
                break;
            default:
                break;
        }
        return false;
    }

    private boolean isTagValid(String tag) {
        boolean isTagValid = false;
        // Compares the tag with each enum's toString exactly and case-sensitively, so a tag that
        // differs only in letter case is refused.
        for (EnumTag enumTag : EnumTag.values()) {
            if (tag.equals(enumTag.toString())) {
                isTagValid = true;
                break;
            }
        }
        return isTagValid;
    }

    /**
     * 注销方法
     */
    @Override
    @Deprecated
    public void destroy() {
        // Only the controller's receiver is released; the network receiver, monitors and
        // statistics are left running.
        PriderexDidController.getInstance().unregisterReceiver();
    }

    private void saveLatestVersion(String resInfo) {
        PriderexLogger.neccesary("download success");
        PriderexLogger.d("save latest version:" + resInfo);
        // Uses mContext from init, so init must have run before a download result arrives.
        SharedPreferences pref_dload = mContext.getSharedPreferences("priderex_dload",
                Context.MODE_PRIVATE);

        // An empty result is ignored; otherwise the previous latest value is overwritten, and
        // commit writes it synchronously.
        if (null == pref_dload || TextUtils.isEmpty(resInfo)) {
            return;
        }

        SharedPreferences.Editor editor = pref_dload.edit();
        editor.putString("ver_latest", resInfo);
        editor.commit();
    }

    private void saveStableVersion() {
        // A device id that succeeded shows the running version works: when it is the one saved
        // as latest, its model is kept as the stable fallback.
        SharedPreferences pref_dload = priderexBaseContext.getContext().getSharedPreferences("priderex_dload",
                Context.MODE_PRIVATE);
        String latest = pref_dload.getString(PriderexDloadController.KEY_LATEST, "");
        // This is a plain substring test: with a current version of 3, the saved text must contain
        // "dynamic_version":"3" exactly, so JSON with a space after the colon would not match.
        if (latest.contains("\"dynamic_version\":\"" + PriderexDloadController.getCurrentVersion() + "\"")) {
            pref_dload.edit().putString(PriderexDloadController.KEY_STABLE, latest).commit();
        }
    }

    private void checkNewVersion(final Context context, final String appId, final String appKey, int type) {
        //带有did和uuid进行检测
        PriderexLogger.neccesary("check new version");
        // The request goes through the client stub's shared Volley queue.
        RequestQueue mRequestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);
        Map<String, String> params = new HashMap<String, String>();
        // The device id and uuid are read with the version type passed to init, so the server can
        // match the check to this install.
        String did = StringUtil.getDeviceId(context, type);
        String uuid = StringUtil.getUuid(context, type);
        params.put("did", did);
        params.put("uuid", uuid);
        params.put("sdk_version", DEX_VERSION);
        params.put("dynamic_version", PriderexDloadController.getCurrentVersion());

        // The host comes from the "url" preference that init wrote just before; without it the
        // check stops here.
        String host = (String) StringUtil.getParam(context, "url", "");
        if (TextUtils.isEmpty(host)) {
            PriderexLogger.e("The host is null");
            return;
        }
        // The path is appended as is, so a host that ends with a slash produces a double slash.
        String url = host + "/rest/update/sdk";

        Map<String, String> headMap = new HashMap<String, String>();
        long time = System.currentTimeMillis();
        headMap.put("app-type", "android");
        // The timestamp is the current time in milliseconds as a decimal string.
        headMap.put("timestamp", time + "");

        FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST, url, params, headMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PriderexLogger.d("check new version response success:" + response.toString());
                String code = response.optString("status");
                // optString turns a numeric 1 into "1" as well, so either form of status counts as
                // an update offer, and only a non-empty data field goes on to checkUpdate.
                if ("1".equals(code)) {
                    String data = response.optString("data");
                    if (!TextUtils.isEmpty(data)) {
                        checkUpdate(appId, appKey, data);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; no retry is scheduled.
                PriderexLogger.d("check new version response error:" + error.getCause());
                error.printStackTrace();
            }
        }, false);
        req.setNeedAuth(true);
        mRequestQueue.add(req);
    }

    private void checkUpdate(String appId, String appKey, String data) {
        PriderexLogger.neccesary("check update start");
        // The Handler is bound to the looper of the thread that runs this; called from a Volley
        // response, that is the main thread, so the download thread's messages reach handleMessage
        // there.
        PriderexLoadRunnable loadRunnable = new PriderexLoadRunnable(new Handler(this), appId, appKey, data);
        Thread downloadTask = new Thread(loadRunnable);
        downloadTask.start();
    }

    public PriderexBaseContext getPriderexBaseContext() {
        return priderexBaseContext;
    }

    private void beginUpload() {
        PriderexStatController.getInstance(mContext).uploadWhenApplicationBegin();
    }
    /**
     * 设置上传策略
     *
     * @param policy 上传策略
     */
    @Override
    public void setUploadPolicy(EnumUploadPolicy policy) {
        // The policy is also saved under "upload_policy" so that initUploadPolicy restores it on
        // the next first init.
        PriderexStatController.getInstance(mContext).setUploadPolicy(policy);
        StringUtil.setParam(mContext, "upload_policy", policy.value());
    }

    /**
     * 设置APP的账号（非设备账号）信息，EnumAccount请参考定义
     */
    @Override
    public void setAccount(String accountId, EnumAccount accountType) {
        PriderexStatController.getInstance(mContext).setAccount(accountId, accountType);
    }

    /**
     * 开始跟踪记录页面浏览，Activity或者Fragment中onResume时调用
     *
     * @param context Activity或者Fragment
     */
    @Override
    public void trackPageViewBegin(Context context) {
        // The page is named by the simple class name; an anonymous class gives an empty name.
        trackPageViewBegin(context.getClass().getSimpleName());
    }

    /**
     * 开始跟踪记录页面浏览，Activity或者Fragment中onResume时调用
     *
     * @param pageName 页面名称
     */
    @Override
    public void trackPageViewBegin(String pageName) {
        PriderexStatController.getInstance(mContext).trackPageViewBegin(pageName);
    }

    /**
     * 结束跟踪记录页面浏览，Activity或者Fragment中onPause时调用
     *
     * @param context Activity或者Fragment
     */
    @Override
    public void trackPageViewEnd(Context context) {
        // Must produce the same name as trackPageViewBegin for the pair to match.
        trackPageViewEnd(context.getClass().getSimpleName());
    }

    /**
     * 结束跟踪记录页面浏览，Activity或者Fragment中onPause时调用
     *
     * @param pageName 页面名称
     */
    @Override
    public void trackPageViewEnd(String pageName) {
        PriderexStatController.getInstance(mContext).trackPageViewEnd(pageName);
    }

    /**
     * 记录自定义事件
     *
     * @param eventID 事件名称
     */
    public void trackCustomEvent(String eventID) {
        // Passes a null map, as do the other single-argument event overloads below.
        trackCustomEvent(eventID, null);
    }

    /**
     * 记录自定义事件
     *
     * @param eventID     事件名称
     * @param keyValueMap 自定义参数键值对集合
     */
    @Override
    public void trackCustomEvent(String eventID, Map<String, String> keyValueMap) {
        PriderexStatController.getInstance(mContext).trackCustomEvent(eventID, keyValueMap);
    }

    public void trackCustomEventBegin(String eventID) {
        trackCustomEventBegin(eventID, null);
    }

    /**
     * 记录自定义事件开始
     *
     * @param eventID     事件名称
     * @param keyValueMap 自定义参数键值对集合
     */
    @Override
    public void trackCustomEventBegin(String eventID, Map<String, String> keyValueMap) {
        PriderexStatController.getInstance(mContext).trackCustomEventBegin(eventID, keyValueMap);
    }

    public void trackCustomEventEnd(String eventID) {
        trackCustomEventEnd(eventID, null);
    }

    /**
     * 记录自定义事件结束
     *
     * @param eventID     事件名称
     * @param keyValueMap 自定义参数键值对集合
     */
    @Override
    public void trackCustomEventEnd(String eventID, Map<String, String> keyValueMap) {
        PriderexStatController.getInstance(mContext).trackCustomEventEnd(eventID, keyValueMap);
    }

    public void trackCustomKeyValueEventDuration(long millisecs, String eventID) {
        // The duration is given in milliseconds ahead of the event id, and the map is null.
        trackCustomKeyValueEventDuration(millisecs, eventID, null);
    }

    /**
     * 记录带有属性及取值、且自带事件执行时间的自定义事件
     *
     * @param millisecs   自定义事件执行的时长，单位ms
     * @param eventID     事件名称
     * @param keyValueMap 事件属性键值对
     */
    @Override
    public void trackCustomKeyValueEventDuration(long millisecs, String eventID, Map<String, String> keyValueMap) {
        PriderexStatController.getInstance(mContext).trackCustomKeyValueEventDuration(millisecs, eventID, keyValueMap);
    }

    /**
     * 记录应用启动
     */
    @Override
    public void trackApplicationBegin() {
        PriderexStatController.getInstance(mContext).trackApplicationBegin();
    }

    /**
     * 记录应用结束
     */
    @Override
    public void trackApplicationEnd() {
        PriderexStatController.getInstance(mContext).trackApplicationEnd();
    }

    /**
     * 进程结束时调用
     */
    @Override
    public void onKillProcess() {
        PriderexStatController.getInstance(mContext).onKillProcess();
    }

    /**
     * 设置应用时间间隔
     */
    @Override
    public void setApplicationInterval(long applicationInterval) {
        PriderexStatController.getInstance(mContext).setApplicationInterval(applicationInterval);
    }

    /**
     * 设置debug模式
     */
    @Override
    public void setDebugMode(boolean enable) {
        PriderexStatController.getInstance(mContext).setDebugMode(enable);
    }

    /**
     * 批量上传条数配置
     *
     * @param batchEventCount 批量上传条数
     */
    @Override
    public void setBatchEventCount(int batchEventCount) {
        PriderexStatController.getInstance(mContext).setBatchEventCount(batchEventCount);
        // The count is saved so initUploadPolicy can restore it; only values above zero are
        // restored.
        StringUtil.setParam(mContext, "batch_count", batchEventCount);
    }

    @Override
    public void textFilter(String textInfo, PriderexDidCallback callback) {
        PriderexStatController.getInstance(mContext).textFilter(textInfo, callback);
    }

    @Override
    public String getChannel(Context context) {
        return CommonUtil.getChannel(context);
    }

    private void initUploadPolicy(Context context) {
        // Defaults to 0 when nothing was saved; getEnumName may return null for that, and then the
        // policy is left alone.
        int policyNum = (Integer) StringUtil.getParam(context, "upload_policy", 0);
        EnumUploadPolicy policy = EnumUploadPolicy.getEnumName(policyNum);
        if (policy != null) {
            // Restoring goes through setUploadPolicy, which writes the same value back to
            // preferences.
            setUploadPolicy(policy);
        }
        // A missing or zero batch count leaves the statistics controller's own default in place.
        int batchCount = (Integer) StringUtil.getParam(context, "batch_count", 0);
        if (batchCount > 0) {
            setBatchEventCount(batchCount);
        }
    }

    private static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null when the activity service is missing, when the process list is unavailable,
        // or when no entry has the given pid.
        if (am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * 给指定的EditText设置触屏特征收集感应器
     *
     * @param et  指定的edittext
     * @param ctx Context
     */
    @Override
    public void registerEditText(EditText et, Context ctx) {
        // The Sensor singleton is built from the given context, not mContext, so this works before
        // init as well.
        Sensor.getInstance(ctx).registerEditText(et);
    }

    /**
     * 触屏行为开始收集
     *
     * @param ctx
     */
    @Override
    public void startCollection(Context ctx) {
        // Start and stop must be given contexts that reach the same Sensor instance for the
        // collected touches to be returned.
        Sensor.getInstance(ctx).startCollection();
    }

    /**
     * 触屏行为结束收集
     *
     * @param ctx
     */
    @Override
    public String stopCollection(Context ctx, String touchInfo, String modelName) {
        // Returns the Sensor's result for the touch info and model name unchanged.
        return Sensor.getInstance(ctx).stopCollection(ctx, touchInfo, modelName);
    }

    /**
     * 是否允许收集应用列表
     *
     * @param canCollect 是否允许
     */
    @Override
    public void canCollectAppList(boolean canCollect) {
        // Ignored before init has set mContext, so the choice must be made after init to be
        // stored.
        if (mContext != null) {
            StringUtil.setParam(mContext, "can_collect_app_list", canCollect);
        }

    }
}
