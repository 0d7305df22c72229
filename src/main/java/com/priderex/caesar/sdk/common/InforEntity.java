/*
 * Defines the string keys under which device, SIM, network, app-signature, battery and risk-check
 * values are stored, plus a small holder that keeps those values in one map. Callers fill an
 * instance with addInfo using these constants, read single entries with getValue or the whole map
 * with getValues, and toString dumps every pair one per line. Keys are plain strings, so any
 * string is accepted; the constants only fix the spelling that readers of the map must match.
 * Values are untyped Objects, so each reader must know what type was stored under a key.
 */
package com.priderex.caesar.sdk.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holder for one collected set of values; it starts with an empty map, so every lookup returns
 * null until addInfo has run.
 */
public class InforEntity {
    /**
     * 渠道名称
     */
    public static final String KEY_CHANNEL = "source_name";

    /**
     * 合作方编号
     */
    public static final String KEY_PARTNER_CODE = "partner_code";

    /**
     * 业务号
     */
    public static final String KEY_BUSINESS_NO = "business_no";

    /**
     * SDK版本
     */
    public static final String KEY_SDK_VERSION = "sdk_version";

    /**
     * 参数版本
     */
    public static final String KEY_PARMAR_VERSION = "param_version";

    /**
     * 标签
     */
    public static final String KEY_TAG = "tag";

    /**
     * 本地时间
     */
    public static final String KEY_LOCAL_TIME = "local_time";


    /**
     * 设备类型
     */
    public static final String KEY_TYPE = "type";

    /**
     * Undocumented key; the type of its value is decided wherever addInfo is called with it, not
     * here.
     */
    public static final String KEY_USER = "user";

    /**
     * 手机品牌
     */
    public static final String KEY_BRAND = "brand";

    /**
     * 手机制造商
     */
    public static final String KEY_MANUFACTURER = "manufacturer";

    /**
     * 设备
     */
    public static final String KEY_DEVICE = "device";

    /**
     * 硬件
     */
    public static final String KEY_HARDWARE = "hardware";

    /**
     * 基带版本
     */
    public static final String KEY_RADIO = "radio";

    /**
     * 基带版本
     */
    public static final String KEY_BASEBAND = "baseband";

    /**
     * CPU
     */
    public static final String KEY_CPU = "cpu";


    /**
     * CPU名称
     */
    public static final String KEY_CPU_NAME = "cpu_name";

    /**
     * CPU数量
     */
    public static final String KEY_CPU_COUNT = "cpu_count";

    /**
     * CPU频率
     */
    public static final String KEY_CPU_FREQ = "cpu_frequency";

    /**
     * 支持的ABI列表
     */
    public static final String KEY_SUPPORTED_ABIS = "supported_abis";

    /**
     * 支持的32位ABI列表
     */
    public static final String KEY_SUPPORTED_32_ABIS = "supported_abis_32";

    /**
     * 支持的64位ABI列表
     */
    public static final String KEY_SUPPORTED_64_ABIS = "supported_abis_64";


    /**
     * Key for display data, a separate string from KEY_SCREEN_RES below, so the two entries hold
     * independent values.
     */
    public static final String KEY_DISPLAY = "display";

    /**
     * 屏幕分辨率
     */
    public static final String KEY_SCREEN_RES = "screen_res";

    /**
     * Product key with no doc comment; like every key here it is only a map key and carries no
     * value by itself.
     */
    public static final String KEY_PRODUCT = "product";

    /**
     * BootLoader版本号
     */
    public static final String KEY_BOOTLOADER = "bootloader";

    /**
     * 主板
     */
    public static final String KEY_BOARD = "board";

    /**
     * Fingerprint key; the constant only names the entry, and the string stored under it comes
     * from the caller of addInfo.
     */
    public static final String KEY_FINGERPRINT = "fingerprint";

    /**
     * 主机名
     */
    public static final String KEY_HOST_NAME = "host_name";

