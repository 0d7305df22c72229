package com.priderex.caesar.sdk.monitor.monitor;

/**
 * One server answer as MonitorHandler hands it on: status, level, desc and policy, and the
 * detection flags of an attack report. Unset fields keep their defaults.
 */
public class MonitorMessage {
    public int status;
    public int level;
    public String desc;
    public String policy;

    public boolean isDebug;
    public boolean soHook;
    public boolean dexHook;
    public boolean isHijack;
    public boolean rePackage;
    public boolean isProxy;
    public boolean screenShot;
    public boolean isAccelerator;
    public boolean isDeleteSp;
}
