/*
 * Loads the native security library once, when the class is first used, and exposes its functions
 * as static native methods. The static block chooses either a downloaded copy or the bundled one,
 * so no native method can run until that block has finished.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;

import com.priderex.caesar.sdk.dload.DloadLogger;
import com.priderex.caesar.sdk.dload.PriderexDloadController;

import java.io.File;
import java.util.ArrayList;

public class NativeStoreStrategy {

    /**
     * 使用 so 的版本
     */
    public static final String SECURITY_SO_VERSION = "5.5.8";

    private static final String TAG = "NativeStoreStrategy";

    static {
        // Downloaded-library branch: loads by absolute path under the controller's folder. If that
        // throws anything, the failure is recorded through markVersion and the bundled library is
        // loaded instead; only the other branch compares version strings.
        if (PriderexDloadController.getLoadDynamicSo()) { //loading dynamic load libegis_security library
            try {
                System.load(PriderexDloadController.mSdkFloder + File.separator + "libegis_security.so");
            } catch (Throwable e) {
                PriderexDloadController.markVersion("", false); //mark failed status
                System.loadLibrary("egis_security");
            }

        } else { //load bundled libegis_security library

            DloadLogger.d("loadLibrary egis_security");

            System.loadLibrary("egis_security");

            // Compares the loaded library's reported version with SECURITY_SO_VERSION; a mismatch
            // throws, which fails class initialization and leaves every native method here
            // unusable.
            if (!SECURITY_SO_VERSION.equals(NativeStoreStrategy.getSecuritySoVersion())) {
                throw new RuntimeException("please use version " + SECURITY_SO_VERSION + " libegis_security.so");
            }
        }
    }


    public static native String splitArray(String[] key, int pid, String[] value);

    public static native byte[] getParams(Context context, String packgeName);

    public static native byte[] getParamsWithApps(Context context, String packgeName, boolean control);

    public static native boolean isDebugging();

    public static native int qemuCheck();

    // 加密数据
    public static native byte[] encrypted(byte[] soucre, int pid);

    // 解密数据
    public static native byte[] dencrypted(byte[] soucre, int pid);

    // 获取文件列表内容
    public static native ArrayList<String> getFileListValues3_4(String info, String path, int seq);

    // 删除文件列表
    public static native void deleteFileList3_4(String seq, String paths, int pid);

    // 获取版本号
    public static native String getSecuritySoVersion();

    // 保存文件
    public static native void saveFile3_4(String code, String version, int pid, String user, int seq);

    //获取 so hook 信息
    public static native String getSoHooks();

    public static native String getDexHooks();

    //加密JSON new
    public static native String encodeJSONVersion3_4(String json);

    //解密JSON new
    public static native String decodeJSONVersion3_4(String json);

    public static native String[] splitString(String json, int pid);

}
