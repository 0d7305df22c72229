/*
 * Background task that compares the dynamic version in a server JSON with the one currently loaded
 * and, when they differ, fetches the dex file and the native library for the current ABI into the
 * SDK folder. Each file is checked against its MD5 after download. Both must end up ready before
 * DOWNLOAD_SUCCESS is posted to the handler with a JSON of the new versions and hashes; otherwise
 * nothing is sent. A file is skipped when its version equals the built-in one or when a valid copy
 * already exists.
 */
package com.priderex.caesar.sdk.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.dload.DloadUtils;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.util.DownloadHelper;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PriderexLoadRunnable implements Runnable {

    private Handler handler;

    private String appId;
    private String appKey;
    private String versionData;

    /**
     * Leaves handler and versionData null, so run has nothing to parse and ends in its catch
     * without sending a message.
     */
    public PriderexLoadRunnable() {

    }

    public PriderexLoadRunnable(Handler handler, String appId, String appKey, String versionData) {
        this.handler = handler;
        this.appId = appId;
        this.appKey = appKey;
        this.versionData = versionData;
    }

    @Override
    public void run() {

        try {
            JSONObject versionObj = new JSONObject(versionData);
            String dynamicVersion = versionObj.optString("dynamic_version");
            // An empty dynamic_version, or one equal to the loaded version, means no downloads and
            // no message.
            if (!TextUtils.isEmpty(dynamicVersion) && !dynamicVersion.equals(PriderexDloadController.getCurrentVersion())) {
                PriderexLogger.d("start download new dynamic version:" + dynamicVersion);

                DownloadHelper downloadHelper = new DownloadHelper();

                String dexVersion = versionObj.optString("dex_version");
                String dexUrl = versionObj.optString("dex_url");
                String dexMd5 = versionObj.optString("dex_md5");

                // The dex is handled first, but the library download still runs when the dex
                // fails; only the combined result below decides whether a message is sent.
                boolean dexFlag = downloadDexFile(dexUrl, dexMd5, dexVersion, downloadHelper);
                PriderexLogger.d("dex version check status:" + dexFlag);


                String soUrl = "";
                String soMd5 = "";
                String soVersion = versionObj.optString("so_version");
                String abi = PriderexDloadController.mCurrentAbi;
                // Maps each ABI to its JSON keys, for example x32 reads the so_x86 fields. Any
                // other ABI leaves the URL and MD5 empty, so downloadSoFile returns false, and a
                // null ABI makes the switch throw into the outer catch.
                switch (abi) {
                    case "arm32":
                        soMd5 = versionObj.optString("so_arm_md5");
                        soUrl = versionObj.optString("so_arm_url");
                        break;
                    case "arm64":
                        soMd5 = versionObj.optString("so_arm64_md5");
                        soUrl = versionObj.optString("so_arm64_url");
                        break;
                    case "x64":
                        soMd5 = versionObj.optString("so_x64_md5");
                        soUrl = versionObj.optString("so_x64_url");
                        break;
                    case "x32":
                        soMd5 = versionObj.optString("so_x86_md5");
                        soUrl = versionObj.optString("so_x86_url");
                        break;
                }
                boolean soFlag = downloadSoFile(soUrl, soMd5, soVersion, abi, downloadHelper);
                PriderexLogger.d("so version check status:" + soFlag);

                // Both files must be ready; on any failure the handler is never told, so the
                // caller sees nothing rather than an error.
                if (dexFlag && soFlag) {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.DOWNLOAD_SUCCESS;
                    Bundle bundle = new Bundle();
                    JSONObject version = new JSONObject();
                    // A put failure is only printed; the message is still sent with whatever
                    // fields were added.
                    try {
                        version.put("dynamic_version", dynamicVersion);
                        version.put("dex_version", dexVersion);
                        version.put("dex_md5", dexMd5);
                        version.put("so_version", soVersion);
                        version.put("so_md5", soMd5);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The receiver reads the new versions and hashes from the "version_info" key.
                    bundle.putString("version_info", version.toString());
                    PriderexLogger.d("latest version info is:" + version.toString());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the URL, MD5 or version is empty. It returns true without downloading
     * when the version matches the built-in one or a file with the right MD5 already exists.
     * Otherwise it downloads and re-checks the MD5, and any non-zero download status gives false.
     */
    private boolean downloadDexFile(String dexUrl, String dexMd5, String dexVersion, DownloadHelper downloadHelper) {
        boolean isReady = false;
        if (!TextUtils.isEmpty(dexMd5) && !TextUtils.isEmpty(dexUrl) && !TextUtils.isEmpty(dexVersion)) {
            if (!"8.0.6.1".equals(dexVersion)) {
                PriderexLogger.d("start download new dex version:" + dexVersion + ", dexMd5:" + dexMd5);
                String floder = PriderexDloadController.mSdkFloder;
                String fileName = PriderexDloadController.getDexFileName(dexVersion);
                if (!DloadUtils.checkFileValid(floder + File.separator + fileName, dexMd5)) {
                    int statu = downloadHelper.downFile(dexUrl, floder, fileName);
                    if (statu == 0) {
                        PriderexLogger.d("dex version download success");
                        isReady = DloadUtils.checkFileValid(floder + File.separator + fileName, dexMd5);
                    }
                } else {
                    isReady = true;
                }
            } else {
                isReady = true;
            }
        }
        return isReady;
    }

    /**
     * Same rules as downloadDexFile, except that the file goes into an ABI subfolder of the SDK
     * folder, created first if it is missing, and the version is compared against the built-in
     * library version.
     */
    private boolean downloadSoFile(String soUrl, String soMd5, String soVersion, String abi, DownloadHelper downloadHelper) {
        boolean isReady = false;
        if (!TextUtils.isEmpty(soMd5) && !TextUtils.isEmpty(soUrl) && !TextUtils.isEmpty(soVersion)) {
            if (!"5.5.8".equals(soVersion)) {
                String floder = PriderexDloadController.mSdkFloder + File.separator + abi;
                File floderDir = new File(floder);
                if (!floderDir.exists()) {
                    floderDir.mkdirs();
                }
                String fileName = PriderexDloadController.getSoFileName(soVersion);
                // An existing file with a matching MD5 counts as ready, so an earlier complete
                // download is never fetched again.
                if (!DloadUtils.checkFileValid(floder + File.separator + fileName, soMd5)) {
                    PriderexLogger.d("start download new so version:" + soVersion + ", soUrl:" + soUrl);
                    int statu = downloadHelper.downFile(soUrl, floder, fileName);
                    if (statu == 0) {
                        PriderexLogger.d("so version download success");
                        isReady = DloadUtils.checkFileValid(floder + File.separator + fileName, soMd5);
                    }
                } else {
                    isReady = true;
                }
            } else {
                isReady = true;
            }
        }

        return isReady;
    }

}