    /**
     * 版本代号
     */
    public static final String KEY_VERSION_CODENAME = "version_codename";

    /**
     * 系统名称
     */
    public static final String KEY_OS_NAME = "os_name";

    /**
     * 系统版本
     */
    public static final String KEY_OS_VERSION = "os_version";

    /**
     * Android ID
     */
    public static final String KEY_ANDROID_ID = "android_id";

    /**
     * 获取设备硬件唯一标识符(IMEI)
     */
    public static final String KEY_IMEI_CODE = "imei_code";

    /**
     * 获取双卡设备硬件唯一标识符(IMEI)
     */
    public static final String KEY_IMEI_CODE_SUB = "imei_code_sub";

    /**
     * 获取用户唯一标识符(IMSI)
     */
    public static final String KEY_IMSI = "sim_imsi";
    /**
     * 获取双用户唯一标识符(IMSI)
     */
    public static final String KEY_IMSI_SUB = "sim_imsi_sub";
    /**
     * 获取证书签名数据
     */
    public static final String KEY_APP_SIGNATURE = "app_signature";

    /**
     * 获取签名Serial
     */
    public static final String KEY_SIGN_SERIAL = "app_sign_serial";

    /**
     * 获取签名Version
     */
    public static final String KEY_SIGN_VERSION = "app_sign_version";

    /**
     * 获取签名SigAlg
     */
    public static final String KEY_SIGN_ALG = "app_sign_alg";

    /**
     * 签名证书Issuer
     */
    public static final String KEY_SIGN_ISSUER = "app_sign_issuer";

    /**
     * 签名证书Subject
     */
    public static final String KEY_SIGN_SUBJECT = "app_sign_subject";

    /**
     * 签名证书NotBefore
     */
    public static final String KEY_SIGN_BEFORE = "app_sign_before";

    /**
     * 签名证书NotAfter
     */
    public static final String KEY_SIGN_AFTER = "app_sign_after";

    /**
     * 动态库版本
     */
    public static final String KEY_SO_VERSION = "so_version";

    /**
     * 新信息版本
     */
    public static final String KEY_NEW_INFO_VERSION = "new_info_version";

    /**
     * App版本
     */
    public static final String KEY_APP_VERSION = "app_version";

    /**
     * App类型
     */
    public static final String KEY_APP_TYPE = "app_type";

    /**
     * app包名
     */
    public static final String KEY_APP_PACKAGE_NAME = "app_package_name";

    /**
     * App名字
     */
    public static final String KEY_APP_NAME = "app_name";

    /**
     * 平台
     */
    public static final String KEY_PLATFORM = "platform";

    /**
     * 密钥
     */
    public static final String KEY_SECRET_KEY = "secret_key";

    /**
     * 国家码
     */
    public static final String KEY_COUNTRY_CODE = "country_code";

    /**
     * 系统运行时间
     */
    public static final String KEY_SYSTEM_TIME = "system_uptime";

    /**
     * 获取系统时区
     */
    public static final String KEY_TIME_ZONE = "time_zone";

    /**
     * 系统语言
     */
    public static final String KEY_LANGUAGE = "language";

    /**
     * 网络类型
     */
    public static final String KEY_NET_TYPE = "network_type";

    /**
     * 手机号码
     */
    public static final String KEY_PHONE_NO = "phone_no";

    /**
     * 双卡设备手机号码
     */
    public static final String KEY_PHONE_NO_SUB = "phone_no_sub";
    /**
     * 是否使用代理
     */
    public static final String KEY_IS_PROXY = "is_proxy";

    /**
     * 是否云手机
     */
    public static final String KEY_IS_CLOUD_PHONE = "is_cloud_phone";

    /**
     * 云手机检测版本
     */
    public static final String KEY_CLOUD_PHONE_VERSION = "cloud_phone_version";

    /**
     * 终端ID
     */
    public static final String KEY_UUID = "uuid";

