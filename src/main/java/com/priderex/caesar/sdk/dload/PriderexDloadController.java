/*
 * Loads the SDK implementation at run time and hands it to callers through listener callbacks. A
 * singleton holds the app context, the files directory and the detected ABI. When no SDK instance
 * exists yet, each load request tries the version model saved under the latest key, then the one
 * under the stable key, then a first version shipped in assets. A saved model is loaded only after
 * its dex, and its native library if one is given, match their MD5 values. markVersion removes
 * saved models that turned out unusable, and static fields expose which version loaded and whether
 * its dynamic native library applies.
 */
package com.priderex.caesar.sdk.dload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.priderex.caesar.sdk.Threaten;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.impl.PriderexServiceInterImpl;
import com.priderex.caesar.sdk.monitor.AttackJob;
import com.priderex.caesar.sdk.monitor.MonitorService;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class PriderexDloadController {
    private static final String TAG = PriderexDloadController.class.getSimpleName();
    /**
     * Set once by getInstance. markVersion reads it and does nothing while it is still null.
     */
    public static PriderexDloadController instance;

    public static final String KEY_LATEST = "ver_latest";
    public static final String KEY_STABLE = "ver_stable";
    public static final String PRIDEREX_DLOAD_PREF = "priderex_dload";
    public static final String DEX_FILE_REGEX = "^payegis-did-dex-v{1}(\\d{1})\\.{1}(\\d*)\\.{1}(\\d*)\\.jar$";
    public static final String SO_NAME = "libegis_security.so";
    public static final String ABI_X32 = "x32";
    public static final String ABI_X64 = "x64";
    public static final String ABI_ARM32 = "arm32";
    public static final String ABI_ARM64 = "arm64";
    /// 首个独立可用的版本
    public static final String DEX_FIRST_VERSION = "8.0.6.1";
    /**
     * The app's files directory. Dex files, the optimized output and the native library all sit
     * directly under it, and per-ABI library copies sit in subfolders named by the ABI constants.
     */
    public static String mSdkFloder;
    private Context mContext;

    /**
     * Holds one of the four ABI constants, set by the constructor. It names the subfolder that
     * checkVersion searches for a versioned library.
     */
    public static String mCurrentAbi;
    private static String mCurrentVersion;
    /**
     * Static, so it reflects the most recent load by any path. It becomes true only after a saved
     * model with a qualifying so_version loads, and the default load resets it to false.
     */
    private static boolean loadDynamicSo = false;
    private SharedPreferences sharedPreferences;

    /**
     * These four fields are filled by loadDex or loadDexDefault and overwritten on every attempt.
     * After a failed attempt they may be null until a later step in the fallback chain sets them.
     */
    public PriderexSdkInter priderexSdkInterInstance;
    public PriderexServiceInter serviceInstance;
    private IPriderexJobService jobService;
    private IPaegisMonitorService monitorService;


    /**
     * Each request uses only the success callback that matches it, and every request reports
     * failure through onFail.
     */
    public interface SDKInitListener {
        void onLoadServiceSuccess(PriderexServiceInter serviceInter);

        void onLoadSdkSuccess(PriderexSdkInter sdkInter);

        void onFail(String s);

        void onLoadJobSuccess(IPriderexJobService jobService);
    }

    private PriderexDloadController(Context context) {
        mContext = context;
        sharedPreferences = context.getSharedPreferences(PRIDEREX_DLOAD_PREF, Context.MODE_PRIVATE);
        mSdkFloder = context.getFilesDir().getAbsolutePath();
        mCurrentAbi = getRunningAbi(context);
        Log.e("payegislog", "current abi is " + mCurrentAbi);
    }

    /**
     * Synchronized so that two threads cannot build two controllers. Only the first context is
     * kept; the context passed on later calls is ignored.
     */
    public static synchronized PriderexDloadController getInstance(Context context) {
        if (instance == null) {
            Threaten.getInstance().findStack(context);
            instance = new PriderexDloadController(context);
        }
        return instance;
    }

    /**
     * The cache test looks at priderexSdkInterInstance, not at serviceInstance. Once a load has
     * produced an SDK instance, later calls hand back the stored service without loading again. A
     * null listener makes the call do nothing.
     */
    public void loadServiceInstance(PriderexDloadController.SDKInitListener initListener) {
        if (initListener != null) {
            if (priderexSdkInterInstance == null) {
                boolean ret = loadInstanceCore(mContext);
                if (ret && serviceInstance != null) {
                    initListener.onLoadServiceSuccess(serviceInstance);
                } else {
                    initListener.onFail("SDK加载失败");
                }
            } else {
                initListener.onLoadServiceSuccess(serviceInstance);
            }
        }
    }

    /**
     * Follows the same flow as loadServiceInstance, but success here needs jobService, which
     * loadDex does not require for its own result. So a load can succeed and still report onFail
     * here when the dex has no job class.
     */
    public void loadAttackJobInstance(PriderexDloadController.SDKInitListener initListener) {
        if (initListener != null) {
            if (priderexSdkInterInstance == null) {
                boolean ret = loadInstanceCore(mContext);
                if (ret && jobService != null) {
                    initListener.onLoadJobSuccess(jobService);
                } else {
                    initListener.onFail("SDK加载失败");
                }
            } else {
                initListener.onLoadJobSuccess(jobService);
            }
        }
    }


    /**
     * Returns null until a load has run, and also when the loaded dex has no monitor class.
     */
    public IPaegisMonitorService getMonitorService() {
        return monitorService;
    }
    public void loadSdkInstanceD(PriderexDloadController.SDKInitListener initListener) {
        if (initListener != null) {
            if (priderexSdkInterInstance == null) {
                boolean ret = loadInstanceCore(mContext);
                if (ret && priderexSdkInterInstance != null) {
                    initListener.onLoadSdkSuccess(priderexSdkInterInstance);
                } else {
                    initListener.onFail("SDK加载失败");
                }
            } else {
                initListener.onLoadSdkSuccess(priderexSdkInterInstance);
            }
        }
    }

    public void loadSdkInstance(PriderexDloadController.SDKInitListener initListener) {
        if (initListener != null) {
            if (priderexSdkInterInstance == null) {
                boolean ret = loadInstanceCore(mContext);
                if (ret && priderexSdkInterInstance != null) {
                    initListener.onLoadSdkSuccess(priderexSdkInterInstance);
                } else {
                    initListener.onFail("SDK加载失败");
                }
            } else {
                initListener.onLoadSdkSuccess(priderexSdkInterInstance);
            }
        }
    }

    /**
     * The fallback order is the model under KEY_LATEST, then KEY_STABLE, then the asset copy of
     * DEX_FIRST_VERSION. A missing key yields an empty string, which dLoadTargetDex rejects at
     * once.
     */
    private boolean loadInstanceCore(Context context) {
        boolean ret = dLoadTargetDex(sharedPreferences.getString(KEY_LATEST, ""),
                mSdkFloder, mCurrentAbi);
        if (!ret) {
            ret = dLoadTargetDex(sharedPreferences.getString(KEY_STABLE, ""),
                    mSdkFloder, mCurrentAbi);
        }
        if (!ret) {
            ret = dLoadDefaultVersion(context, mSdkFloder);
        }
        return ret;
    }

    /**
     * The model is JSON such as
     * {"dynamic_version":"8.1.0","dex_version":"8.1.0","dex_md5":"…","so_version":"6.0.0","so_md5":"…"}.
     * From it, checkVersion hashes <floder>/priderex-did-dex-v8.1.0.jar, and loadDex then opens
     * that same jar. Missing keys read as empty strings, and malformed JSON is caught and gives
     * false.
     */
    private boolean dLoadTargetDex(String versionModel, String floder, String abi) {
        boolean ret = false;
        if (TextUtils.isEmpty(versionModel)) {
            return ret;
        }
        String dynamicVersion;
        String dexVersion;
        String dexMd5;
        String soVersion;
        String soMd5;
        try {
            JSONObject modelObj = new JSONObject(versionModel);
            dynamicVersion = modelObj.optString("dynamic_version");
            dexVersion = modelObj.optString("dex_version");
            dexMd5 = modelObj.optString("dex_md5");
            soVersion = modelObj.optString("so_version");
            soMd5 = modelObj.optString("so_md5");
            ret = DloadUtils.checkVersion(floder, abi,
                    dexVersion, dexMd5, soVersion, soMd5);
            if (ret) {
                ret = loadDex(floder, getDexFileName(dexVersion));
                if (ret) {
                    // Matches checkVersion: the native library counts as dynamic only when a
                    // so_version is given and it is not "5.5.8", the same value checkVersion
                    // skips.
                    if (!TextUtils.isEmpty(soVersion) && !"5.5.8".equals(soVersion)) {
                        setLoadDynamicSo(true);
                    }
                }
                setCurrentVersion(dynamicVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Used when no saved model loads. With DEX_FIRST_VERSION the file is
     * <floder>/priderex-did-dex-v8.0.6.1.jar. It is copied from assets only if absent, so an
     * existing file is reused without any hash check.
     */
    private boolean dLoadDefaultVersion(Context context, String floder) {
        boolean ret;
        String dexName = getDexFileName(DEX_FIRST_VERSION);
        String dexPath = floder + File.separator + dexName;
        File dexFile = new File(dexPath);
        if (!dexFile.exists()) {
            ret = DloadUtils.copyAssetsFile(context, dexName,
                    dexPath);
            if (!ret) {
                // 如果assets拷贝也失败了的话，再加载一次
                ret = loadDexDefault(floder, dexName);
            } else {
                // Android 14 refuses to load dynamic code from a writable file for apps that
                // target it, so the file is made read-only before DexClassLoader opens it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    dexFile.setReadOnly();
                }
                ret = loadDex(floder, dexName);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                dexFile.setReadOnly();
            }
            ret = loadDex(floder, dexName);
        }
        // Both values are set whether or not loading worked.
        setLoadDynamicSo(false);
        setCurrentVersion(DEX_FIRST_VERSION);
        return ret;
    }

    private void setLoadDynamicSo(boolean loadFlag) {
        loadDynamicSo = loadFlag;
    }

    public static boolean getLoadDynamicSo() {
        return loadDynamicSo;
    }

    private void setCurrentVersion(String version) {
        mCurrentVersion = version;
    }

    public static String getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * The dex's own folder also serves as the optimized-output directory, no native library path
     * is given, and the app's class loader is the parent. Success needs both the SDK object and
     * the service object; the monitor and job objects are optional and may stay null.
     */
    private boolean loadDex(String floder, String dexName) {
        DloadLogger.d("loadDex start");
        boolean ret = false;
        try {
            DexClassLoader dexClassLoader = new DexClassLoader(
                    floder + File.separator + dexName,
                    floder,
                    null,
                    mContext.getClassLoader());
            serviceInstance = (PriderexServiceInter) newInstance(dexClassLoader,
                    "com.priderex.caesar.sdk.impl.PriderexServiceInterImpl");
            priderexSdkInterInstance = (PriderexSdkInter) newInstance(dexClassLoader,
                    "com.priderex.caesar.sdk.impl.PriderexSdkInterImpl");
            DloadLogger.d("loadDex success:" + dexName);
            if (priderexSdkInterInstance != null && serviceInstance != null) {
                ret = true;
            }
            monitorService = (IPaegisMonitorService)newInstance(dexClassLoader,
                    "com.priderex.caesar.sdk.monitor.MonitorService");
            jobService = (IPriderexJobService) newInstance(dexClassLoader, "com.priderex.caesar.sdk.monitor.AttackJob");
            if(monitorService!=null){
                Log.d(TAG,"monitorService not null");
            }
            if(jobService!=null){
                Log.d(TAG,"jobService not null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reached only after the asset copy failed. On Android 14 and above it skips the file and uses
     * the implementations compiled into the app. Below that it still tries the jar path, which
     * yields null objects unless the file exists.
     */
    private boolean loadDexDefault(String floder, String dexName) {
        boolean ret = false;
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                priderexSdkInterInstance = new PriderexSdkInterImpl();
                serviceInstance = new PriderexServiceInterImpl();
                monitorService = new MonitorService();
                jobService = new AttackJob();
            }else{
                DexClassLoader dexClassLoader = new DexClassLoader(
                        floder + File.separator + dexName,
                        floder,
                        null,
                        mContext.getClassLoader());
                serviceInstance = (PriderexServiceInter) newInstance(dexClassLoader,
                        "com.priderex.caesar.sdk.impl.PriderexServiceInterImpl");
                priderexSdkInterInstance = (PriderexSdkInter) newInstance(dexClassLoader,
                        "com.priderex.caesar.sdk.impl.PriderexSdkInterImpl");
                monitorService = (IPaegisMonitorService) newInstance(dexClassLoader, "com.priderex.caesar.sdk.monitor.MonitorService");
                jobService = (IPriderexJobService) newInstance(dexClassLoader, "com.priderex.caesar.sdk.monitor.AttackJob");
            }
            if (priderexSdkInterInstance != null && serviceInstance != null) {
                ret = true;
            }
            if(monitorService!=null){
                Log.d(TAG,"monitorService not null");
            }
            if(jobService!=null){
                Log.d(TAG,"jobService not null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only an unusable version changes anything. Both saved keys are checked, and a key is removed
     * when its model equals versionModel or its text contains the currently loaded
     * dynamic_version. Example: with mCurrentVersion 8.1.0, a stored model containing
     * "dynamic_version":"8.1.0" is removed. The text match needs compact JSON with no space after
     * the colon.
     */
    public static void markVersion(String versionModel, boolean isUseable) {
        if (isUseable || instance == null) {
            return;
        }
        // A version that is not usable loses its saved model, so the next load does not try it.
        SharedPreferences.Editor editor = instance.sharedPreferences.edit();
        for (String key : new String[]{KEY_LATEST, KEY_STABLE}) {
            String model = instance.sharedPreferences.getString(key, "");
            if (model.equals(versionModel) || model.contains("\"dynamic_version\":\"" + mCurrentVersion + "\"")) {
                editor.remove(key);
            }
        }
        // commit writes to storage before returning.
        editor.commit();
    }

    public static String getDexFileName(String version) {
        return "priderex-did-dex-v" + version + ".jar";
    }

    /**
     * Example: 6.0.0 gives priderex-did-v6.0.0.so, which checkVersion looks for under the ABI
     * subfolder.
     */
    public static String getSoFileName(String version) {
        return "priderex-did-v" + version + ".so";
    }

    /**
     * Needs a class with an accessible no-argument constructor. A null loader, a missing class or
     * a failed construction returns null instead of throwing. If the class does not implement the
     * expected interface, the caller's cast throws, and the caller's catch handles it.
     */
    private Object newInstance(DexClassLoader dexClassLoader, String targetPath) {
        if (dexClassLoader != null) {
            try {
                Class targetClass = dexClassLoader.loadClass(targetPath);
                return targetClass.newInstance();
            } catch (ClassNotFoundException e) {
                DloadLogger.e("newInstance:" + e.getMessage());
            } catch (InstantiationException e) {
                DloadLogger.e("newInstance:" + e.getMessage());
            } catch (IllegalAccessException e) {
                DloadLogger.e("newInstance:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Only the first reported ABI is checked. Example: "x86_64" contains both "x86" and "x86_64",
     * giving x64. "arm64-v8a" is not x86, so the result then depends on whether the running
     * process itself is 64-bit.
     */
    private String getRunningAbi(Context context) {
        String abi;
        if (isX86CPU()) {
            if (isCPU("x86_64")) {
                abi = ABI_X64;
            } else {
                abi = ABI_X32;
            }
        } else if (isArm64(context)) {
            abi = ABI_ARM64;
        } else {
            abi = ABI_ARM32;
        }
        return abi;
    }

    /**
     * Measures the running process, not the chip, so a 32-bit app on a 64-bit device gets arm32.
     * Below 5.0 the result is always false.
     */
    private boolean isArm64(Context context) {
        boolean result = false;
        // 用于判断系统运行内核是32还是64
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {/* 5.0 以下统一都是32位部分机型 5.1也有64位*/
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {/*6.0+标准方法*/
                result = android.os.Process.is64Bit();
            } else {
                /*6.0一下机型判定系统运行内核*/
                result = isART64(context);
            }
        }
        return result;
    }


    /**
     * Calls the hidden ClassLoader.findLibrary through reflection. A returned path for the art
     * library that contains lib64 means a 64-bit runtime, and a null path gives false. Any
     * reflection failure falls back to checking the first ABI for arm64.
     */
    private boolean isART64(Context context) {
        boolean result = false;
        try {

            ClassLoader cl = context.getClassLoader();
            Class classLoaderClass = ClassLoader.class;
            Method findLibrary = classLoaderClass.getDeclaredMethod("findLibrary", String.class);
            findLibrary.setAccessible(true);

            //只有在系统的64位程序运行在64位内核则返回非null
            Object artLibraryPath = findLibrary.invoke(cl,"art");

            if (artLibraryPath != null) {
                result = ((String) artLibraryPath).contains("lib64");
            }
        } catch (Exception e) {
            result = is64bitCPU();
        }
        return result;
    }

    private boolean is64bitCPU() {
        return isCPU("arm64");
    }

    private boolean isX86CPU() {
        return isCPU("x86");
    }

    /**
     * 获取cpu架构
     *
     * @param str 需要匹配的字段
     * @return 是否是指定cpu的架构
     */
    private static boolean isCPU(String str) {
        boolean result = false;
        String cpu_abi = null;

        // From 5.0 on, only the first, preferred entry of SUPPORTED_ABIS is used. The match is a
        // substring test, so "x86" also matches "x86_64".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String[] SUPPORTED_ABIS = Build.SUPPORTED_ABIS;
            if (SUPPORTED_ABIS.length > 0) {
                cpu_abi = SUPPORTED_ABIS[0];
            }
        } else {
            @SuppressWarnings("deprecation")
            String CPU_ABI = Build.CPU_ABI;
            cpu_abi = CPU_ABI;
        }

        if (cpu_abi != null && cpu_abi.contains(str)) {
            result = true;
        }

        return result;
    }
}
