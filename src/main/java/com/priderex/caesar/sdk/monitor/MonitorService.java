/*
 * Wires up the monitoring parts for the host application and starts the one-time checks. init
 * builds the shared MonitorContext, may replace URL, sets up the screenshot check and registers
 * lifecycle callbacks so that each paused activity triggers a hijack check. onCreate watches the
 * app's shared_prefs directory and reads monitorContext, so init is expected to run first.
 * onStartCommand runs startMonitor only after setNeedMonitor(true) and only in the main process.
 */
package com.priderex.caesar.sdk.monitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.monitor.monitor.AttackMonitor;
import com.priderex.caesar.sdk.monitor.monitor.FileWatcher;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.monitor.monitor.MonitorHandler;
import com.priderex.caesar.sdk.monitor.monitor.ScreenshotMonitor;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class MonitorService implements IPaegisMonitorService {

    private static final String TAG = MonitorService.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private AttackMonitor attackMonitor;
    /**
     * False by default, so onStartCommand starts nothing until setNeedMonitor(true) is called.
     */
    private boolean isNeedMonitor;
    private MonitorContext monitorContext;
    private WeakReference<MonitorCallback> weakReference;
    /**
     * Stays true until the startup checks have run once; after that startMonitor does nothing.
     */
    private boolean init_flag = true;
    /**
     * Accumulated retry delay for startMonitor while no uuid is available.
     */
    private long delayTime = 0;
    private String observerTag;
    public static final String PRIDEREX_CLOUD="https://cloud-did.vendor.example/did";
    /**
     * Mutable at runtime. It starts equal to PRIDEREX_CLOUD and is replaced only by a URL that
     * passes checkUrl().
     */
    public static String URL="https://cloud-did.vendor.example/did";
    public static final String THREAT_PERCEPTION = "/rest/device/threatPerception";


    @Override
    public void init(String appId, String appKey, String url, Application application) {
        // Built from the application context, not an activity, and shared by every AttackMonitor
        // made here.
        this.monitorContext = new MonitorContext(appId,appKey,application.getApplicationContext());
        //添加URL检查
        checkUrl(url);
        this.attackMonitor = new AttackMonitor(this.monitorContext);
        this.attackMonitor.screenshot(null);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Each pause builds a new AttackMonitor through initHijack after copying in the
                // latest callback.
                initHijack();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void setNeedMonitor(boolean isok) {
        this.isNeedMonitor = isok;

    }

    @Override
    public void onCreate(Context context) {
        this.mContext = context;
        this.mHandler = new Handler();
        // The path is the fixed /data/data prefix plus the package name.
        String path = "/data/data/" + context.getPackageName() + "/shared_prefs";
        Handler handler=new MonitorHandler(this.monitorContext,Constants.TYPE_SHAREDPREFS,null).getHandler();
        // The returned tag is stored; changes in the directory are handled by a MonitorHandler of
        // type TYPE_SHAREDPREFS.
        observerTag=FileWatcher.getInstance().createFileObserver(path,this.monitorContext,handler);
    }

    @Override
    public void onStartCommand() {
        if(this.isNeedMonitor && isMainProcess(this.mContext)){
            startMonitor();
        }
    }

    @Override
    public void onDestroy() {

    }


    /**
     * Retries are posted on the Handler made in onCreate, so onCreate must run first. Delays grow
     * 1000, 2000, 3000, 4000, 5000 ms; the sixth attempt makes delayTime 6000 > 5000 and no retry
     * is posted. init_flag then stays true, so a later onStartCommand still checks the uuid once
     * but posts no further retries.
     */
    private synchronized void startMonitor() {
        if (this.init_flag) {
            String uuid = HmMobileClientStub.getInstance(this.mContext).getUuid(this.mContext,PriderexDidController.versionType);
            if (TextUtils.isEmpty(uuid)) {
                // retry with growing delay until a uuid is available
                this.delayTime += 1000;
                if(this.delayTime<=5000){
                    this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMonitor();
                        }
                    }, this.delayTime);
                }
            }else {
                Log.d(TAG, "start monitor");
                this.attackMonitor.isRepackage(null);
                this.attackMonitor.isDebug_Hook(null);
                this.attackMonitor.acceleratorDetect(null);
                this.attackMonitor.proxyDetect(null);
                ScreenshotMonitor.getInstance().registerObserver();
                // Cleared only after all checks are started, so later calls skip the whole block.
                this.init_flag = false;
            }
        }
    }


    private void checkUrl(String url){
        // An empty or non-matching URL leaves the previous value in place.
        if(!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()){
            URL= url;
        }
    }

    private boolean isMainProcess(Context mContext) {
        try {
            String mainProcessName = mContext.getPackageName();
            String currentProcessName = getProcessName(mContext);
            // An unknown process name and any exception both count as the main process, so
            // monitoring leans toward running.
            if (currentProcessName != null && currentProcessName.equals(mainProcessName)) {
                return true;
            } else if (currentProcessName == null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Scans the running processes for this pid and returns the first entry with a non-empty name;
     * a null list or no match gives null.
     */
    private String getProcessName(Context mContext) {
        String processName = null;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return processName;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        android.app.ActivityManager.RunningAppProcessInfo info = null;
        while (iterator.hasNext()) {
            info = iterator.next();
            if (info.pid == android.os.Process.myPid()) {
                if (!TextUtils.isEmpty(info.processName)) {
                    processName = info.processName;
                    break;
                }
            }
        }
        return processName;
    }

    private void initHijack(){
        // If the callback has been collected, monitorContext keeps whatever callback it already held.
        if (this.weakReference != null && this.weakReference.get() != null){
            this.monitorContext.callback = this.weakReference.get();
        }
        AttackMonitor attackMonitor = new AttackMonitor(this.monitorContext);
        attackMonitor.isHijacking();
    }

    @Override
    public void init_onPause(Context mContext) {
        // Paired with init_onResume: the screenshot observer is dropped on pause and registered
        // again on resume.
        ScreenshotMonitor.getInstance().unRegisterObserver();
    }

    @Override
    public void init_onResume(Context mContext) {
        ScreenshotMonitor.getInstance().registerObserver();
    }


    @Override
    public void setThreatenCallback(MonitorCallback callback) {
        // Held weakly; the callback reaches monitorContext only at the next activity pause,
        // through initHijack.
        this.weakReference = new WeakReference<MonitorCallback>(callback);
    }

}
