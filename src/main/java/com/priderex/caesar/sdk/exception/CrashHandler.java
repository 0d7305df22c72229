/*
 * Installs itself as the process-wide default uncaught-exception handler, and on a crash sends a
 * report before the crash goes on. The report is a JSON object holding package and build details,
 * the stack trace, any lines buffered by appendCrashLog, a timestamp and two device ids. It is
 * Base64-encoded and queued through Volley as a form POST to HOST_URL plus "/rest/errors/v2". The
 * crashing thread then sleeps three seconds and hands the crash to the earlier handler, or kills
 * the process if there was none. init must run first, because without a Context no report is
 * built.
 */
package com.priderex.caesar.sdk.exception;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.util.StringUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static String TAG = "Crash";

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    // CrashHandler实例
    private static CrashHandler instance;
    // 程序的Context对象
    private Context mContext;
    /**
     * Created by the first appendCrashLog and never cleared, so every line appended during the
     * process lifetime goes into the crash report.
     */
    private StringBuffer logsb;
    private String mAppId = null;
    /**
     * Sent to the server under the key sessionId and passed to the request as its second argument.
     * Null until init runs.
     */
    private String mAppKey = null;

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static synchronized CrashHandler getInstance() {
        // The method is synchronized, so concurrent first calls still produce a single instance.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     * @param appid
     * @param appkey
     */
    public void init(Context context, String appid, String appkey) {
        // uploadErrorInfo sends nothing while this is null, so crashes before init are not
        // reported.
        mContext = context;
        mAppId = appid;
        mAppKey = appkey;
        // The previous default is kept so uncaughtException can pass the crash on; a later init
        // keeps it.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Each entry is prefixed with epoch milliseconds and a colon and ends with a newline, so
     * appending "login" at time 1000 adds "1000:login\n".
     */
    public void appendCrashLog(String info) {
        if (logsb == null) {
            logsb = new StringBuffer();
        }
        logsb.append(System.currentTimeMillis() + ":" + info);
        logsb.append('\n');
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(TAG, "catch my uncaughtException");
        ex.printStackTrace();
        // 收集设备参数信息
        handleException(ex);
        // Passing the crash to the saved handler lets the platform's normal crash handling still
        // run. The equals check keeps this handler from calling itself.
        if (mDefaultHandler != null && !mDefaultHandler.equals(this)) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process ends here, so the thread never returns from the
            // crash.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Returns false only for a null throwable. uncaughtException ignores the result.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        try {
            // 发送日志到服务器
            uploadErrorInfo(ex);
            // requestQueue.add only enqueues the request, and Volley sends it on its own threads.
            // This pause gives the upload time to go out before the process is ended.
            SystemClock.sleep(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 上传错误日志
     *
     * @param ex
     */
    private void uploadErrorInfo(Throwable ex) {
        if (mContext != null) {
            RequestQueue requestQueue = HmMobileClientStub.getInstance(
                    mContext).getRequestQueue(mContext);
            Map<String, String> params = new HashMap<String, String>();
            params.put("appId", mAppId);
            // The app key is sent under the sessionId parameter.
            params.put("sessionId", mAppKey);

            // Stays empty if building or encoding the JSON throws, and "fp" is still sent.
            String fpencode = "";
            Map<String, String> infos = collectDeviceInfo(mContext);
            try {
                JSONObject json = new JSONObject();
                if (infos != null) {
                    Iterator<String> it = infos.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        json.put(key, infos.get(key));
                    }
                }
                json.put("app-type", "android");
                if (ex != null) {
                    String stackinfo = Log.getStackTraceString(ex);
                    json.put("error_crash", stackinfo);
                }
                if (logsb != null) {
                    json.put("error_log", logsb.toString());
                }
                // Milliseconds since the epoch at the moment the report is built, not the crash
                // log's entry times.
                json.put("ts", System.currentTimeMillis());
                //端设备id、统一id
                String did = StringUtil.getDeviceId(mContext, PriderexDidController.versionType);
                String uuid = StringUtil.getUuid(mContext, PriderexDidController.versionType);
                json.put("did", did);
                json.put("uuid", uuid);
                Log.e("priderexLog", "did:" + did + " ,uuid:" + uuid);

                try {
                    // NO_WRAP yields one line with no newlines, so it fits a form field. The
                    // Base64 output is ASCII, so decoding it as UTF-8 is lossless. getBytes uses
                    // the platform default charset.
                    fpencode = new String(Base64.encode(json.toString()
                            .getBytes(), Base64.NO_WRAP), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("fp", fpencode);

            Map<String, String> header = new HashMap<String, String>();
            // The header is read through StringUtil.getParam under "secret_id", with "" as the
            // default.
            header.put("secretId", (String) StringUtil.getParam(mContext,
                    "secret_id", ""));
            String url = PriderexDidController.HOST_URL + "/rest/errors/v2";
            // Both listeners are empty, so the server's reply and any network error are dropped
            // and nothing is retried.
            FormRequestWithJSONResult req = new FormRequestWithJSONResult(
                    mAppId, mAppKey, Request.Method.POST, url, params, header,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, true);
            req.setNeedAuth(true);
            requestQueue.add(req);
        }
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    private Map<String, String> collectDeviceInfo(Context ctx) {
        // Name and version are added only if the package lookup succeeds. The build, SDK and debug
        // entries are always added.
        Map<String, String> infos = new HashMap<String, String>();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                infos.put("app-name", pi.applicationInfo.loadLabel(pm)
                        .toString());
                // Joined as "versionName,versionCode", for example "1.2" and 12 give "1.2,12".
                infos.put("app_version", pi.versionName + ","
                        + pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }

        infos.put("chplatform", Build.MODEL);
        infos.put("os_version", Build.VERSION.RELEASE);
        infos.put("sdk-version", "8.0.6.1");
        // Reads mContext, which is the same object uploadErrorInfo passes in as ctx.
        infos.put("is-debug", String.valueOf(isApkDebugable(mContext)));

        return infos;
    }

    private boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // True when the application's FLAG_DEBUGGABLE bit is set. Any exception while reading
            // it falls through to false.
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 使用HttpURLConnection发送请求
     *
     * @param uStr
     * @throws Exception
     */
    private void sendHttpRequest(String appId, String sessionId, String uStr)
            throws Exception {
        // Posts a JSON body holding only appId and sessionId. It reads and logs the response only
        // when the status is 200, and any I/O or JSON error goes to the caller.
        URL url = new URL(uStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setReadTimeout(5000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
        JSONObject object = new JSONObject();
        object.put("appId", appId);
        object.put("sessionId", sessionId);
        out.write(object.toString());
        out.flush();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            // The 512 * 1024 = 524288-byte buffer is refilled on each read and copied into baos
            // until read returns -1.
            byte[] buffer = new byte[512 * 1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = -1;
            while ((len = is.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            // Decodes the body with the platform default charset.
            String msg = baos.toString();
            Log.i(TAG, msg);
        }
    }

}
