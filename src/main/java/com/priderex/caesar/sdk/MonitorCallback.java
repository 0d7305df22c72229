/*
 * Single-method listener through which a MonitorMessage is delivered.
 */
package com.priderex.caesar.sdk;

/*
安全检测反馈
 */
public interface MonitorCallback {
    void callback(MonitorMessage monitorMessage);
}
