/*
 * Gathers device and runtime risk signals and posts them to a remote threat endpoint. startCheck
 * starts a worker thread that collects debugger, native hook, proxy, root, multi-open and
 * clock-speed results, plus checkRisk unless isStack already forces a positive. It may then show a
 * stored toast and sends a signed, encrypted form request through the shared Volley queue.
 * checkRisk parses an embedded rule set and probes installed packages, mapped files, loadable
 * classes and the call stack. Positive results of checkRisk and getAutoPkg are cached in static
 * flags, and isHook reuses the same probes to give an answer synchronously.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.priderex.caesar.sdk.Threaten;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.monitor.common.CurrentAppInfo;
import com.priderex.caesar.sdk.monitor.common.DeviceInfo;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.RootUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.util.process.AndroidAppProcess;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUtil {


    private static final String CHECKSTR1 = "eHBvc2VkLkRleHBvc2VkQnJpZGdl";
    private static final String CHECKSTR2 = "eHBvc2VkLlhwb3NlZEJyaWRnZQ==";

    private static String deCHECKSTR1 = null;
    private static String deCHECKSTR2 = null;

    /**
     * Caches only a positive checkRisk result, for the life of the process. Negative results are
     * not stored, so every later call reruns all the probes.
     */
    private static boolean isCheck = false;

    static {

        deCHECKSTR1 = new String(Base64.decode(CHECKSTR1, Base64.DEFAULT));
        deCHECKSTR2 = new String(Base64.decode(CHECKSTR2, Base64.DEFAULT));
    }

    /**
     * Set once an auto-clicker package has been seen. After that, getAutoPkg returns true without
     * rescanning and without rereading the stored setting.
     */
    public static boolean isAutoPkg = false;

    public static void checkStackement(final String clickStr) {
    }

    /**
     * Returns after an error log when both the device id and the uuid are empty. Otherwise all
     * probing runs off the caller's thread. Only the uuid goes into the report; the device id just
     * gates the start.
     */
    public static void startCheck(final Context mContext, final boolean isStack) {

        String did = StringUtil.getDeviceId(mContext, PriderexDidController.versionType);
        final String uuid = StringUtil.getUuid(mContext, PriderexDidController.versionType);
        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {


                    boolean isDebug = isDebug();
                    String soHook = soHook();
                    String dexHook = dexHook();
                    boolean check = false;
                    // Short-circuit evaluation means a true isStack skips checkRisk entirely.
                    if (isStack || checkRisk(mContext)) {
                        check = true;
                    }
                    if (check) {
                        try {
                            // A non-empty "isShow" value in the "websession" preferences is shown
                            // as a toast. It is posted to the main looper because a toast needs a
                            // thread with a looper, and this worker thread has none.
                            SharedPreferences sp = mContext.getSharedPreferences("websession", Context.MODE_PRIVATE);
                            final String isShow = sp.getString("isShow", "");
                            if (!TextUtils.isEmpty(isShow)) {
                                new Handler(mContext.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, isShow, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    boolean isProxy = proxy();
                    boolean isRoot = RootUtil.isRootSystem();
                    boolean isAccelerate = false;
                    boolean isDuo = Threaten.getInstance().isDuo(mContext);
                    // Only rooted devices run the clock test, which blocks this worker for about
                    // thirty seconds before the report goes out.
                    if (isRoot) {
                        isAccelerate = getAcceleration();
                    }
                    JSONObject attackMonitor = new JSONObject();
                    attackMonitor.put("isDebug", isDebug);
                    attackMonitor.put("soHook", soHook);
                    attackMonitor.put("dexHook", dexHook);
                    attackMonitor.put("isProxy", isProxy);
                    attackMonitor.put("check", check);
                    attackMonitor.put("multi_open", isDuo);
                    attackMonitor.put("isAccelerator",isAccelerate);

                    request(attackMonitor, mContext, uuid);
                } catch (JSONException e) {
                    // A JSONException while building the payload means no report is sent.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Wraps the payload together with current app info, a timestamp and an MD5 signature, then
     * encrypts the whole JSON into a single "data" form field. The host, app id, app key and
     * secret id come from stored params, which default to empty strings.
     */
    private static void request(JSONObject attackMonitor, Context mContext, String uuid) {
        try {
            CurrentAppInfo ai = new CurrentAppInfo();
            JSONObject currentAppInfo = ai.getCurrentAppInfo(mContext);

            long timestamp = System.currentTimeMillis();
            String appId = (String) StringUtil.getParam(mContext, "cdseq", "");
            String appKey = (String) StringUtil.getParam(mContext, "vrrr", "");

            JSONObject json = new JSONObject();
            // Fields are joined in a fixed order, e.g. "timestamp=123&userId=a&userKey=k". The
            // same timestamp value must be sent in the next field for the signature to line up.
            json.put("signature", MD5Util.GetMD5Code("timestamp=" + timestamp + "&userId=" + appId + "&userKey=" + appKey));
            json.put("timestamp", String.valueOf(timestamp));
            json.put("userId", appId);
            json.put("type", "Android");
            json.put("attackMonitor", attackMonitor);
            json.put("currentAppInfo", currentAppInfo);
            json.put("event_type", "attack");

            json.put("uuid", uuid);

            Map<String, String> param = new HashMap<String, String>();
            Map<String, String> headerParam = new HashMap<>();
            String data = StringUtil.encrypted(json.toString());
            param.put("data", data);
            headerParam.put("app-type", "android");
            headerParam.put("secretId", (String) StringUtil.getParam(mContext, "secret_id", ""));

            final String path = "/rest/device/threatPerception";

            String host = (String) StringUtil.getParam(mContext, "url", "");

            // With no stored host, the URL is just the path.
            String urlValue = host + path;

            FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST, urlValue, param, headerParam, new Response.Listener<JSONObject>() {
                @Override

                public void onResponse(JSONObject json) {
                    PriderexLogger.e(json.toString());

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PriderexLogger.e(error.getMessage());
                }
            }, true);
            req.setNeedAuth(true);
            // Responses and errors are only logged. Nothing is retried or passed back to
            // startCheck.
            HmMobileClientStub.getInstance(mContext).getRequestQueue(mContext).add(req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Returns true if any rule probe matches. The local isCheck shadows the static field, which
      * is why the field is qualified with CheckUtil. A JSONException, such as a missing array,
      * yields false for this call and leaves the cache untouched.
      */
     public static boolean checkRisk(Context context) {
        boolean isCheck = false;
        try {
            if (CheckUtil.isCheck) {
                isCheck = CheckUtil.isCheck;
            } else {

                JSONObject jsonObject = getJson();
                if (jsonObject != null) {
                    JSONObject obj = jsonObject.getJSONObject("data");
                    // All four probes run before their results are combined, even when an earlier
                    // probe has already matched.
                    boolean isCheckAppname = findCheckAppname(context, obj.getJSONArray("package"));
                    boolean isCheckAppfile = findCheckAppfiles(obj.getJSONArray("appfiles"));
                    boolean isCheckRef = findCheckObject(obj.getJSONArray("checkclzs"));
                    boolean isCheckStack = findCheckStack(obj.getJSONArray("calssandmethod"));
                    boolean isCheckAppRunning = false;
                    if (isCheckAppname || isCheckAppfile || isCheckRef || isCheckStack || isCheckAppRunning) {
                        isCheck = true;
                        CheckUtil.isCheck = isCheck;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isCheck;
    }

    /**
     * A name counts only if the system class loader can load it and create an instance through a
     * no-arg constructor. Any exception moves on to the next name.
     */
    private static boolean findCheckObject(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String clazStr = jsonArray.getString(i);
                Object instance = ClassLoader.getSystemClassLoader().loadClass(clazStr).newInstance();
                if (instance != null) {
                    return true;
                }
            } catch (Exception e) {
            }

        }
        return false;
    }

    /*
     * 解析/proc/pid/maps文件，查看相关appfiles库的信息
     */
    private static boolean findCheckAppfiles(JSONArray jsonArray) {

        // Reads the process's own memory map. Only lines ending in .so or .jar are compared
        // against the rules.
        String maps = "/proc/" + android.os.Process.myPid() + "/maps";

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(maps));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    // The path is the text after the last space, e.g. "... 1234
                    // /system/lib/libx.so" gives "/system/lib/libx.so". A rule matches when it is
                    // a substring of that path.
                    int n = line.lastIndexOf(" ");
                    String appFile = line.substring(n + 1);
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            if (appFile.contains(jsonArray.get(i).toString())) {
                                return true;
                            }
                        }
                    } catch (
                            JSONException e
                            ) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // If the maps file cannot be opened or read, the method returns false. The finally
            // block closes the reader on every exit, including the early return.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /*
     * 检查线程的stack信息
     */
    private static boolean findCheckStack(JSONArray jsonArray) {

        try {
            // 通过抛出异常的方式获取当前线程Stack信息
            throw new Exception("find Check");
        } catch (Exception e) {
            StackTraceElement[] elements = e.getStackTrace();

            int count = 0;
            for (StackTraceElement stackTraceElement : elements) {
                // 检查有几个ZygoteInit方法
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    count++;
                }
                // stactk 含有两个ZygoteInit方法
                if (count == 2) {
                    return true;
                }

                try {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Each rule is an object with a "clzname" and a "mename" array. A frame
                        // hits only when both its class name and its method name match exactly. A
                        // malformed rule skips the remaining rules for the current frame only.
                        if (stackTraceElement.getClassName().equals(jsonArray.getJSONObject(i).optString("clzname"))) {

                            JSONArray methodNames = jsonArray.getJSONObject(i).getJSONArray("mename");
                            for (int j = 0; j < methodNames.length(); j++) {

                                if (stackTraceElement.getMethodName().equals(methodNames.get(j).toString())) {
                                    return true;
                                }
                            }

                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            return false;
        }

    }

    /*
     * 检查安装包中是否有CheckPackage中的包名
     */
    private static boolean findCheckAppname(Context context, JSONArray jsonArray) {
        PackageManager pm = context.getPackageManager();
        // Unreadable rule entries are skipped. Installed packages are matched by exact name,
        // unlike the substring match in getAutoPkg.
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                packages.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : installedApps) {
            if (packages.contains(appInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rule set is Base64-encoded JSON. checkRisk reads its "data" object and, within it, the
     * arrays "package", "appfiles", "checkclzs" and "calssandmethod". A parse failure returns
     * null, which checkRisk treats as no risk.
     */
    private static JSONObject getJson() {
        String jsonStr = "eyJ2ZXJzaW9uIjoiMS4wIiwiZGF0YSI6eyJwYWNrYWdlIjpbImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuaW5zdGFsbGVyIiwiY29tLnNhdXJpay5zdWJzdHJhdGUiXSwiYXBwZmlsZXMiOlsiY29tLnNhdXJpay5zdWJzdHJhdGUiLCJYcG9zZWRCcmlkZ2UiLCAiZnJpZGEtYWdlbnQiXSwiY2hlY2tjbHpzIjpbImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuWHBvc2VkSGVscGVycyJdLCJjYWxzc2FuZG1ldGhvZCI6W3siY2x6bmFtZSI6ImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuWHBvc2VkQnJpZGdlIiwibWVuYW1lIjpbIm1haW4iLCJoYW5kbGVIb29rZWRNZXRob2QiLCJoYW5kbGVIb29rZWRBcnRNZXRob2QiXX0seyJjbHpuYW1lIjoiZGUucm9idi5hbmRyb2lkLnhwb3NlZC5EZXhwb3NlZEJyaWRnZSIsIm1lbmFtZSI6WyJtYWluIiwiaGFuZGxlSG9va2VkTWV0aG9kIiwiaGFuZGxlSG9va2VkQXJ0TWV0aG9kIl19XX19";
        byte[] json = Base64.decode(jsonStr, Base64.DEFAULT);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static boolean isDebug() {
        // Checks for a Java debugger first. The native check runs only when no debugger is
        // attached.
        boolean isDebug = Debug.isDebuggerConnected();
        if (!isDebug) {
            isDebug = NativeStoreStrategy.isDebugging();
        }
        return isDebug;
    }

    /**
     * Returns the empty string on unrooted devices, which every caller reads as no hooks. The
     * native lookup is tried only when root is detected; dexHook follows the same rule.
     */
    private static String soHook() {
        String soHook = "";
        boolean isRoot = DeviceInfo.isRootSystem();
        if (isRoot) {
            soHook = NativeStoreStrategy.getSoHooks();
        }
        return soHook;
    }

    private static String dexHook() {
        String dexHook = "";
        boolean isRoot = DeviceInfo.isRootSystem();
        if (isRoot) {
            dexHook = NativeStoreStrategy.getDexHooks();
        }
        return dexHook;
    }

    /**
     * Asks the default ProxySelector which proxies would serve a fixed HTTPS address. Any entry
     * that is not DIRECT, such as an HTTP or SOCKS proxy, marks the device as proxied.
     */
    private static boolean proxy() {
        boolean isProxy = false;
        String uri = "https://www.vendor.example/";
        try {
            List<Proxy> proxylist = ProxySelector.getDefault().select(new URI(uri));
            for (Proxy pro : proxylist) {
                Proxy.Type type = pro.type();
                if (type != Proxy.Type.DIRECT)
                    isProxy = true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return isProxy;
    }

    /**
     * Walks /proc, treating each numeric directory name as a pid. Returns true once an app
     * process's package name contains the decoded marker. Other files, non-numeric names and
     * non-app processes are skipped.
     */
    public static boolean getRunningForegroundApps() {
        File[] files = new File("/proc").listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            int pid;
            try {
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                Log.e("Q_M", "pid = " + pid);
                AndroidAppProcess process = new AndroidAppProcess(pid);
                Log.e("Q_M", "pid = " + new String(Base64.decode("WHBvc2VkU3RhcnR1cA==", Base64.DEFAULT)));
                if (process != null && process.getPackageName().contains(new String(Base64.decode("WHBvc2VkU3RhcnR1cA==", Base64.DEFAULT)))) {
                    return true;
                }
            } catch (AndroidAppProcess.NotAndroidAppProcessException e) {
                // System Process, silently ignored
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * A single run of the same clock test used by AcceleratorDetector. An interrupt ends the sleep
     * early; waking after 5 s gives a drift of 25 s, so the result is true.
     */
    private static boolean getAcceleration() {
        int timeL = 30 * 1000;
        String[] acceleratorTags = new String[]{"game", "hack", "hook",
                "time", "cheat", "modifier", "xposed"};
        long firstSysTime = System.currentTimeMillis();
        try {
            Thread.sleep(timeL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long secondSysTime = System.currentTimeMillis();
        long elapsedSeconds = (secondSysTime - firstSysTime) / 1000;
        return Math.abs(elapsedSeconds - (timeL / 1000)) > 10;
    }

    /**
     * Returns true when any installed package name contains one of the listed fragments. A stored
     * "can_collect_app_list" of false skips the scan and returns false. A hit is cached in
     * isAutoPkg, so later calls return true even if that setting changes.
     */
    public static boolean getAutoPkg(Context ctx) {
        boolean hasAutoPkg;
        if (isAutoPkg) {
            hasAutoPkg = true;
        } else {
            hasAutoPkg = (boolean) StringUtil.getParam(ctx, "can_collect_app_list", true);
            if (hasAutoPkg) {
                PackageManager pm = ctx.getPackageManager();
                List<PackageInfo> packageinfos = pm.getInstalledPackages(0);

                // Reset before scanning, because the stored setting only decides whether the scan
                // runs at all.
                hasAutoPkg = false;
                for (PackageInfo packageinfo : packageinfos) {
                    String packageName = packageinfo.packageName;
                    if (packageName.contains("com.zidongdianji") || packageName.contains("com.lmiot.autotool") ||
                            packageName.contains("simplehat.clicker") || packageName.contains("com.stickers.autoclicker")
                            || packageName.contains("com.zlfcapp.auto")
                            || packageName.contains("com.ksxkq.autoclick")
                            || packageName.contains("com.weimobi.ac")
                            || packageName.contains("com.beikenet.diandian")
                            || packageName.contains("com.bj.pmzddj") || packageName.contains("ac.click.ming") || packageName.contains("com.x2.clicker")
                            || packageName.contains("com.granules") || packageName.contains("com.prohero.macro")) {
                        isAutoPkg = true;
                        hasAutoPkg = true;
                        break;
                    }

                }
            }
        }
        return hasAutoPkg;
    }

    /**
     * A stored "PRIDEREX_CHECK" flag short-circuits every check. Otherwise the native hook lookups
     * and checkRisk all run before the result is combined.
     */
    public static boolean isHook(Context ctx) {
        boolean isCheck = (boolean) StringUtil.getParam(ctx, "PRIDEREX_CHECK", false);
        if (isCheck) {
            return true;
        } else {
            String soHook = soHook();
            String dexHook = dexHook();
            isCheck = checkRisk(ctx);
            // Any non-empty native hook listing counts. On unrooted devices both listings are
            // empty, so checkRisk alone decides.
            return !TextUtils.isEmpty(soHook) || !TextUtils.isEmpty(dexHook) || isCheck;
        }

    }
}
