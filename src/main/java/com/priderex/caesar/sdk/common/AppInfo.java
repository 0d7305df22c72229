package com.priderex.caesar.sdk.common;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installed app, as AppInfoProvider fills it. Keys of its JSON forms follow
 * AppInfoProvider.getApp: appPackage, appName, appVersion, appCerFin, isSystem ("Y"/"N").
 */
public class AppInfo {
	private static final String TAG = AppInfo.class.getSimpleName();

	private String packageName;
	private String appName;
	private String versionName;
	private long installedTime;
	private long updateTime;
	private long lastModified;
	private String appCerFingerprint;
	private String fileMd5;
	private boolean systemApp;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setAppCerFingerprint(String appCerFingerprint) {
		this.appCerFingerprint = appCerFingerprint;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	/**
	 * The entry of "installed_apps" in the device id request: package, name, version and times.
	 */
	public JSONObject getJSONObject() {
		JSONObject j = new JSONObject();
		try {
			j.put("appPackage", packageName);
			j.put("appName", appName);
			j.put("appVersion", versionName);
			j.put("installedTime", installedTime);
			j.put("updateTime", updateTime);
			j.put("lastModified", lastModified);
			j.put("isSystem", systemApp ? "Y" : "N");
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "getJSONObject", e);
		}
		return j;
	}

	/**
	 * The monitor's form: getJSONObject plus the certificate fingerprint and the APK's md5.
	 */
	public JSONObject getJSONObject4Monitor() {
		JSONObject j = getJSONObject();
		try {
			j.put("appCerFin", appCerFingerprint);
			j.put("fileMd5", fileMd5);
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "getJSONObject4Monitor", e);
		}
		return j;
	}
}
