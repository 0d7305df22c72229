package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Hardware and system facts for the device id request: system properties, CPU, memory, storage,
 * uptime and addresses. Each read that fails gives an empty or zero value.
 */
public class DeviceUtil {

    /**
     * A system property through android.os.SystemProperties, or "" when it can't be read.
     */
    public static String getProp(Context context, String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The number of cpuN entries under /sys/devices/system/cpu, or the VM's count when none can
     * be listed.
     */
    public static int getCPUNumCores() {
        try {
            final Pattern cpu = Pattern.compile("cpu[0-9]+");
            File[] files = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return cpu.matcher(pathname.getName()).matches();
                }
            });
            if (files != null && files.length > 0) {
                return files.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Current frequency of cpu0 in kHz, or "N/A".
     */
    public static String getCurCpuFreq() {
        String freq = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        return freq.length() == 0 ? "N/A" : freq;
    }

    /**
     * The "Hardware" (or else "model name") entry of /proc/cpuinfo, or "".
     */
    public static String getCpuName() {
        String hardware = "";
        String model = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Hardware".equals(name) && hardware.length() == 0) {
                    hardware = value;
                } else if ("model name".equals(name) && model.length() == 0) {
                    model = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }
        return hardware.length() > 0 ? hardware : model;
    }

    /**
     * MemTotal of /proc/meminfo in kB, or "".
     */
    public static String getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return line.substring("MemTotal:".length()).replace("kB", "").trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }
        return "";
    }

    /** Bytes of the data partition. */
    public static long getTotalInternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Free bytes of the data partition. */
    public static long getAvailableInternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Bytes of external storage. */
    public static long getTotalExternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Free bytes of external storage. */
    public static long getAvailableExternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Milliseconds since boot, deep sleep included. */
    public static long getSystemUptime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Puts the first non-loopback IPv4 address of the device as "ip_address".
     */
    public static void getLocalIpAddress(Map<String, String> params) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        params.put("ip_address", address.getHostAddress());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dotted form of an IPv4 address as WifiInfo.getIpAddress gives it (lowest byte first);
     * "" for 0, which WifiInfo gives when it has no address.
     */
    public static String intToIp(int ip) {
        if (ip == 0) {
            return "";
        }
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            close(reader);
        }
    }

    private static void close(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
