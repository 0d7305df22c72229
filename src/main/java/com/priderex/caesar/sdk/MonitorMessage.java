package com.priderex.caesar.sdk;

/**
 * Plain result holder; both flags default to false until set.
 */
public class MonitorMessage {
    // isScreenShot 和 isHijacking 如果两个同时为true 则屏幕截屏 和 Activity被劫持两种威胁同时存在
    /**
     * 是否允许截屏
     */
    public boolean isScreenShot;
    /**
     * Activity被遮挡
     */
    public boolean isHijacking;
}
