/*
 * Declares the SDK operations that callers use through an object PriderexDloadController builds
 * from a loaded dex or from the bundled implementation. These cover setup, device id generation,
 * data collection, text filtering and event tracking, and callers never reference the implementing
 * class directly.
 */
package com.priderex.caesar.sdk.dload;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;

import java.util.Map;

public interface PriderexSdkInter {
    /**
     * Both init overloads take the Application, the app credentials, a server URL and a type; the
     * second one adds a secretId.
     */
    void init(Application application, String appId, String appKey,  String didServerUrl, int type);
    void init(Application application, String appId, String appKey, String didServerUrl, int type, String secretId);
    /**
     * The device id result arrives on the callback rather than as a return value, and
     * isGetDeviceId is passed through to the implementation.
     */
    void generateDeviceId(PriderexBaseContext context, String sessionId, PriderexDidCallback callback, boolean isGetDeviceId);

    // 得到UA参数
    String getUaSuffix(PriderexBaseContext paegisSdkContext);

    void setAccount(String account, EnumAccount type);
    void setUploadPolicy(EnumUploadPolicy policy);
    void setDebugMode(boolean mode);
    void setBatchEventCount(int count);
    void setApplicationInterval(long interval);
    void setNeedDynamicData(boolean flag);
    void setNeedHotUpdate(boolean flag);
    void setBgTry(boolean flag);

    void onKillProcess();
    void destroy();

    /**
     * There are two ways to read the device id: this one reports through the callback, and the
     * next one returns a String directly.
     */
    void getDeviceId(PriderexBaseContext paegisSdkContext, PriderexDidCallback callback);
    String getDeviceId();
    String getVersion();
    String getScore();
    String getChannel(Context context);
    String stopCollection(Context context, String touchInfo, String modelName);


    void textFilter(String text, PriderexDidCallback callback);

    // 数据采集接口
    void setThreatenCallback(MonitorCallback listener);
    void startCollection(Context context);
    void registerEditText(EditText et, Context context);
    void setWebview(PriderexBaseContext paegisSdkContext, WebView webView);
    void canCollectAppList(boolean flag);

    // 自定义事件接口
    void trackApplicationBegin();

    void trackApplicationEnd();

    void trackPageViewBegin(String pageName);

    void trackPageViewEnd(String pageName);

    void trackCustomEvent(String eventName, Map<String, String> attrs);

    void trackCustomEventBegin(String eventName, Map<String, String> attrs);

    void trackCustomEventEnd(String eventName, Map<String, String> attrs);

    void trackCustomKeyValueEventDuration(long millis, String eventName, Map<String, String> attrs);

    /**
     * These page-view overloads take a Context instead of a page name.
     */
    void trackPageViewBegin(Context context);

    void trackPageViewEnd(Context context);

    // --- SDK枚举值 ---
    int ASYNCVERSION = 1;
    /**
     * Interface fields are implicitly public static final, so these are read as
     * PriderexSdkInter.ASYNCVERSION and PriderexSdkInter.SYNCVERSION.
     */
    int SYNCVERSION = 2;
}
