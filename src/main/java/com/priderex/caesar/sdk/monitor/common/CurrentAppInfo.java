package com.priderex.caesar.sdk.monitor.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priderex.caesar.sdk.util.SignUtils;

import org.json.JSONObject;

/**
 * The facts about this app that every monitor report carries as "currentAppInfo".
 */
public class CurrentAppInfo {

    /**
     * Keys as AppInfoProvider.getApp uses them: appPackage, appName, appVersion, appVersionCode and
     * appCerFin (MD5 of the signing certificate). A failed lookup leaves the keys after it out.
     */
    public JSONObject getCurrentAppInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            json.put("appPackage", packageName);
            json.put("appName", pinfo.applicationInfo.loadLabel(pm).toString());
            json.put("appVersion", pinfo.versionName);
            json.put("appVersionCode", pinfo.versionCode);
            json.put("appCerFin", SignUtils.getSignMd5(context, packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
