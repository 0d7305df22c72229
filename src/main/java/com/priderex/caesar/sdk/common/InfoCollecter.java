package com.priderex.caesar.sdk.common;

/**
 * The device id pipeline's name for AccessStrategy's local store: the same static methods
 * (getStoredValue, getKeyInfo, saveStoredValue, getKeyParamsJSON), plus the keys under which
 * SendRequestRunnable.handleResult saves the uuid and the device id.
 */
public class InfoCollecter extends AccessStrategy {

    public static final String KEY_UUID = "uuid";
    public static final String KEY_DEVICE_ID = "deviceId";
}