    /**
     * 变更列表
     */
    public static final String KEY_CHANGE_LIST = "change_list";

    /**
     * 变更列表标签
     */
    public static final String KEY_CHANGELIST_LABEL = "changelist_label";

    /**
     * 当前设置的代理IP
     */
    public static final String KEY_PROXY_IP = "proxy_ip";

    /**
     * 当前登录WIFI的SSID
     */
    public static final String KEY_WIFI_SSID = "wifi_ssid";

    /**
     * 当前登录WIFI的BSSID
     */
    public static final String KEY_WIFI_BSSID = "wifi_bssid";

    /**
     * 当前登录WIFI的linkSpeed
     */
    public static final String KEY_WIFI_LINKSPEED = "wifi_linkspeed";

    /**
     * 当前登录WIFI的IP地址
     */
    public static final String KEY_WIFE_IP_ADDRESS = "wifi_ip_address";

    /**
     * 当前联网WIFI扫描记录
     */
    public static final String KEY_WIFI_LIST = "wifi_scan_list";

    /**
     * 当前手机联网接入的运营商
     */
    public static final String KEY_PROVIDER = "provider";

    /**
     * Key string used exactly as written; readers must look it up through this constant rather
     * than retyping the string.
     */
    public static final String KEY_RADITAGSO = "raditagso";

    /**
     * sim卡运营商名称（中国移动、中国联通等）
     */
    public static final String KEY_SIM_OPERATOR_NAME = "sim_operator_name";

    /**
     * sim卡运营商的Mcc+Mnc
     */
    public static final String KEY_SIM_OPERATOR = "sim_operator";

    /**
     * sim卡国家的ISO代码
     */
    public static final String KEY_SIM_COUNTRY_ISO = "sim_country_iso";

    /**
     * sim卡状态
     */
    public static final String KEY_SIM_STATE = "sim_state";

    /**
     * 当前注册网络运营商名称（中国移动、中国联通等）
     */
    public static final String KEY_NETWORK_OPERATOR_NAME = "network_operator_name";

    /**
     * 当前注册网络运营商的Mcc+Mnc
     */
    public static final String KEY_NETWORK_OPERATOR = "network_operator";

    /**
     * 网络国家的ISO代码
     */
    public static final String KEY_NETWORK_COUNTRY_ISO = "network_country_iso";

    /**
     * 当前设备支持的传感器
     */
    public static final String KEY_SENSOR = "sensor";

    /**
     * 摄像头数量
     */
    public static final String KEY_CAMERA_COUNT = "camera_count";

    /**
     * 摄像头尺寸
     */
    public static final String KEY_CAMERA_SIZE = "camera_size";

    /**
     * 当前设备蓝牙地址
     */
    public static final String KEY_BLUETOOTH_ADDRESS = "bluetooth_address";

    /**
     * 当前设备已安装APP
     */
    public static final String KEY_INSTALLED_APPS = "installed_apps";

    /**
     * 当前设备安卓序列号
     */
    public static final String KEY_ANDROID_SERIAL_NO = "android_serialno";

    /**
     * The wire string is serialnumber, with no sim_ prefix unlike the neighbouring SIM keys, so
     * code that groups SIM entries by key prefix will not pick this one up.
     */
    public static final String KEY_SIM_SERIAL_NUMBER = "serialnumber";

    /**
     * 当前设备硬盘空间容量
     */
    public static final String KEY_DISK_SPACE = "disk_space";

    /**
     * 当前设备外部存储空间容量
     */
    public static final String KEY_EXTSPACE = "extspace";

    /**
     * 当前设备可用硬盘空间大小
     */
    public static final String KEY_FREE_DISK_SPACE = "free_disk_space";

    /**
     * 当前设备可用外部存储空间大小
     */
    public static final String KEY_FREE_EXTSPACE = "free_extspace";

    /**
     * 当前设备物理内存总大小
     */
    public static final String KEY_TOTAL_MEMORY = "total_memory";

