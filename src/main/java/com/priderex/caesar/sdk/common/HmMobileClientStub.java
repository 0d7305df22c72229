package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.monitor.monitor.HostsCheatDetector;
import com.priderex.caesar.sdk.monitor.monitor.LocationCheatDetector;
import com.priderex.caesar.sdk.receiver.BatteryInfoModel;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.RootUtil;
import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HmMobileClientStub implements Constants {
    public static final String customBundlekey = "responseStr";

    public static boolean isRunning = false;
    public static int runCount = 0;

    private static HmMobileClientStub self;
    private Context content;
    private TelephonyManager telephoneMgr;
    private LocationManager locationMgr;
    private WindowManager windowMgr;
    private ConnectivityManager connectMgr;
    private String key_app_type;
    private String uuid;
    private String channelId;
    private RequestQueue mRequestQueue;
    private Map<String, String> infoMap;
    private WifiManager wifiManager;

    private HmMobileClientStub(Context context) {
        content = context;

        if (telephoneMgr == null) {
            try {
                telephoneMgr = (TelephonyManager) context.getSystemService("phone");
            } catch (SecurityException e) {
            }
        }

        if (windowMgr == null) {
            try {
                windowMgr = (WindowManager) context.getSystemService("window");
            } catch (SecurityException e) {
            }
        }

        if (locationMgr == null) {
            try {
                locationMgr = (LocationManager) context.getSystemService("location");
            } catch (SecurityException e) {
            }
        }

        if (wifiManager == null) {
            try {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            } catch (SecurityException e) {

            }
        }

        if (connectMgr == null) {
            try {
                connectMgr = (ConnectivityManager) context.getSystemService("connectivity");
            } catch (SecurityException e) {
            }
        }
    }

    public static synchronized HmMobileClientStub getInstance(Context context) {
        if (self == null) {
            self = new HmMobileClientStub(context);
        }

        return self;
    }

    public Map<String, String> generateRequestParamsQuickly(Map<String, String> inforMap, Map<String, String> requestParams, String appKey) {
        CrashHandler.getInstance().appendCrashLog("sdk generateRequestParamsQuickly start");
        Map<String, String> allParams = new HashMap(requestParams);

        try {
            JSONObject json = new JSONObject();

            if (inforMap != null) {
                Iterator keyIterator = inforMap.keySet().iterator();

                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    json.put(key, inforMap.get(key));
                }
            }
            PriderexLogger.e("rsa", "quickly fp start rsa encode :" + json.toString());
            String fpencode = "";
            try {
                byte[] encrypted =     StringUtil.xorEncrypt(json.toString().getBytes(), appKey.getBytes());
                fpencode = new String(android.util.Base64.encode(encrypted, android.util.Base64.DEFAULT));
                PriderexLogger.e("rsa", "quickly fp rsa encode finished :" + fpencode);
            } catch (Exception e) {
            }
            allParams.put("fp", fpencode);

        } catch (JSONException e) {

        }

        CrashHandler.getInstance().appendCrashLog("sdk generateRequestParamsQuickly end");
        return allParams;
    }

    public Map<String, String> getInfoMapQuickly() {

        CrashHandler.getInstance().appendCrashLog("sdk getInfoMapQuickly start");

        Map<String, String> params = new HashMap();

        params.put("sdk_version", "8.0.6.1");
        params.put("dynamic_version", "8.0.6.1");
        params.put("so_version", NativeStoreStrategy.getSecuritySoVersion());
        params.put("app_name", this.getAppName());
        params.put("app_package_name", this.getAppPackageName());
        params.put("app_version", this.getAppVersionName());
        params.put("uuid", this.getUuid(content, 1));
        params.put("app_type", "android");
        params.put("all", "0");
        params.put("sdk_synchro_mode", "0");//同步模式

        CrashHandler.getInstance().appendCrashLog("sdk getInfoMapQuickly end");
        return params;
    }

    @SuppressLint("NewApi")
    public Map<String, String> getInfoMap(int type) {

        CrashHandler.getInstance().appendCrashLog("sdk getInfoMap start");

        Map<String, String> params = getInfoMapLocal();
        params.put("sdk_synchro_mode", type == 1 ? "0" : "1");//同步模式
        params.put("all", "1");
        params.put("sdk_version", "8.0.6.1");
        params.put("dynamic_version", "8.0.6.1");
        params.put("so_version", NativeStoreStrategy.getSecuritySoVersion());
        params.put("app_name", this.getAppName());
        params.put("app_package_name", this.getAppPackageName());
        params.put("app_version", this.getAppVersionName());
        params.put("app_type", "android");
        if (Build.BRAND.toUpperCase().equals("HUAWEI") && isHarmonyOS()) {
            params.put("os_name", "Harmony");
        } else {
            params.put("os_name", "android");
        }
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("source_name", CommonUtil.getChannel(content));
        params.put("cpu", Build.CPU_ABI);
        params.put("kernel_qemu", DeviceUtil.getProp(content, "ro.kernel.qemu"));
        params.put("cpu_count", "" + DeviceUtil.getCPUNumCores());
        params.put("disk_space", "" + DeviceUtil.getTotalInternalMemorySize());
        params.put("cpu_frequency", DeviceUtil.getCurCpuFreq());
        params.put("cpu_name", DeviceUtil.getCpuName());
        params.put("total_memory", DeviceUtil.getTotalMemory());
        params.put("free_disk_space", "" + DeviceUtil.getAvailableInternalMemorySize());
        if (DeviceUtil.externalMemoryAvailable()) {
            params.put("free_extspace", "" + DeviceUtil.getAvailableExternalMemorySize());
            params.put("extspace", "" + DeviceUtil.getTotalExternalMemorySize());
        }
        params.put("system_uptime", "" + DeviceUtil.getSystemUptime());
        params.put("is_root", RootUtil.isRootSystem() ? "1" : "0");

        params.put("platform", Build.MODEL);
        params.put("fingerprint", Build.FINGERPRINT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            params.put("hardware", Build.HARDWARE);
        }

        params.put("manufacturer", Build.MANUFACTURER);
        params.put("brand", Build.BRAND);
        params.put("board", Build.BOARD);
        params.put("bootloader", Build.BOOTLOADER);
        params.put("device", Build.DEVICE);
        params.put("display", Build.DISPLAY);
        params.put("host_name", Build.HOST);
        params.put("changelist_label", Build.ID);
        params.put("product", Build.PRODUCT);
        params.put("radio", Build.getRadioVersion());
        params.put("raditagso", Build.TAGS);
        params.put("user", Build.USER);
        params.put("version_codename", Build.VERSION.CODENAME);

        DeviceUtil.getLocalIpAddress(params);
        params.put("type", "MOBILE");//网络类型
        Date dt = new Date();
        TimeZone tz = TimeZone.getDefault();
        long offset = tz.getOffset(dt.getTime());//本地日历时间与 UTC（GMT）之间的差，单位是毫秒
        params.put("time_zone", offset % (60 * 60 * 1000) == 0 ? "" + offset / (60 * 60 * 1000) : "" + offset / (60 * 60 * 1000.0));
        params.put("local_time", (new StringBuilder().append(dt.getTime()).append("")).toString());//本地毫秒数

        String uuid = getUuid(content, type);
        if (!TextUtils.isEmpty(uuid)) {
            params.put("uuid", getUuid(content, type));
        }
        //运营商相关
        getTelephoneInfo(params);
        //WIFI相关
        getWifiInfo(params);
        // blue tooth info
        getBluetoothAddress(params);
        //手机屏幕分辨率
        getScreenInfo(params);
        //网络类型
        if (this.connectMgr != null) {
            params.put("network_type", this.getNetState(this.connectMgr));
        }
        //设备语言
        Locale locale = content.getResources().getConfiguration().locale;
        if (locale != null && locale.getLanguage() != null) {
            params.put("language", locale.getLanguage());
        }
        //sensor 信息
        String obtainSensor = obtainSensor();
        if (!TextUtils.isEmpty(obtainSensor)) {
            params.put("sensor", obtainSensor);
        }
        String proxyHost = getProxy();
        params.put("is_proxy", isWifiProxy(content) ? "1" : "0"); // 是否开启代理

        if (TextUtils.isEmpty(proxyHost)) {
            proxyHost = "N/A";
        }
        params.put("proxy_ip", proxyHost); // 获取代理IP
        params.put("is_vpn", isVpn() ? "1" : "0");

        params.put("is_debug", isApkDebugable(content) ? "1" : "0");

        // 模拟器
        boolean isEmulator = EmulatorUtil.isEmulator(content);
        if (!isEmulator) {
            if (Build.MODEL.toLowerCase().equals("mumu")) {
                isEmulator = true;
            }
            if (!isEmulator && params.get("wifi_ssid") != null && params.get("wifi_ssid").toLowerCase().equals("bluestacks")) {
                isEmulator = true;
            }
        }
        params.put("is_emulator", String.valueOf(isEmulator));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            params.put("camera_count", "" + numberOfCameras);//摄像头个数
        }
        params.put("android_serialno", getSerialNumber());//序列号
        params.put("android_id", getAndroidId(this.content));//androidId
        params.put("baseband", DeviceUtil.getProp(this.content, "gsm.version.baseband"));//

        // 获取电池电量信息
        BatteryInfoModel model = PriderexDidController.getInstance().getBatteryInfoModel();
        if (null != model) {
            params.put("battery_level", model.getLevel());
            PriderexLogger.e("KEY_BATTERY_LEVEL : KEY_BATTERY_SCALE", model.getLevel()+" | "+model.getScale());
        }
        // 位置模拟
        LocationCheatDetector locationSpoofDetector = new LocationCheatDetector(this.content);
        boolean isLocationCheat = locationSpoofDetector.isLocationCheat();
        //host文件
        HostsCheatDetector hostsCheatDetector = new HostsCheatDetector(this.content);
        boolean isHostCheat = hostsCheatDetector.isHostsCheat();

        //gps 开关状态
        params.put("gps_status", isGpsOPen(this.content) ? "1" : "0");

        params.put("host_cheat", String.valueOf(isHostCheat));
        params.put("location_cheat", String.valueOf(isLocationCheat));

        // adb
        boolean adb_enabled = false;
        if (Settings.Secure.getInt(content.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0) {
            adb_enabled = true;

        }
        params.put("adb", String.valueOf(adb_enabled));

        // USB_DEBUG
        boolean usb_debug = false;
        if (Settings.Secure.getInt(content.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0) {
            usb_debug = true;
        }
        params.put("usb_debug", String.valueOf(usb_debug));//是否USB调试模式
        BatteryInfoProvider.getBatteryJSONInfo(content, params);


        params.put("new_info_version", String.valueOf(getNewInfoVersion(content)));


        PriderexDidController.getInstance().unregisterReceiver();
        // 获取基站、GPS、MAC/IMEI 签名信息等
        getFullInfoMap(params);
        //将上次成功获取的系统信息,存入内存
        infoMap = new HashMap();
        infoMap.putAll(params);

        CrashHandler.getInstance().appendCrashLog("sdk getInfoMap end");
        return params;
    }

    /**
     * 获取读取到的注册信息成功后的版本号
     */
    private int getNewInfoVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("websession", Context.MODE_PRIVATE);
        return sp.getInt("new_info_version", InforEntity.NEW_INFO_VERSION);
    }

    private void getPositionInfo(Map<String, String> params) {
        if ((content.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                && content.checkPermission("android.permission.ACCESS_COARSE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            params.put("access_location_permission", "0");//是否有定位权限
            params.put("longitude", "0");//经度
            params.put("latitude", "0");//纬度
            params.put("provider", "-");//定位来源
        } else {
            params.put("access_location_permission", "1");
            if (locationMgr != null) {
                List<String> providers = locationMgr.getProviders(true);
                Location bestLocation = null;
                String provider = "-";
                for (String p : providers) {
                    Location location = locationMgr.getLastKnownLocation(p);
                    if (location == null) {
                        continue;
                    }
                    if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = location;
                        provider = p;
                    }
                }
                if (bestLocation != null) {
                    params.put("longitude", String.valueOf(bestLocation.getLongitude()));
                    params.put("latitude", String.valueOf(bestLocation.getLatitude()));
                    params.put("provider", provider);
                } else {
                    params.put("longitude", "0");
                    params.put("latitude", "0");
                    params.put("provider", "-");
                }
            }
        }
    }

    private String getLongitude(Location location) {
        double longitude = location.getLongitude();
        if (longitude < -180 || longitude > 180) {
            return "";
        }
        return String.valueOf(longitude);
    }

    private String getLatitude(Location location) {
        double latitude = location.getLatitude();
        if (latitude < -90 || latitude > 90) {
            return "";
        }
        return String.valueOf(latitude);
    }

    private void getTelephoneInfo(Map<String, String> params) {
        if (this.telephoneMgr != null) {
            try {
                getMultiPhoneInfo(this.telephoneMgr, params);
                params.put("network_country_iso", this.telephoneMgr.getNetworkCountryIso());
                params.put("network_operator", this.telephoneMgr.getNetworkOperator());
                params.put("network_operator_name", this.telephoneMgr.getNetworkOperatorName());
                params.put("country_code", this.telephoneMgr.getSimCountryIso());
                params.put("sim_country_iso", this.telephoneMgr.getSimCountryIso());
                params.put("sim_operator", this.telephoneMgr.getSimOperator());
                params.put("sim_operator_name", this.telephoneMgr.getSimOperatorName());
                params.put("serialnumber", getSimSerialDefault(this.telephoneMgr));
                params.put("sim_state", String.valueOf(this.telephoneMgr.getSimState()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void getScreenInfo(Map<String, String> params) {
        if (windowMgr != null) {
            Display display = windowMgr.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();

            try {
                Class<?> displayClass = Class.forName("android.view.Display");
                Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                String screenSize;
                if (dm.widthPixels > dm.heightPixels) {
                    screenSize = dm.heightPixels + "x" + dm.widthPixels;
                } else {
                    screenSize = dm.widthPixels + "x" + dm.heightPixels;
                }
                params.put("screen_res", screenSize);
            } catch (Exception e) {
                windowMgr.getDefaultDisplay().getMetrics(dm);
                String screenSize;
                if (dm.widthPixels > dm.heightPixels) {
                    screenSize = dm.heightPixels + "x" + dm.widthPixels;
                } else {
                    screenSize = dm.widthPixels + "x" + dm.heightPixels;
                }
                params.put("screen_res", screenSize);
            }
        }
    }

    private void getWifiInfo(Map<String, String> params) {


        try {
            wifiManager = (WifiManager) content.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String wifi_ip_address = DeviceUtil.intToIp(info.getIpAddress());

            if (!TextUtils.isEmpty(wifi_ip_address)) {
                params.put("wifi_ip_address", wifi_ip_address);
            }
            params.put("wifi_bssid", info.getBSSID());
            params.put("wifi_linkspeed", String.valueOf(info.getLinkSpeed()));
            params.put("wifi_rssi", String.valueOf(info.getRssi()));
            params.put("wifi_network_id", String.valueOf(info.getNetworkId()));

            String wifiSsid = info.getSSID();
            if (!TextUtils.isEmpty(wifiSsid) && wifiSsid.startsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
            }
            params.put("wifi_ssid", wifiSsid);

            String wifi_mac_address = getWifiMacAddress(info);
            if (!StringUtil.isMacAddressValid(wifi_mac_address)) {
                wifi_mac_address = getMachineHardwareAddress(params);
            }
            StringUtil.saveMacAddress(content, wifi_mac_address);
            params.put("mac_address", wifi_mac_address);
            params.put("wifi_scan_list", getWifiList(wifiManager));
        } catch (Exception e) {

        }

    }

    /**
     * 获取特殊设备信息如GPS、基站等信息
     */
    private void getFullInfoMap(Map<String, String> params) {
        if (!TextUtils.isEmpty(uuid)) {
            getBaseStationInfo(telephoneMgr, params);
            getPositionInfo(params);
            // app singature
            SignUtils.getSignInfoByPackageName(content, content.getPackageName(), params);
        }
    }

    private String getWifiMacAddress(WifiInfo info) {
        String wifi_mac_address = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wifi_mac_address = info.getMacAddress();
        }
        if (!StringUtil.isMacAddressValid(wifi_mac_address)) {
            wifi_mac_address = getHigerVersionMac();
        }
        return wifi_mac_address;
    }

    private String getHigerVersionMac() {
        String wifi_mac_address = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android 6.0  获取MAC 地址
            String strMacAddr = "";
            try {
                // 获取Mac 地址
                java.lang.Process process = Runtime.getRuntime().exec(
                        "cat /sys/class/net/wlan0/address ");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                while (null != strMacAddr) {
                    strMacAddr = input.readLine();
                    if (null != strMacAddr) {
                        strMacAddr = strMacAddr.trim();
                        wifi_mac_address = strMacAddr;
                        break;
                    }
                }
                ir.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (null == wifi_mac_address || "".equals(wifi_mac_address)) {
                try {
                    wifi_mac_address = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
                } catch (Exception e) {
                }
            }

        }
        if (!StringUtil.isMacAddressValid(wifi_mac_address)) {
            wifi_mac_address = "";
        }
        return wifi_mac_address;
    }

    // 根据Android SDK文档,NetworkInterface类是从Java 1.6 and Android API level 9引入的(the NetworkInterface class was added in Java 1.6)
    public String getMachineHardwareAddress(Map<String, String> params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return null;
        }
        String macAddress = "";
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (null != interfaces) {
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                try {
                    if ("wlan0".equals(networkInterface.getName())) {
                        String temp = bytesToString(networkInterface.getHardwareAddress());
                        params.put("mac_wlan0", temp);
                        if (!StringUtil.isMacAddressValid(macAddress)) {
                            macAddress = temp;
                        }
                    }
                    if ("wlan1".equals(networkInterface.getName())) {
                        String temp = bytesToString(networkInterface.getHardwareAddress());
                        params.put("mac_wlan1", temp);
                        if (!StringUtil.isMacAddressValid(macAddress)) {
                            macAddress = temp;
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
        return macAddress;
    }

    public void getBluetoothAddress(Map<String, String> params) {
        String blueToothAddress = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) { // 当前设备支持蓝牙并且蓝牙已开启
                Field mServiceField = bluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);
                Object btManagerService = mServiceField.get(bluetoothAdapter);
                Method callBTMethod = btManagerService.getClass().getMethod("getAddress");
                Object retObj = callBTMethod.invoke(btManagerService);
                if (retObj != null && retObj instanceof String) {
                    blueToothAddress = (String) retObj;
                }
                params.put("bluetooth_address", blueToothAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getInfoMapLocal() {
        HashMap map;
        if (infoMap != null && infoMap.size() > 0) {
            map = new HashMap();
            Iterator keyIterator = infoMap.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                map.put(key, infoMap.get(key));
            }

            return map;
        } else {
            map = new HashMap();
            return map;
        }
    }

    // 生成请求参数 fp 与 ca
    public Map<String, String> generateRequestParams(Map<String, String> inforMap,
                                                     Map<String, String> requestParams, int type, String appKey) {

        Map<String, String> allParams = new HashMap(requestParams);
        try {
            CrashHandler.getInstance().appendCrashLog("sdk generateRequestParams start");
            JSONObject json = new JSONObject();
            // 上送改变的key参数进行签名：change_list
            JSONObject chageListJSON = null;
            if (!TextUtils.isEmpty(getKeyAppType(content, type))) {//老用户
                Map<String, String> tempinforMap = new HashMap(inforMap);
                chageListJSON = InfoCollecter.getKeyParamsJSON(content, tempinforMap, type);
                json.put("change_list", chageListJSON);
            }
            // get apps
            JSONArray appInfosArray = null;
            PriderexLogger.timeConsumeStat("getAllApps start");
            List<String> uncollectField = StringUtil.getFilteredFields(content,"uncollectField");
            boolean isNeedCollectApps = false;
            if ((((!TextUtils.isEmpty(inforMap.get("uuid"))) && (!uncollectField.contains("installed_apps")))
                    && (Boolean) StringUtil.getParam(content, "can_collect_app_list", true))) {
                isNeedCollectApps = true;
            } else {
                isNeedCollectApps = false;
            }
            AppInfoProvider provider = new AppInfoProvider(content);
            inforMap.put("cloud_phone_version", String.valueOf(InforEntity.CLOUD_PHONE_VERSION));
            SharedPreferences sp = content.getSharedPreferences("websession", Context.MODE_PRIVATE);
            String cloudInfo = sp.getString("cloud_info", "");
            if (!TextUtils.isEmpty(cloudInfo)) {
                try {
                    JSONObject object = new JSONObject(cloudInfo);
                    if (cloudInfo != null) {
                        inforMap.put("cloud_phone_version", String.valueOf(object.optInt("cloud_phone_version")));
                        JSONArray array = object.optJSONArray("pkg_arr");
                        if (array != null && array.length() > 0) {
                            Set<String> set = new HashSet();
                            for (int i = 0; i < array.length(); i++) {
                                set.add(new String(android.util.Base64.decode((String) array.get(i), android.util.Base64.DEFAULT)));
                            }
                            provider.setNewPkgSet(set);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List<AppInfo> list = provider.getAllApps(true);
            if (isNeedCollectApps) {
                PriderexLogger.timeConsumeStat("cost-getAllApps-" + list.size());
                appInfosArray = provider.getJSONArray(list);
                json.put("installed_apps", appInfosArray);
            } else {
                json.put("installed_apps", "[]");
            }
            boolean isCloudPhoneFlag = provider.isYunPhone();
            if (!isCloudPhoneFlag) {
                try {
                    int cameraCount = Integer.parseInt(inforMap.get("camera_count"));
                    if (cameraCount <= 1) {
                        isCloudPhoneFlag = true;
                    } else {
                        isCloudPhoneFlag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String isCloudPhone = isCloudPhoneFlag ? "1" : "0";
            inforMap.put("is_cloud_phone", isCloudPhone);
            if (inforMap != null) {
                filterFields(inforMap, uncollectField);
                Iterator iterator = inforMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    json.put(key, inforMap.get(key));
                }
            }

            String fp = "";
            try {
                byte[] encrypted =     StringUtil.xorEncrypt(json.toString().getBytes(), appKey.getBytes());
                fp = new String(android.util.Base64.encode(encrypted, android.util.Base64.DEFAULT));
            } catch (Exception e) {
            }
            allParams.put("fp", fp);
            String ca;
            try {
                PriderexLogger.timeConsumeStat("getca");
                String macAddress = StringUtil.getMacAddress(content);
                ca = new String(android.util.Base64.encode(NativeStoreStrategy.getParamsWithApps(content, macAddress, isNeedCollectApps), android.util.Base64.NO_WRAP), "UTF-8");
                allParams.put("ca", ca);
                PriderexLogger.timeConsumeStat("cost-getca");
            } catch (Throwable t) {
            }
        } catch (JSONException e) {
        }

        CrashHandler.getInstance().appendCrashLog("sdk generateRequestParams end");
        return allParams;
    }

    private void filterFields(Map<String, String> inforMap, List<String> uncollectField) {
        if (uncollectField != null && uncollectField.size() > 0) {
            for (String temp : uncollectField
                    ) {
                inforMap.remove(temp);
            }
        }
    }

    //获取应用的名称
    public String getAppName() {
        PackageManager packageManager = content.getPackageManager();
        return content.getApplicationInfo().loadLabel(packageManager).toString();
    }

    //获取应用的包名
    public String getAppPackageName() {
        return content.getApplicationInfo().packageName; // 获取应用的包名
    }

    //获取应用的版本名称
    public String getAppVersionName() {
        PackageManager packageManager = content.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(content.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return packageInfo.versionName;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (this.mRequestQueue == null) {
            this.mRequestQueue = Volley.newRequestQueue(context);
        }

        return this.mRequestQueue;
    }

    /**
     * 获取UUID
     */
    public String getUuid(Context context, int type) {
        //判断如果uuid为空,尝试从缓存中获取uuid
        if (TextUtils.isEmpty(this.uuid)) {
            uuid = StringUtil.getUuid(content, type);
            if (TextUtils.isEmpty(uuid)) {
                if ((context.checkPermission("android.permission.READ_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)) {
                    return "";
                }
                uuid = InfoCollecter.getStoredValue(content, InfoCollecter.KEY_UUID,type);
            }
        }
        return uuid;
    }

    /**
     * 判断设备是否改变了,云手机、手机管家等变化很频繁设备识别码可能会改变,为了
     * 防止原设备中存储的uuid是原来设备的,清理出当前设备
     */
    public boolean isDeviceChange(int type, Context context) {
        List<String> keyList = new ArrayList<String>();
        keyList.add("imei_code");
        keyList.add("android_serialno");
        Map<String, String> valueMap = getStoredValue(content, keyList, type);
        if (valueMap == null) {
            return false;
        }
        boolean deviceChange = false;
        String imei_local = valueMap.get("imei_code");
        String android_serialno_local = null;
        Map<String, String> imei_map = new HashMap<String, String>();
        getImeiCode(imei_map);
        if (!(TextUtils.isEmpty(imei_local))
                && imei_map.size() > 0
                && !imei_local.equals(imei_map.get("imei_code")) && !imei_local.equals((imei_map.get("imei_code_sub")))) {
            deviceChange = true;
        }else{
            android_serialno_local = valueMap.get("android_serialno");
            String android_serialno_real = getSerialNumber();
            if(!TextUtils.isEmpty(android_serialno_local) && !TextUtils.isEmpty(android_serialno_real) && !android_serialno_real.equals(android_serialno_local)){
                deviceChange = true;
            }else{
                deviceChange = false;
            }

        }
        if (deviceChange) {
            AccessStrategy.deleteFileList3_4(type, context);
            uuid = "";
            return true;
        }
        return false;
    }

    public Map<String, String> getStoredValue(Context context, List<String> pList, int type) {
        Map<String, String> ret = null;

        if (pList != null) {
            if (pList.size() <= 0) {
                return ret;
            }
        } else {
            return ret;
        }
        if (context.checkPermission("android.permission.READ_EXTERNAL_STORAGE",
                android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return ret;
        }
        return InfoCollecter.getStoredValue(context, pList, type);
    }

    //设置UUID
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getKeyAppType(Context context, int type) {
        //判断是否是新用户,取出缓存中的app_type,为空则为新用户
        if (TextUtils.isEmpty(key_app_type)) {
            key_app_type = AccessStrategy.getStoredValue(context, "app_type", type);
        }
        return key_app_type;
    }

    public void setKeyAppType(String keyAppType) {
        this.key_app_type = keyAppType;
    }

    private String obtainSensor() {
        try {
            JSONArray array = new JSONArray();
            SensorManager sensorManager = (SensorManager) content.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor item : sensorList){
                array.put(item.getName());
            }
            return array.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String getProxy() {
        return android.net.Proxy.getDefaultHost();
    }

    private boolean isProxy(String keyProxyAddress) {
        return !TextUtils.isEmpty(keyProxyAddress) && !"127.0.0.1".equals(keyProxyAddress);
    }

    /**
     * 判断wifi是否有代理 android 4.0.4 以下 android 4.0.4 以上
     */
    private boolean isWifiProxy(Context context) {

        final boolean IS_ICE_CREAM_SANDWICH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;

        if (IS_ICE_CREAM_SANDWICH) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyAddress = android.net.Proxy.getHost(context);
            proxyPort = android.net.Proxy.getPort(context);
        }
        return isProxy(proxyAddress) && (proxyPort != -1);
    }

    @SuppressLint("NewApi")
    private boolean isVpn() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        // The VPN is up
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private int getMaxPreviewSize() {
        if (content.checkPermission("android.permission.CAMERA", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        Camera camera = null;
        int max = 0;
        try {
            // 创建相机对象
            camera = Camera.open();
            if (null != camera) {
                Camera.Parameters p = camera.getParameters();
                if (null == p) {
                    return max;
                }
                if (p.getSupportedPictureSizes().size() <= 0) {
                    return max;
                }
                Iterator<Camera.Size> itPictureSize = p.getSupportedPictureSizes().iterator();
                while (itPictureSize.hasNext()) {
                    Camera.Size pictureSize = itPictureSize.next();
                    int temp = pictureSize.width * pictureSize.height;
                    if (temp > max) {
                        max = temp;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (camera != null) {
                    camera.release();
                }
            } catch (Exception e) {
            }
        }
        return max;
    }

    // 序列号
    public String getSerialNumber() {
        String serialNumber = DeviceUtil.getProp(content, "ro.serialno");
        if (TextUtils.isEmpty(serialNumber) || "0123456789ABCDEF".equals(serialNumber)) {
            serialNumber = "";
        }
        return serialNumber;
    }

    // prop 固件版本
    public String getBaseBandVersion() {

        String save_base_version = "";
        try {
            Class classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", new Class[]{String.class});
            save_base_version = (String) getMethod.invoke(classType, new Object[]{"gsm.version.baseband"});
            return save_base_version;
        } catch (Exception e) {
        }
        return save_base_version;
    }

    // is emulator
    private boolean isEmulator(TelephonyManager telephonyManager) {

        String imei = this.getDeviceIdDefault(telephonyManager);
        return ((imei != null && imei.equals("000000000000000")) || "Android".equals(Build.BRAND) || "generic".equals(Build.BRAND));
    }

    // android id
    private String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取基站信息
     */
    @SuppressLint("NewApi")
    public void getBaseStationInfo(TelephonyManager tm, Map<String, String> params) {
        try {
            params.put("bs_cid", "-");
            params.put("bs_lac", "-");
            params.put("bs_sid", "-");
            params.put("bs_type", "-");
            params.put("bs_psc", "-");
            params.put("bs_rssi", "-");
            params.put("bs_ci", "-");
            params.put("bs_pci", "-");
            params.put("bs_tac", "-");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                return;
            List<CellInfo> cellInfoLst = null;
            if ((content.checkPermission("android.permission.ACCESS_COARSE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) && content.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                params.put("access_location_permission", "0");
            } else {
                cellInfoLst = tm.getAllCellInfo();
                params.put("access_location_permission", "1");
            }
            params.put("bs_type", "-");
            if (cellInfoLst == null || cellInfoLst.size() <= 0) {
                switch (tm.getPhoneType()) {
                    case TelephonyManager.PHONE_TYPE_GSM:
                        GsmCellLocation gsm = (GsmCellLocation) tm.getCellLocation();
                        if (gsm != null) {
                            params.put("bs_cid", String.valueOf(gsm.getCid()));
                            params.put("bs_lac", String.valueOf(gsm.getLac()));
                            params.put("bs_psc", String.valueOf(gsm.getPsc()));
                            params.put("bs_type", "gsm");
                        }
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        CdmaCellLocation cdma = (CdmaCellLocation) tm.getCellLocation();
                        if (cdma != null) {
                            params.put("bs_cid", String.valueOf(cdma.getBaseStationId()));
                            params.put("bs_lac", String.valueOf(cdma.getNetworkId()));
                            params.put("bs_sid", String.valueOf(cdma.getSystemId()));
                            params.put("bs_type", "cdma");
                        }
                        break;
                    default:
                        break;
                }
            } else {
                int bbsData = -1;
                PriderexLogger.i("TAG", "cellinfo size is " + cellInfoLst.size());
                for (CellInfo cellInfo : cellInfoLst) {
                    bbsData = -1;
                    if (cellInfo instanceof CellInfoGsm) {
                        CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                        bbsData = id.getLac();
                        params.put("bs_lac", String.valueOf(bbsData));
                        params.put("bs_cid", String.valueOf(id.getCid()));
                        params.put("bs_type", "gsm");
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
                        bbsData = id.getNetworkId();
                        DecimalFormat df = new DecimalFormat("#.000000");
                        double longitude = id.getLongitude() / 14400.0;
                        double latitude = id.getLatitude() / 14400.0;
                        params.put("longitude", df.format(longitude));
                        params.put("latitude", df.format(latitude));
                        PriderexLogger.d("xxx longitude is :" + df.format(longitude) + " latitude is :" + df.format(latitude));
                        params.put("bs_lac", String.valueOf(bbsData));
                        params.put("bs_cid", String.valueOf(id.getBasestationId()));
                        params.put("bs_sid", String.valueOf(id.getSystemId()));
                        params.put("bs_type", "cdma");
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                            continue;
                        CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        bbsData = id.getLac();
                        params.put("bs_lac", String.valueOf(bbsData));
                        params.put("bs_cid", String.valueOf(id.getCid()));
                        params.put("bs_psc", String.valueOf(id.getPsc()));
                        params.put("bs_type", "wcdma");
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
                        bbsData = id.getTac();
                        params.put("bs_ci", String.valueOf(id.getCi()));
                        params.put("bs_cid", String.valueOf(id.getCi()));
                        params.put("bs_tac", String.valueOf(bbsData));
                        params.put("bs_lac", String.valueOf(bbsData));
                        params.put("bs_pci", String.valueOf(id.getPci()));
                        params.put("bs_type", "lte");
                    }
                    // 取到有效的区域码即停止
                    if (checkBbsData(bbsData)) {
                        break;
                    }

                }
            }

            String locLacId = params.get("bs_lac");
        } catch (final Throwable t) {
            t.printStackTrace();
            if (t instanceof SecurityException) {
                String errorMsg = t.getMessage();
                if (errorMsg.endsWith("ACCESS_COARSE_LOCATION.")) {
                    params.put("access_location_permission", "0");
                }
            }
        }
    }

    private boolean checkBbsData(int bbsData) {
        return (bbsData >= 0 && bbsData <= 0xffff);
    }

    public enum NetState {
        NET_NO, NET_2G, NET_3G, NET_4G, NET_WIFI, NET_UNKNOWN,NET_5G
    }

    public String getNetState(ConnectivityManager cm) {

        NetState stateCode = NetState.NET_NO;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    stateCode = NetState.NET_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (ni.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            stateCode = NetState.NET_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            stateCode = NetState.NET_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            stateCode = NetState.NET_5G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            stateCode = NetState.NET_4G;
                            int netType = getNetWorkType(content);
                            PriderexLogger.i("netType is " + netType);
                            if(netType == TelephonyManager.NETWORK_TYPE_NR){
                                stateCode = NetState.NET_5G;
                            }
                            break;
                        default:
                            String subtypeName = ni.getSubtypeName();
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subtypeName.equalsIgnoreCase("WCDMA")
                                    || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return NetState.NET_3G.toString();
                            } else {
                                return subtypeName;
                            }
                    }
                    break;
                default:
                    return ni.getTypeName();
            }
        }
        return stateCode.toString();
    }

    private static String loadFileAsString(String fileName) throws Exception {
        File file = new File(fileName);
        if (!file.exists()) {
            return "";
        }
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        if (reader != null) {
            reader.close();
        }
        return text;
    }

    private static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }

    // 获取Wifi Scan 列表
    public String getWifiList(WifiManager wifiManager) {

        JSONArray jarray = new JSONArray();
        try {

            List<ScanResult> wifi_list = wifiManager.getScanResults();
            Map<String, Integer> wifi_map = new HashMap<String, Integer>();
            for (ScanResult wifi : wifi_list) {
                if (!wifi_map.containsKey(wifi.SSID)) {
                    wifi_map.put(wifi.SSID, wifi.level);
                    JSONObject jobj = new JSONObject();
                    jobj.put("ssid", wifi.SSID);
                    jobj.put("bssid", wifi.BSSID);
                    jobj.put("level", wifi.level);                  //信号强度
                    jobj.put("frequency", wifi.frequency);          //频率
                    jarray.put(jobj);
                }
            }
        } catch (Exception e) {
        }
        return jarray.toString();
    }


    private String bytesToString(byte[] in) {

        if (in == null || in.length <= 0) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        for (byte b : in) {
            buf.append(String.format("%02X:", b));
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    private void getImeiCode(Map<String, String> params) {
        if (this.telephoneMgr != null) {
            try {
                boolean ret = getReflectImei(telephoneMgr, params);
                if (!ret) {
                    params.put("imei_code", getDeviceIdDefault(telephoneMgr));
                }
            } catch (Exception e) {
            }
        }
    }

    private void getDefaultPhoneInfo(TelephonyManager tm, Map<String, String> params) {
        if (content.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
        } else {
            String phoneNumber = tm.getLine1Number();
            params.put("phone_no", phoneNumber);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && content.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                    params.put("imei_code", "");
                    params.put("sim_imsi", "");
                } else {
                    params.put("imei_code", tm.getDeviceId());
                    params.put("sim_imsi", tm.getSubscriberId());
                }
            } catch (Exception e) {
                PriderexLogger.e(e.getMessage());
            }
        }
    }

    // 增加适配双卡
    private void getMultiPhoneInfo(TelephonyManager tm, Map<String, String> params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getDefaultPhoneInfo(tm, params);
        } else {
            try {
                int subId1 = getSubIdBySimId(0);
                int subId2 = getSubIdBySimId(1);
                int subId3 = getSubIdBySimId(-1);
                boolean phoneNo = getReflectPhoneNumber(tm, subId1, subId2, subId3, params);
                if (!phoneNo) {
                    params.put("phone_no", getLine1NumberDefault(tm));
                }
                boolean imsi = getReflectImsi(tm, subId1, subId2, subId3, params);
                if (!imsi) {
                    params.put("sim_imsi", getSubscribIdDefault(tm));
                }
                boolean imei = getReflectImei(tm, params);
                if (!imei) {
                    params.put("imei_code", getDeviceIdDefault(tm));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private boolean getReflectImsi(TelephonyManager tm, int subId1, int subId2, int subId3, Map<String, String> params) {
        try {
            Method getSubscriberId = null;
            String imsi1 = "";
            String imsi2 = "";
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", new Class<?>[]{long.class});
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId",
                        new Class<?>[]{int.class});
            }
            if (subId1 > 0) {
                imsi1 = getImsiByMethod(tm, getSubscriberId, subId1);
                if (!TextUtils.isEmpty(imsi1)) {
                    params.put("sim_imsi", imsi1);
                }
            }
            if (subId2 > 0) {
                imsi2 = getImsiByMethod(tm, getSubscriberId, subId2);
                if (!TextUtils.isEmpty(imsi2) && !imsi1.equals(imsi2)) {
                    params.put("sim_imsi_sub", imsi2);
                } else {
                    imsi2 = getImsiByMethod(tm, getSubscriberId, subId3);
                    if (!TextUtils.isEmpty(imsi2) && !imsi1.equals(imsi2)) {
                        params.put("sim_imsi_sub", imsi2);
                    }
                }


            }
            if (!TextUtils.isEmpty(imsi1) || !TextUtils.isEmpty(imsi2)) {
                return true;
            }
        } catch (Exception e) {
            // ignore;
        }
        return false;
    }

    private String getImsiByMethod(TelephonyManager tm, Method getSubscriberId, int subId) throws InvocationTargetException, IllegalAccessException {
        Object obj;
        String imsi;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            obj = getSubscriberId.invoke(tm, subId);
        } else {
            obj = getSubscriberId.invoke(tm, new Object[]{Long.valueOf(subId)});
        }
        if (obj != null && !TextUtils.isEmpty((String) obj)) {
            imsi = (String) obj;
        } else {
            imsi = "";
        }
        return imsi;
    }

    @SuppressLint("NewApi")
    private boolean getReflectImei(TelephonyManager tm, Map<String, String> params) {
        try {
            Method getImei = null;
            String device_id = "";
            String imei1 = "";
            String imei2 = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getImei = TelephonyManager.class.getDeclaredMethod("getImei", new Class<?>[]{int.class});
                Object obj = getImei.invoke(tm, 0);

                if (obj != null && !TextUtils.isEmpty((String) obj)) {
                    imei1 = (String) obj;
                }
                obj = getImei.invoke(tm, 1);
                if (obj != null && !TextUtils.isEmpty((String) obj)) {
                    imei2 = (String) obj;
                }
            }
            if (!TextUtils.isEmpty(imei1) || !TextUtils.isEmpty(imei2)) {
                device_id = getDeviceIdDefault(tm);
                if (imei2.equals(device_id)) {
                    imei2 = imei1;
                }
                imei1 = device_id;
                params.put("imei_code", imei1);
                params.put("imei_code_sub", imei2);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private String getLine1NumberDefault(TelephonyManager tm) {
        if (content.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            return tm.getLine1Number();
        }
    }

    private String getSubscribIdDefault(TelephonyManager tm) {
        if (content.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && content.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                    return "";
                } else {
                    return tm.getSubscriberId();
                }
            } catch (Exception e) {
                PriderexLogger.e(e.getMessage());
            }
            return null;
        }
    }

    private String getDeviceIdDefault(TelephonyManager tm) {
        if (content.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && content.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                    return "";
                } else {
                    return tm.getDeviceId();
                }
            } catch (Exception e) {
                PriderexLogger.e(e.getMessage());
            }
            return null;
        }
    }

    private String getSimSerialDefault(TelephonyManager tm) {
        if (content.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && content.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                    return "";
                } else {
                    return tm.getSimSerialNumber();
                }
            } catch (Exception e) {
                PriderexLogger.e(e.getMessage());
            }
            return null;
        }
    }

    private boolean getReflectPhoneNumber(TelephonyManager tm, int subId1, int subId2, int subId3, Map<String, String> params) {
        try {
            Method getLine1Number = null;
            String phone_no = "";
            String phone_no2 = "";
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                getLine1Number = TelephonyManager.class.getDeclaredMethod("getLine1NumberForSubscriber", new Class<?>[]{
                        long.class});
            } else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
                getLine1Number = TelephonyManager.class.getDeclaredMethod("getLine1NumberForSubscriber", new Class<?>[]{
                        int.class});
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getLine1Number = TelephonyManager.class.getDeclaredMethod("getLine1Number", new Class<?>[]{
                        int.class});
            }
            if (subId1 > 0) {
                phone_no = getPhoneNumberByMethod(tm, getLine1Number, subId1);
                if (!TextUtils.isEmpty(phone_no)) {
                    params.put("phone_no", phone_no);
                }
            }
            if (subId2 > 0) {
                phone_no2 = getPhoneNumberByMethod(tm, getLine1Number, subId2);
                if (!TextUtils.isEmpty(phone_no2) && !phone_no.equals(phone_no2)) {
                    params.put("phone_no_sub", phone_no2);
                } else {
                    phone_no2 = getPhoneNumberByMethod(tm, getLine1Number, subId3);
                    if (!TextUtils.isEmpty(phone_no2) && !phone_no.equals(phone_no2)) {
                        params.put("phone_no_sub", phone_no2);
                    }
                }
            }
            if (!TextUtils.isEmpty(phone_no) || !TextUtils.isEmpty(phone_no2)) {
                return true;
            }
        } catch (Exception e) {
            // ignore;
        }
        return false;
    }

    private String getPhoneNumberByMethod(TelephonyManager tm, Method getLine1Number, int subId) throws InvocationTargetException, IllegalAccessException {
        Object obj;
        String phoneNumber = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            obj = getLine1Number.invoke(tm, subId);
        } else {
            obj = getLine1Number.invoke(tm, new Object[]{Long.valueOf(subId)});
        }
        if (obj != null && !TextUtils.isEmpty((String) obj)) {
            phoneNumber = (String) obj;
        }
        return phoneNumber;
    }

    private int getSubIdBySimId(int simId) {
        Uri URI_TELEPHONY = Uri
                .parse("content://telephony/siminfo");
        Cursor cursor = null;
        ContentResolver contentResolver = content.getContentResolver();
        try {
            cursor = contentResolver.query(URI_TELEPHONY,
                    new String[]{"_id", "sim_id"},
                    "sim_id = ?", new String[]{String.valueOf(simId)},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    public static final boolean isGpsOPen(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        return gps;
    }

    private static int getNetWorkType(Context context) {
        int networkType = 0;
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            int subId = getSubId();
            if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                networkType = mTelephonyManager.getNetworkType();
            } else {
                try {
                    Method getSubNetworkType = TelephonyManager.class
                            .getDeclaredMethod("getDataNetworkType",
                                    int.class);
                    getSubNetworkType.setAccessible(true);
                    networkType = (Integer) getSubNetworkType.invoke(
                            mTelephonyManager, subId);
                } catch (Throwable e) {
                    networkType = mTelephonyManager.getNetworkType();
                }
            }
        } catch (Throwable e) {
        }

        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            networkType = adjustNetworkType(context, networkType);
        }
        return networkType;
    }

    // 通过 ServiceState 中的 nrState 判断 LTE 下是否实际为 5G
    private static int adjustNetworkType(Context context, int network) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (context.checkSelfPermission("android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int sub_id = getSubId();
                ServiceState serviceState = null;
                if (sub_id == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceState = telephonyManager.getServiceState();
                    }
                } else {
                    try {
                        Method method = TelephonyManager.class.getDeclaredMethod(
                                "getServiceStateForSubscriber", int.class);
                        method.setAccessible(true);
                        serviceState = (ServiceState) method.invoke(telephonyManager, sub_id);
                    } catch (Throwable e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            serviceState = telephonyManager.getServiceState();
                        }
                    }

                }
                if ((serviceState != null) && (isServiceStateFiveGAvailable(serviceState.toString()))) {
                    network = TelephonyManager.NETWORK_TYPE_NR;
                }
            } catch (Exception ignore) {
            }
        }
        return network;
    }

    private static int getSubId() {
        int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return subId;
    }

    private static boolean isServiceStateFiveGAvailable(String nrServiceState) {
        if ((TextUtils.isEmpty(nrServiceState)) || ((!nrServiceState.contains("nrState=NOT_RESTRICTED"))
                && (!nrServiceState.contains("nrState=CONNECTED")))) {
            return false;
        }
        return true;
    }

    private static boolean isHarmonyOS() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrandMethod = buildExClass.getMethod("getOsBrand");
            ClassLoader loader = buildExClass.getClassLoader();
            if ((loader != null) && (loader.getParent() == null)) {
                Object brand = getOsBrandMethod.invoke(buildExClass);
                String osBrand = brand.toString();
                return "harmony".equals(osBrand.toLowerCase());
            }
        } catch (ClassNotFoundException ignore) {
        } catch (NoSuchMethodException ignore) {
        } catch (Exception ignore) {
        }
        return false;
    }
}
