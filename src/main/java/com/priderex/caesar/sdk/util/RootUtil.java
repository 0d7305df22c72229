package com.priderex.caesar.sdk.util;

import java.io.File;

/**
 * Root check: an su binary on one of the usual paths. The monitor calls it as
 * monitor.common.DeviceInfo.isRootSystem.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/", "/vendor/bin/"
    };

    public static boolean isRootSystem() {
        for (String path : SU_PATHS) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