    /**
     * OpenGL版本
     */
    public static final String KEY_OPENGL_VERSION = "opengl_version";

    /**
     * 当前设备内核版本
     */
    public static final String KEY_KERNEL_VERSION = "kernel_version";

    /**
     * USB配置
     */
    public static final String KEY_USB_CONFIG = "usb_config";

    /**
     * 是否开启USB调试
     */
    public static final String KEY_USB_DEBUG = "usb_debug";

    /**
     * GPS状态
     */
    public static final String KEY_GPS_STATUS = "gps_status";

    /**
     * GPS位置：经度
     */
    public static final String KEY_LONGITUDE = "longitude";

    /**
     * GPS位置：纬度
     */

    public static final String KEY_LATITUDE = "latitude";

    /**
     * 判断是否root
     *
     */
    public static final String KEY_IS_ROOT = "is_root";

    /**
     * 判断是否模拟器
     */
    public static final String KEY_IS_EMULATOR = "is_emulator";

    /**
     * 判断是否存在VPN
     */
    public static final String KEY_IS_VPN = "is_vpn";

    /**
     * 判断是否是调试包
     */
    public static final String KEY_IS_DEBUG = "is_debug";

    /**
     * 内核qemu标识
     */
    public static final String KEY_KERNEL_QEMU = "kernel_qemu";

    /**
     * 定位权限
     */
    public static final String KEY_PERMISSION_ACCESS_LOCATION = "access_location_permission";

    /**
     * 电池信息
     */
    public static final String KEY_BATTERY_INFO = "battery_info";

    /**
     * 电池健康状态
     */
    public static final String KEY_BATTERY_HEALTH = "battery_health";

    /**
     * 电池电量
     */
    public static final String KEY_BATTERY_LEVEL = "battery_level";

    /**
     * 电池充电方式
     */
    public static final String KEY_BATTERY_PLUGGED = "battery_plugged";

    /**
     * 是否存在电池
     */
    public static final String KEY_BATTERY_PRESENT = "battery_present";

    /**
     * 电池的度量单位
     */
    public static final String KEY_BATTERY_SCALE = "battery_scale";

    /**
     * 电池状态
     */
    public static final String KEY_BATTERY_STATUS = "battery_status";

    /**
     * 当前电池温度
     */
    public static final String KEY_BATTERY_TEMPERATURE = "battery_temperature";

    /**
     * 当前电池电压
     */
    public static final String KEY_BATTERY_VOLTAGE = "battery_voltage";

    /**
     * 电池技术类型
     */
    public static final String KEY_BATTERY_TECHNOLOGY = "battery_technology";

    /**
     * 加密状态
     *
     */
    public static final String KEY_CRYPTO_STATE = "crypto_state";

    /**
     * 基站信息
     */
    public static final String KEY_BS_TYPE = "bs_type";
    /**
     * This key and the following bs_ keys share the base-station doc comment on KEY_BS_TYPE; each
     * is a separate map entry, so any of them that was never added reads back as null from
     * getValue.
     */
    public static final String KEY_BS_SID = "bs_sid";
    public static final String KEY_BS_CID = "bs_cid";
    public static final String KEY_BS_LAC = "bs_lac";
    public static final String KEY_BS_CI = "bs_ci";
    public static final String KEY_BS_TAC = "bs_tac";
    public static final String KEY_BS_PCI = "bs_pci";
    public static final String KEY_BS_PSC = "bs_psc";
    /**
     * Signal-strength entry; like the other bs_ keys its numeric type is not fixed here, and
     * getValue hands back whatever Object was stored.
     */
    public static final String KEY_BS_RSSI = "bs_rssi";
    //紧急拨打名单
    public static final String KEY_ECCLIST = "ril_ecclist";

    /**
     * Distinct from KEY_SO_VERSION and KEY_SDK_VERSION; the three keys are different strings, so
     * storing one never overwrites another.
     */
    public static final String KEY_DYNAMIC_VERSION = "dynamic_version";


