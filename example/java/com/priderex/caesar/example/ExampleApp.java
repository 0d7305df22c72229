package com.priderex.caesar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.priderex.caesar.sdk.MonitorMessage;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.service.AlarmReceiver;
import com.priderex.caesar.sdk.service.DynamicSdkService;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Runs the example app on Robolectric, which plays the Android device and system, against the
 * server stand-in on a free loopback port, and prints what the SDK gives back for each of its calls.
 * Started by `mvn -Pexample test`; it is not a test of anything.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApp {
    private static StandInServer server;

    /** The device's media store: the user has just taken a screenshot. */
    public static class Images extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED});
            cursor.addRow(new Object[]{"/storage/emulated/0/Pictures/Screenshots/Screenshot_1.png",
                    "Screenshot_1.png", System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
        server.addApp(ExampleApplication.APP_ID, ExampleApplication.APP_KEY);
        server.setThreatPerception(true);
        server.setBannedWords("free money");
        // A newer version of the SDK to update to: its dex, and its native library for this ABI.
        byte[] so = Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), "libegis_security.so"));
        Map<String, byte[]> soByAbi = new HashMap<String, byte[]>();
        for (String abi : new String[]{PriderexDloadController.ABI_ARM32, PriderexDloadController.ABI_ARM64,
                PriderexDloadController.ABI_X32, PriderexDloadController.ABI_X64}) {
            soByAbi.put(abi, so);
        }
        server.offerVersion("9.0.1", "9.0.1.0", "example dex 9.0.1.0".getBytes("UTF-8"), "6.0.1", soByAbi);
        ExampleApplication.serverUrl = server.url();
        // The system's own handler of a crashed app, which the SDK's crash handler hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("[system] the app's thread crashed: " + e));
        System.out.println("server stand-in at " + server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // The device's facts that Robolectric leaves out: the APK's path and the app's channel.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.sourceDir = app.getPackageCodePath();
        info.metaData = new Bundle();
        info.metaData.putString(CommonUtil.CHANNEL_META_DATA, "example-store");
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        PriderexSdkInter sdk = app.sdk();
        PriderexBaseContext didContext = app.didContext();

        print("load", "loaded SDK " + sdk.getVersion() + ", initialized against " + ExampleApplication.serverUrl);

        Answer sync = new Answer();
        sdk.getDeviceId(didContext, sync);
        await(sync::done);
        print("device id", "getDeviceId: " + sync + ", device id " + sdk.getDeviceId() + ", score " + sdk.getScore());

        Answer async = new Answer();
        Answer fast = new Answer();
        sdk.generateDeviceId(didContext, "example-session", async, true);
        sdk.generateDeviceId(didContext, "example-session", fast, true);
        await(() -> async.done() && fast.done());
        print("async device id", "generateDeviceId: " + async + "; while it ran (fast path): " + fast);
        Answer blank = new Answer();
        sdk.generateDeviceId(didContext, "", blank, true);
        print("async device id", "generateDeviceId with a blank session id: " + blank);

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = screen.get();
        print("webview", "WebView user agent: " + activity.web.getSettings().getUserAgentString());
        print("webview", "getUaSuffix: " + sdk.getUaSuffix(didContext));

        retryWhenTheNetworkIsBack(app, sdk, didContext);
        monitoring(app, sdk);
        systemSide(app);
        statistics(sdk, screen);
        textFilter(sdk);
        crash();
        behaviour(app, sdk, activity);
        update(app, didContext);

        sdk.canCollectAppList(true);
        print("small calls", "getVersion " + sdk.getVersion() + ", getChannel " + sdk.getChannel(app));
        sdk.destroy();
    }

    /** A request fails while the server is down; when the network is back it is tried again. */
    private void retryWhenTheNetworkIsBack(Context app, PriderexSdkInter sdk, PriderexBaseContext didContext) throws Exception {
        int port = server.port();
        server.stop();
        sdk.setBgTry(true);
        Answer down = new Answer();
        sdk.generateDeviceId(didContext, "example-retry", down, true);
        // Both halves of the request fail; then the SDK listens for the network.
        await(() -> down.done() && listensForTheNetwork(app));
        print("retry", "with the server down: " + down + "; the SDK now listens for the network");
        server = restart(port);
        int before = server.received(StandInServer.DEVICEID_ASYNC).size();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.received(StandInServer.DEVICEID_ASYNC).size() > before);
        JSONObject retried = server.received(StandInServer.DEVICEID_ASYNC).get(before);
        print("retry", "network back: the SDK retried session " + retried.getJSONObject("fields").getString("sessionId")
                + " and got device id " + retried.getJSONObject("answer").getString("outDeviceId"));
    }

    private static boolean listensForTheNetwork(Context app) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf((android.app.Application) app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private static StandInServer restart(int port) throws Exception {
        StandInServer again = new StandInServer(port);
        again.start();
        again.addApp(ExampleApplication.APP_ID, ExampleApplication.APP_KEY);
        again.setThreatPerception(true);
        again.setBannedWords("free money");
        return again;
    }

    /** The server asked for threat perception, so monitoring and the risk check run. */
    private void monitoring(Context app, PriderexSdkInter sdk) throws Exception {
        final List<MonitorMessage> messages = Collections.synchronizedList(new ArrayList<MonitorMessage>());
        com.priderex.caesar.sdk.MonitorCallback callback = messages::add;
        sdk.setThreatenCallback(callback);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        await(() -> !messages.isEmpty());
        print("monitor", "monitor callback after a screenshot: isScreenShot=" + messages.get(0).isScreenShot);

        PackageInfo overlay = new PackageInfo();
        overlay.packageName = "com.example.overlay";
        overlay.applicationInfo = new ApplicationInfo();
        overlay.applicationInfo.packageName = overlay.packageName;
        overlay.applicationInfo.sourceDir = "/data/app/com.example.overlay/base.apk";
        shadowOf(app.getPackageManager()).installPackage(overlay);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(overlay.packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Robolectric.buildActivity(Activity.class).setup().pause();
        await(() -> messages.size() > 1);
        print("monitor", "monitor callback after another app covered an activity: isHijacking=" + messages.get(1).isHijacking);

        for (JSONObject report : server.received(StandInServer.THREAT)) {
            print("risk report", "report at the server: " + report.getJSONObject("decoded").getJSONObject("data").getJSONObject("attackMonitor"));
        }
    }

    /** The system starts the service that init asked for, runs the job that monitoring scheduled, and delivers the alarm. */
    private void systemSide(Context app) throws Exception {
        int reports = server.received(StandInServer.THREAT).size();
        Intent asked = shadowOf((android.app.Application) app).getNextStartedService();
        Robolectric.buildService(DynamicSdkService.class, asked).create().startCommand(0, 1);
        await(() -> server.received(StandInServer.DYNAMIC_DATA).size() > 0 && server.received(StandInServer.THREAT).size() > reports);
        print("system", "init asked the system for " + asked.getComponent().getShortClassName() + "; started, it sent the dynamic data "
                + server.received(StandInServer.DYNAMIC_DATA).get(0).getJSONObject("decoded").getJSONObject("data"));
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        print("system", "monitoring scheduled " + scheduler.getPendingJob(1).getService().getShortClassName());
        // The job reports only what fires: a proxy set on this device.
        System.setProperty("https.proxyHost", "proxy.example");
        System.setProperty("https.proxyPort", "8080");
        com.priderex.caesar.sdk.service.AttackJobService job = Robolectric.buildService(com.priderex.caesar.sdk.service.AttackJobService.class).create().get();
        int before = server.received(StandInServer.THREAT).size();
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        JSONObject report = server.received(StandInServer.THREAT).get(before);
        print("system", "AttackJobService ran AttackJob: " + report.getJSONObject("decoded").getJSONObject("data").getJSONObject("attackMonitor"));
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        await(() -> scheduler.getPendingJob(1) != null);
        print("system", "AlarmReceiver scheduled " + scheduler.getPendingJob(1).getService().getShortClassName());
    }

    /** Events go to the server as they happen (realtime policy), then in batches. */
    private void statistics(PriderexSdkInter sdk, ActivityController<ExampleActivity> screen) throws Exception {
        sdk.setAccount("alice", com.priderex.caesar.sdk.EnumAccount.OWN_ACC);
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("item", "book");
        sdk.trackCustomEvent("add_to_cart", attrs);
        sdk.trackCustomEventBegin("checkout", attrs);
        Thread.sleep(200);
        sdk.trackCustomEventEnd("checkout", attrs);
        sdk.trackCustomKeyValueEventDuration(1500, "video", null);
        screen.pause();
        await(() -> names().contains("video") && names().contains("checkout") && names().contains(ExampleActivity.class.getName()));
        // The app's session, which trackApplicationEnd closes and the next trackApplicationBegin
        // records; with the batch policy the next event sends every stored record.
        sdk.trackApplicationEnd();
        sdk.trackApplicationBegin();
        Thread.sleep(500);
        sdk.setBatchEventCount(1);
        sdk.setUploadPolicy(com.priderex.caesar.sdk.EnumUploadPolicy.STAT_POLICY_BATCH);
        sdk.trackCustomEvent("logout", null);
        await(() -> names().contains("APP生命周期") && names().contains("logout"));
        for (JSONObject upload : server.received(StandInServer.STAT_UPLOAD)) {
            JSONArray events = upload.getJSONObject("decoded").getJSONArray("stat");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                print("statistics", "event at the server: " + e.getString("stat_name") + " (type " + e.getInt("stat_type")
                        + ", " + e.getLong("stat_time_cost") + " ms, account " + e.getString("stat_account") + ")");
            }
        }
    }

    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject upload : server.received(StandInServer.STAT_UPLOAD)) {
            JSONArray events = upload.getJSONObject("decoded").getJSONArray("stat");
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("stat_name"));
            }
        }
        return names;
    }

    private void textFilter(PriderexSdkInter sdk) throws Exception {
        for (String text : new String[]{"hello, is this seat taken?", "Get FREE money now"}) {
            Answer verdict = new Answer();
            sdk.textFilter(text, verdict);
            await(verdict::done);
            print("text filter", "\"" + text + "\": " + verdict);
        }
    }

    /** A thread crashes; the SDK's handler reports it and hands it on. */
    private void crash() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        thread.start();
        thread.join();
        await(() -> server.received(StandInServer.CRASH).size() > 0);
        String trace = server.received(StandInServer.CRASH).get(0).getJSONObject("decoded").getJSONObject("fp").getString("error_crash");
        print("crash", "crash report at the server: " + trace.substring(0, trace.indexOf('\n')));
    }

    /** Typing, sensor readings and touches, scored by the model. */
    private void behaviour(Context app, PriderexSdkInter sdk, ExampleActivity activity) throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        android.hardware.Sensor accele = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accele);
        sdk.startCollection(app);
        activity.input.requestFocus();
        for (String part : new String[]{"al", "ice", "@mail"}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accele)
                    .setValues(new float[]{0.1f * part.length(), 9.8f, 0.3f}).build());
            activity.input.append(part);
            Thread.sleep(60);
        }
        String touches = "[{\"x\":120,\"y\":300,\"nt\":1000,\"act\":0},{\"x\":128,\"y\":310,\"nt\":1090,\"act\":2},"
                + "{\"x\":131,\"y\":318,\"nt\":1160,\"act\":1}]";
        JSONObject result = new JSONObject(sdk.stopCollection(app, touches, "mob_behavior.pmml.ser"));
        await(() -> server.received(StandInServer.BIOPROBE).size() > 0);
        print("behaviour", "behaviour score " + result.getString("res") + " for input " + result.getString("inputInfo")
                + "; uploaded: " + server.received(StandInServer.BIOPROBE).get(0).getJSONObject("fields").getString("man_machine"));
    }

    /** Init asked for the version check; the new version was downloaded and is tried on the next load. */
    private void update(Context app, PriderexBaseContext didContext) throws Exception {
        android.content.SharedPreferences dload = app.getSharedPreferences(PriderexDloadController.PRIDEREX_DLOAD_PREF, Context.MODE_PRIVATE);
        await(() -> !dload.getString(PriderexDloadController.KEY_LATEST, "").isEmpty());
        print("update", "ver_latest " + dload.getString(PriderexDloadController.KEY_LATEST, ""));
        print("update", "in the SDK folder: " + new File(PriderexDloadController.getDexFileName("9.0.1.0")).getName() + " "
                + new File(app.getFilesDir(), PriderexDloadController.getDexFileName("9.0.1.0")).exists());
        PriderexDloadController.instance = null;
        List<PriderexSdkInter> next = new ArrayList<PriderexSdkInter>();
        PriderexDloadController.getInstance(app).loadSdkInstanceD(new PriderexDloadController.SDKInitListener() {
            @Override public void onLoadServiceSuccess(com.priderex.caesar.sdk.dload.PriderexServiceInter s) { }
            @Override public void onLoadJobSuccess(com.priderex.caesar.sdk.dload.IPriderexJobService j) { }
            @Override public void onFail(String s) { print("update", "next load failed: " + s); }
            @Override public void onLoadSdkSuccess(PriderexSdkInter s) {
                print("update", "next load: version " + PriderexDloadController.getCurrentVersion());
                next.add(s);
            }
        });
        // A device id with the new version shows it works: it is kept as the stable version.
        Answer id = new Answer();
        next.get(0).generateDeviceId(didContext, "example-update", id, true);
        await(id::done);
        print("update", "generateDeviceId with it: " + id + "; ver_stable " + dload.getString(PriderexDloadController.KEY_STABLE, ""));
    }

    private static void print(String topic, String line) {
        System.out.println("[" + topic + "] " + line);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** An app's PriderexDidCallback that keeps what it was told. */
    static class Answer implements PriderexDidCallback {
        private volatile PriderexDidMessage message;
        private volatile boolean ok;

        @Override
        public void actionSucceed(PriderexDidMessage m) {
            ok = true;
            message = m;
        }

        @Override
        public void actionFailed(PriderexDidMessage m) {
            message = m;
        }

        boolean done() {
            return message != null;
        }

        @Override
        public String toString() {
            return (ok ? "succeeded" : "failed") + " (status " + message.getStatus() + ", message "
                    + message.getMessage() + (message.getData() == null ? "" : ", data " + message.getData()) + ")";
        }
    }
}
