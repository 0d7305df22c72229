package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Map;

/**
 * The signing certificate of an installed package, through PackageManager: its MD5 (lower-case
 * hex) and its SHA-1 fingerprint (upper-case hex pairs joined by ':').
 */
public class SignUtils {

    /**
     * MD5 of the package's first signing certificate, or "" when it can't be read.
     */
    public static String getSignMd5(Context context, String packageName) {
        byte[] cert = getCertificate(context, packageName);
        return cert == null ? "" : hex(digest("MD5", cert), "");
    }

    /**
     * SHA-1 fingerprint of the package's first signing certificate, e.g. "AB:12:...", or "".
     */
    public static String getSignFingerprintByPackageName(Context context, String packageName) {
        byte[] cert = getCertificate(context, packageName);
        return cert == null ? "" : hex(digest("SHA1", cert), ":").toUpperCase();
    }

    /**
     * Puts the package's certificate MD5 as "app_signature" (InforEntity.KEY_APP_SIGNATURE).
     */
    public static void getSignInfoByPackageName(Context context, String packageName, Map<String, String> params) {
        params.put("app_signature", getSignMd5(context, packageName));
    }

    @SuppressWarnings("deprecation")
    private static byte[] getCertificate(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            boolean signingInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            PackageInfo info = pm.getPackageInfo(packageName,
                    signingInfo ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signatures = null;
            if (signingInfo && info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            }
            if (signatures == null || signatures.length == 0) {
                signatures = info.signatures;
            }
            if (signatures != null && signatures.length > 0) {
                return signatures[0].toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private static String hex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