    /**
     * ip_address, the two per-interface MAC keys and the general mac_address are four distinct
     * entries that can all coexist in the map.
     */
    public static final String KEY_IP_ADDRESS = "ip_address";
    /**
     * The constant names end in the interface while the strings start with mac_, so search for the
     * string mac_wlan1 when tracing readers.
     */
    public static final String KEY_WLAN1_MAC = "mac_wlan1";
    public static final String KEY_WLAN0_MAC = "mac_wlan0";
    public static final String KEY_MAC_ADDRESS = "mac_address";


    /**
     * sdk 同步方式
     */
    public static final String KEY_SDK_SYNC_MODE = "sdk_synchro_mode";

    /**
     * Kept apart from KEY_IP_ADDRESS, so an IPv4 and an IPv6 value can both be stored for one
     * device.
     */
    public static final String KEY_IPV6_ADDRESS = "ipv6_address";

    /**
     * Joins the wifi_ key group with the SSID, BSSID, link speed, IP address and scan-list entries
     * declared earlier.
     */
    public static final String KEY_WIFI_NETWORK_ID = "wifi_network_id";

    public static final String KEY_WIFI_RSSI = "wifi_rssi";

    /**
     * These three strings drop the is_ prefix used by KEY_IS_ROOT and the other check keys, so
     * filtering on is_ will not include them.
     */
    public static final String KEY_JAIL_BREAK = "jailbreak";
    public static final String KEY_HOST_CHEAT = "host_cheat";
    public static final String KEY_LOCATION_CHEAT = "location_cheat";

    /**
     * An int, not a key string; it is a version number that can be stored as a value through
     * addInfo rather than used as a key.
     */
    public final static int NEW_INFO_VERSION = 1;
    /**
     * 云手机
     * version
     */
    public final static int CLOUD_PHONE_VERSION = 2;

    //ALL INFO Key
    public static final String KEY_ALL = "all";

    /**
     * Key with no doc comment; like KEY_ALL above it is just a string the caller passes to addInfo
     * or getValue.
     */
    public final static String KEY_ADB = "adb";

    /**
     * Backing store for every entry; being a HashMap it keeps one value per key, has no defined
     * iteration order, and accepts null keys and null values.
     */
    private Map<String, Object> inforMap = new HashMap<String, Object>();

    /**
     * Stores value under key through HashMap.put, replacing any earlier value for the same key:
     * adding tag with A and then with B leaves only B. A null value is stored as an entry, not
     * removed.
     */
    public void addInfo(String key, Object value) {
        inforMap.put(key, value);
    }

    /**
     * Returns null both when the key was never added and when it was added with a null value;
     * getValues().containsKey tells the two apart.
     */
    public Object getValue(String key) {
        return inforMap.get(key);
    }

    /**
     * Hands out the internal map itself rather than a copy, so puts or removes made by the caller
     * change this entity and later toString output.
     */
    public Map<String, Object> getValues() {
        return inforMap;
    }

    /**
     * Builds a debug dump of all entries, one key:value line each, in HashMap iteration order.
     */
    @Override
    public String toString() {

        // Appended to in the loop below; an empty map leaves it untouched, so the method then
        // returns the empty string.
        StringBuffer sb = new StringBuffer();
        Set<String> keys = inforMap.keySet();
        Iterator<String> it = keys.iterator();

        while (it.hasNext()) {

            String key = it.next();
            // Looks each value up again by key; a null value is appended as the text null by
            // StringBuffer.append(Object), so an os_name entry holding null prints os_name:null.
            Object val = inforMap.get(key);
            // Every entry, the last one included, ends with a newline, so two entries give two
            // lines plus a trailing newline, in whatever order the HashMap yields them.
            sb.append(key + ":").append(val).append("\n");
        }

        return sb.toString();
    }
}
