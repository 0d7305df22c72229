package com.priderex.caesar.sdk.monitor.common;

import com.priderex.caesar.sdk.util.RootUtil;

/**
 * The monitor's name for the root check: DeviceInfo.isRootSystem() is RootUtil.isRootSystem().
 */
public class DeviceInfo extends RootUtil {
}
