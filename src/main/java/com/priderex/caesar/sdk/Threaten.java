/*
 * A lazily created singleton connects the app to a monitor service and runs checks on the runtime
 * environment. monitorThreaten must run first: it obtains the service from PriderexDloadController
 * or by reflection, and setThreatenCallback and both hijack hooks do nothing while that service is
 * null. findStack and isDuo share the private "websession" preferences file. findStack matches the
 * current call stack against class-name fragments and writes the PRIDEREX_DUO and PRIDEREX_CHECK
 * flags there. isDuo treats a stored true PRIDEREX_DUO as a cached answer before running its own
 * path and class-loading checks.
 */
package com.priderex.caesar.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.service.JobManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Threaten {
    public static final String MONITORSERVICE_URL = "MONITOR_SERVICE_URL";
    private static Threaten instance;
    /**
     * Null until monitorThreaten obtains a service; each delegating method checks it before use.
     */
    private IPaegisMonitorService monitorService;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static Threaten getInstance() {
        if (instance == null) {

            synchronized (Threaten.class) {
                if (instance == null) {
                    instance = new Threaten();
                }
            }
        }
        return instance;
    }

    /**
     * A callback passed before monitorThreaten has set the service is dropped, not kept for later.
     */
    public void setThreatenCallback(MonitorCallback monitorCallback) {
        if (monitorService != null) {
            monitorService.setThreatenCallback(monitorCallback);
        }
    }

    public void monitorThreaten(Application application, String appId, String appKey, String url) {
        // Uses the service from the download controller first and falls back to reflection only
        // when that gives null.
        monitorService = PriderexDloadController.getInstance(application).getMonitorService();

        if (monitorService == null) {
            loadMonitorService();
        }

        // The need-monitor flags are set and the job scheduler started before init, and the URL is
        // saved under MONITOR_SERVICE_URL last; if both lookups fail, none of this runs and
        // nothing is saved.
        if (monitorService != null) {
            monitorService.setNeedMonitor(true);
            JobManager.getInstance().setNeedMonitor(true);
            JobManager.getInstance().startJobScheduler(application);
            monitorService.init(appId, appKey, url, application);
            setParam(application, MONITORSERVICE_URL, url);
        }

    }

    /**
     * Builds the service through its public no-argument constructor; any failure is printed and
     * leaves monitorService null.
     */
    private void loadMonitorService() {
        try {
            Class<?> monitorCls = Class.forName("com.priderex.caesar.sdk.monitor.MonitorService");
            Constructor<?> constructor = monitorCls.getConstructor();
            monitorService = (IPaegisMonitorService) constructor.newInstance();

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


    /**
     * Checks the current call stack against known class name fragments and
     * stores the results as PRIDEREX_DUO and PRIDEREX_CHECK.
     *
     * @param context
     */
    public void findStack(Context context) {

        try {
            // The exception is thrown only to capture the current call stack, which the catch
            // block then walks.
            throw new Exception("find stack");
        } catch (Exception e) {

            String str1 = "Y29tLm1vcmdvby5kcm9pZHBsdWdpbi5jb3JlLmc=";
            String str2 = "Y29tLmxiZXh0ZXJuLmhvb2suaGFuZGxlLlBsdWdpbkluc3RydW1lbnRhdGlvbg==";
            String str3 = "Y29tLmxvZHkudmlydHVhbC5jbGllbnQuaG9vay5kZWxlZ2F0ZS5JbnN0cnVtZW50YXRpb25EZWxlZ2F0ZQ==";

            String jstr1 = new String(Base64.decode(str1, Base64.DEFAULT));
            String jstr2 = new String(Base64.decode(str2, Base64.DEFAULT));
            String jstr3 = new String(Base64.decode(str3, Base64.DEFAULT));

            // dcsets holds the class-name fragments that set PRIDEREX_DUO, and check holds those
            // that set PRIDEREX_CHECK; both are sets, so a fragment given twice is kept once.
            Set<String> dcsets = new HashSet<String>();
            dcsets.add(jstr1);
            dcsets.add(jstr2);
            dcsets.add(jstr3);


            Set<String> check = new HashSet<String>();
            String str4 = "Y29tLmxvZHkudmlydHVhbC5jbGllbnQuaG9vay5kZWxlZ2F0ZS5JbnN0cnVtZW50YXRpb25EZWxlZ2F0ZQ==";
            String jstr4 = new String(Base64.decode(str4, Base64.DEFAULT));
            check.add(jstr4);

            // Optional JSON saved under new_info in the same preferences extends both sets; each
            // entry of its duo and check arrays is a Base64 string decoded the same way as the
            // built-in ones.
            String info = this.getParam(context, "new_info", "");
            if (!TextUtils.isEmpty(info)) {
                try {
                    JSONObject infoJson = new JSONObject(info);
                    if (infoJson != null) {
                        // getJSONArray throws when a key is absent, so a missing duo array also
                        // skips the check array; any parse or cast failure is printed and only the
                        // built-in fragments are used.
                        JSONArray duo = infoJson.getJSONArray("duo");
                        if (duo != null && duo.length() > 0) {
                            for (int i = 0; i < duo.length(); i++) {
                                dcsets.add(new String(Base64.decode((String) duo.get(i), Base64.DEFAULT)));
                            }
                        }

                        JSONArray check_json = infoJson.getJSONArray("check");
                        if (check_json != null && check_json.length() > 0) {
                            for (int i = 0; i < check_json.length(); i++) {
                                check.add(new String(Base64.decode((String) check_json.get(i), Base64.DEFAULT)));
                            }
                        }
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            String name = new String(Base64.decode(str1, Base64.DEFAULT));
            boolean isDuo = false;
            boolean isCheck = false;
            if (!TextUtils.isEmpty(name)) {

                // Each frame's class name is tested by substring, so a fragment matches anywhere
                // inside a longer name; a set is no longer searched once it has matched, and the
                // walk stops as soon as both have.
                for (StackTraceElement stackTrace : e.getStackTrace()) {

                    if (!isDuo) {
                        for (String string : dcsets) {
                            if (stackTrace.getClassName().contains(string)) {
                                isDuo = true;
                                break;
                            }
                        }

                    }
                    if (!isCheck) {
                        for (String string : check) {
                            if (stackTrace.getClassName().contains(string)) {
                                isCheck = true;
                                break;
                            }
                        }

                    }

                    if (isDuo && isCheck) {
                        break;
                    }
                }

                // Both flags are written on every run, so a run with no match turns an earlier
                // true back to false.
                this.setParam(context, "PRIDEREX_CHECK", isCheck);
                this.setParam(context, "PRIDEREX_DUO", isDuo);
            }


        }
    }

    /**
     * commit writes synchronously, so the value is stored before this returns.
     */
    private void setParam(Context ctx, String key, boolean value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("websession", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void setParam(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("websession", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Both getters read the same private websession file that the setters write.
     */
    private boolean getParam(Context ctx, String key, boolean defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences("websession", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    private String getParam(Context ctx, String key, String defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences("websession", Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    /**
     * Returns true on the first positive check and caches it under PRIDEREX_DUO. False is never
     * stored, so the checks rerun on every call.
     */
    public boolean isDuo(Context context) {

        // A stored true, written here or by findStack, ends the checks at once.
        boolean result = getParam(context, "PRIDEREX_DUO", false);

        if (result) {
            return true;
        }

        // Removes the package's files folder from the private files path and counts what is left:
        // "/data/user/0/<package>/files" becomes "/data/user/0", which splits into "", "data",
        // "user", "0", four parts, so it passes; one extra directory level gives five and sets the
        // flag.
        String filePath = context.getFilesDir().getAbsolutePath();
        String pgn = context.getPackageName();

        String tmpFilePath = filePath.replace("/" + pgn + "/files", "");
        String[] arrTmp = tmpFilePath.split("\\/");
        if (arrTmp != null && arrTmp.length > 4) {
            setParam(context, "PRIDEREX_DUO", true);
            return true;
        }

        // From API 23 on, a path outside /data/user/0 also counts as positive; on older versions
        // this test is skipped.
        if (!tmpFilePath.contains("/data/user/0") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setParam(context, "PRIDEREX_DUO", true);
            return true;
        }

        // Loads and instantiates a class named by a Base64 literal; getting an instance counts as
        // positive.
        try {
            String str3 = "ZGUucm9idi5hbmRyb2lkLnhwb3NlZC5YcG9zZWRIZWxwZXJz";
            String jstr3 = new String(Base64.decode(str3, Base64.DEFAULT));
            Class<?> clazz = Class.forName(jstr3);
            Object obj = clazz.newInstance();
            if (obj != null) {
                setParam(context, "PRIDEREX_DUO", true);
                return true;
            }

        } catch (Exception e) {
            // When the class is not found, the message of the exception it wraps is parsed for
            // loader paths; if getException returns null, the inner catch absorbs the failure and
            // the method ends with false.
            if (e instanceof ClassNotFoundException) {


                try {
                    String strException = ((ClassNotFoundException) e).getException().getMessage();
                    if (strException != null) {
                        // Keeps the text after nativeLibraryDirectories=, drops the brackets and
                        // cuts it before the package name; for example "/data/app/" splits into
                        // "", "data", "app", three parts, which is not above three, so the flag
                        // stays unset.
                        String tmp = strException.substring(strException.indexOf("nativeLibraryDirectories=") + "nativeLibraryDirectories=".length());
                        tmp = tmp.replaceAll("\\[", "");
                        tmp = tmp.replaceAll("\\]", "");
                        if (tmp.contains(pgn)) {
                            tmp = tmp.substring(0, tmp.indexOf("" + pgn));
                            int count = tmp.split("\\/").length;
                            if (count > 3) {
                                setParam(context, "PRIDEREX_DUO", true);
                                return true;
                            }

                        }

                        // Takes the text between "zip file" and the package's dex path; if either
                        // marker is missing, substring throws and the catch ends the checks with
                        // false, while more than four parts or no /data/user/0 sets the flag.
                        String tmpJar = strException.substring(strException.indexOf("zip file") + "zip file".length(), strException.indexOf("/" + pgn + "/files/priderex-did-dex-v"));
                        if (!TextUtils.isEmpty(tmpJar)) {
                            int count = tmpJar.split("\\/").length;
                            if (count > 4 || !tmpJar.contains("/data/user/0")) {
                                setParam(context, "PRIDEREX_DUO", true);
                                return true;
                            }
                        }


                    }

                } catch (Exception e1) {
                }

            }
        }


        return false;
    }

    /**
     * Both hijack hooks pass the lifecycle event on only after monitorThreaten has set the
     * service; otherwise they do nothing.
     */
    public void detectHijackOnPause(Context context) {
        if (null != monitorService) {
            monitorService.init_onPause(context);
        }
    }

    public void detectHijackOnResume(Context context) {
        if (null != monitorService) {
            monitorService.init_onResume(context);
        }
    }

}
