package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;

import com.priderex.caesar.sdk.monitor.common.DeviceInfo;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flags /etc/hosts as tampered by comparing it with a SHA-1 baseline stored in the app's data
 * directory, then by checking for root and a writable hosts file.
 */
public class HostsCheatDetector {
    private Context mContext;

    public HostsCheatDetector(Context context) {
        this.mContext = context;
    }

    /**
     * Wraps the result as {"hostCheat": true|false}. If the put fails, the object is returned
     * empty.
     */
    public JSONObject hostCheat() {

        JSONObject hostCheat = new JSONObject();

        boolean isHostCheat = false;

        if (isHostsCheat()) {
            isHostCheat = true;
        }

        try {
            hostCheat.put("hostCheat", isHostCheat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hostCheat;
    }

    /**
     * 检测hosts
     */
    public boolean isHostsCheat() {
        // Returns true when the hash differs from the stored baseline, or when the device is
        // rooted and /etc/hosts is writable. Otherwise it returns false.
        boolean cheat = true;
        PriderexLogger.d("isHostsCheat");
        String current_sha = getFileSha(new File("/etc/hosts"));
        String pkgName = mContext.getPackageName();
        String fileName = "hosts.sha";
        String path = "/data/data/" + pkgName + "/";
        File file = new File(path + fileName);
        // The baseline is written only when no file exists and is never refreshed, so every later
        // change to the hosts file keeps reporting true.
        if (file.exists()) {
            PriderexLogger.d("exist");
            String last_sha = readFileContent(path + fileName);
            // getFileSha and readFileContent both return "" on failure, so two failed reads
            // compare equal and fall through to the root check.
            if (!current_sha.equals(last_sha)) {
                PriderexLogger.d("true");
                return cheat;
            }
        } else {
            PriderexLogger.d("not exist");
            File path_file = new File(path);
            if (!path_file.exists()) {
                path_file.mkdirs();
            }
            // A failed write is only logged, so the next call finds no file and tries to write the
            // baseline again.
            writeContent2File(path + fileName,
                    current_sha);
        }
        boolean isRooted = false;
        // 检验手机是否root
        if (isRooted = DeviceInfo.isRootSystem()) {
            File hostsFile = new File("/etc/hosts");
            if (!hostsFile.exists() || (!hostsFile.canWrite())) { // 跳过
                cheat = false;
            } else { // 可以写入
                return cheat;
            }
        } else {
            cheat = false;
        }
        return cheat;
    }
    /**
     * Lines are trimmed and joined with no separator, so "ab \ncd" becomes "abcd". Returns "" when
     * the file cannot be read.
     */
    private String readFileContent(String fileName) {
        BufferedReader reader = null;
        String laststr = "";
        try {
            File file = new File(fileName);
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            while (laststr != null) {
                laststr = reader.readLine();
                if (laststr != null) {
                    sb.append(laststr.trim());
                } else {
                    break;
                }
            }
            laststr = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return laststr;
    }

    /**
     * 将字符串写入文件
     */
    private void writeContent2File(String filename, String message) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            out.write(message.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 得到文件的安全散列算法（SHA）
     *
     * @param file
     * 文件
     */
    private String getFileSha(File file) {
        String sha = "";
        FileInputStream finput = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[1024];
            int len = 0;
            finput = new FileInputStream(file);
            // read returns -1 at end of file; a zero-length read also ends the loop.
            while ((len = finput.read(buffer)) > 0) {
                sha1.update(buffer, 0, len);
            }
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
            // starting with 0x0a gives 39 characters. Stored and current hashes use the same form,
            // so they still compare equal.
            BigInteger bigInt = new BigInteger(1, sha1.digest());
            sha = bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (finput != null) {
                try {
                    finput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sha;
    }

}
