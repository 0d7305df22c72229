/*
 * Gathers installed-package data from PackageManager into AppInfo objects or JSON for reporting.
 * getAllApps(boolean) collects user apps, capped at three unless installChange is true. While
 * scanning, it sets the static CheckUtil.isAutoPkg when a package name contains an entry of a
 * fixed list. It sets this instance's isYunPhone when a package name or label contains a pSet
 * entry and the install time is a whole second. The other listing methods differ in which apps
 * they keep and which fields they fill, such as signature digests or an APK file MD5; filterApp
 * decides what counts as a system app.
 */
package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priderex.caesar.sdk.monitor.monitor.CheckUtil;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoProvider {
	private Context context;

	/**
	 * The log tag is taken from AppInfo, so log lines from this class appear under that name.
	 */
	private static final String TAG=AppInfo.class.getSimpleName();

	/**
	 * Seeded in initData and replaceable through setNewPkgSet; entries are matched as substrings
	 * of package names and app labels.
	 */
	private Set<String> pSet=new HashSet<String>();//云手机包名集合

	/**
	 * Only getAllApps(boolean) sets this, and nothing here resets it, so once true it stays true
	 * for this instance.
	 */
	private boolean isYunPhone=false;//是否是云手机

	private PackageManager packageManager ;
	public AppInfoProvider(Context context) {
		super();
		this.context=context;
		packageManager=context.getPackageManager();
		initData();

	}

	/**
	 * Each entry is decoded with the platform Base64 and turned into text with the default
	 * charset.
	 */
	private void initData(){
		pSet.add(new String(android.util.Base64.decode("Y29tLmxvbmdlbmU=",android.util.Base64.DEFAULT)));
		pSet.add(new String(android.util.Base64.decode("Y29tLnJvY2tjaGlw",android.util.Base64.DEFAULT)));
		pSet.add(new String(android.util.Base64.decode("YW5kcm9pZC5yb2NrY2hpcA==",android.util.Base64.DEFAULT)));
		pSet.add(new String(android.util.Base64.decode("5LqR5omL5py65qGM6Z2i",android.util.Base64.DEFAULT)));
		pSet.add(new String(android.util.Base64.decode("bWUuaGFpbWEuYnVncmVwb3J0",android.util.Base64.DEFAULT)));
		pSet.add(new String(android.util.Base64.decode("Y29tLmN5amguZGR5",android.util.Base64.DEFAULT)));

	}

	public boolean isYunPhone(){
		return isYunPhone;
	}

	/**
	 * Replaces the seeded entries instead of adding to them; the set is kept by reference, so
	 * later changes made by the caller affect matching.
	 */
	public void setNewPkgSet(Set<String> set) {
		this.pSet = set;
	}

	/**
	 * On any failure, such as a package that is not installed, returns the object filled up to
	 * that point, which may be empty.
	 */
	public JSONObject getApp(String packageName) {
		JSONObject j = new JSONObject();
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
			String versionName = pinfo.versionName;
			ApplicationInfo ai = pinfo.applicationInfo;
			String appName = ai.loadLabel(packageManager).toString();
			String appFile = ai.sourceDir;
			long lastModifyTime = new File(appFile).lastModified();
			j.put("appPackage", packageName);
			j.put("appName", appName);
			j.put("appVersion", versionName);
			j.put("appCerFin", SignUtils.getSignMd5(context, packageName));
			if (filterApp(ai)) {
				j.put("isSystem", "Y");
			} else {
				j.put("isSystem", "N");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return j;
	}

	@SuppressLint("NewApi")
	public List<AppInfo> getAllApps(boolean installChange) {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		// When this flag is false, the method returns an empty list and neither detection flag is
		// updated.
		boolean canCollectAppList = (Boolean) StringUtil.getParam(context, "can_collect_app_list", true);
		if(!canCollectAppList){
			return apps;
		}
		List<PackageInfo> packinfos = packageManager.getInstalledPackages(0);
		int userAppCount = 0;
		String packageName = null;
		for (PackageInfo pinfo : packinfos) {
			// The check comes at the top of the loop. Once three user apps are collected and
			// installChange is false, the method returns before examining later packages. For
			// example, if the third user app is the 10th package, packages 11 onward are never
			// scanned by either detection check.
			if(!installChange&&userAppCount>=3){
				return apps;
			}
			AppInfo myAppInfo = new AppInfo();
			packageName=pinfo.packageName;
			long installedTime=pinfo.firstInstallTime;
			long updateTime=pinfo.lastUpdateTime;
			String varsionName=pinfo.versionName;
			ApplicationInfo ai = pinfo.applicationInfo;


			// A substring match on the package name; once set, the static flag is never cleared
			// here.
			if (!CheckUtil.isAutoPkg) {
				if (packageName.contains("com.zidongdianji") || packageName.contains("com.lmiot.autotool")
						|| packageName.contains("simplehat.clicker") || packageName.contains("com.stickers.autoclicker")
						|| packageName.contains("com.zlfcapp.auto") || packageName.contains("com.ksxkq.autoclick")
						|| packageName.contains("com.weimobi.ac") || packageName.contains("com.beikenet.diandian")
						|| packageName.contains("com.bj.pmzddj") || packageName.contains("ac.click.ming")
						|| packageName.contains("com.x2.clicker") || packageName.contains("com.granules") || packageName.contains("com.prohero.macro")){
					CheckUtil.isAutoPkg = true;
				}
			}



			String appName = ai.loadLabel(packageManager).toString();
			if(!isYunPhone){
				for(String cm:pSet){
					if(packageName.contains(cm)||appName.contains(cm)){
						// A pSet match alone is not enough: firstInstallTime must also be
						// divisible by 1000 ms. For example, 1500000000000 matches but
						// 1500000000123 does not.
						if(installedTime%1000L == 0){
							isYunPhone=true;//模糊匹配云手机APP包名
							break;
						}
					}
				}
			}



			// Only non-system apps are added and counted toward the cap, but system apps still
			// pass through both detection checks above.
			if(!filterApp(ai)) {
				String appFile = ai.sourceDir;
				long lastModifyTime = new File(appFile).lastModified();

				myAppInfo.setPackageName(packageName);
				myAppInfo.setAppName(appName);
				myAppInfo.setInstalledTime(installedTime);
				myAppInfo.setUpdateTime(updateTime);
				myAppInfo.setLastModified(lastModifyTime);
				// A null version name becomes "" here, unlike in the other listing methods.
				myAppInfo.setVersionName(varsionName==null?"":varsionName);

				myAppInfo.setSystemApp(false);
				apps.add(myAppInfo);
				userAppCount++;
			}
		}
		return apps;
	}

	@SuppressLint("NewApi")
	public List<AppInfo> getAllApps() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		String selfPackageName=context.getPackageName();
		List<PackageInfo> packinfos = packageManager.getInstalledPackages(0);
		for (PackageInfo pinfo : packinfos) {
			AppInfo myAppInfo = new AppInfo();
			String packageName=pinfo.packageName;
			long installedTime=pinfo.firstInstallTime;
			long updateTime=pinfo.lastUpdateTime;
			String varsionName=pinfo.versionName;
			ApplicationInfo ai = pinfo.applicationInfo;
			String appName = ai.loadLabel(packageManager).toString();
			String appFile = ai.sourceDir;
			long lastModifyTime = new File(appFile).lastModified();
			myAppInfo.setPackageName(packageName);
			myAppInfo.setAppName(appName);
			myAppInfo.setInstalledTime(installedTime);
			myAppInfo.setUpdateTime(updateTime);
			myAppInfo.setLastModified(lastModifyTime);
			myAppInfo.setVersionName(varsionName);
			myAppInfo.setAppCerFingerprint(SignUtils.getSignMd5(context, packageName));
			if (filterApp(ai)) {
				myAppInfo.setSystemApp(true);
	        }
			else {
				myAppInfo.setSystemApp(false);
			}
			if(!selfPackageName.equals(packageName)){
				apps.add(myAppInfo);
			}
		}
		return apps;
	}
	
	/**
	 * Keeps user apps only and hashes each APK at sourceDir, reading the whole file per app. It
	 * records the signature fingerprint rather than its MD5.
	 */
	public List<AppInfo> getAllAppsWithMd5() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		List<PackageInfo> packinfos = packageManager.getInstalledPackages(0);
		for (PackageInfo pinfo : packinfos) {
			AppInfo myAppInfo = new AppInfo();
			String packageName=pinfo.packageName;
			String varsionName=pinfo.versionName;
			ApplicationInfo ai = pinfo.applicationInfo;
			if(!filterApp(ai)) {
	
				String appName = ai.loadLabel(packageManager).toString();
				String appFile = ai.sourceDir;
				long installedTime=pinfo.firstInstallTime;
				long updateTime=pinfo.lastUpdateTime;
				long lastModifyTime = new File(appFile).lastModified();
				myAppInfo.setInstalledTime(installedTime);
				myAppInfo.setUpdateTime(updateTime);
				myAppInfo.setLastModified(lastModifyTime);
				
				myAppInfo.setFileMd5(MD5Util.md5sum(appFile));
				myAppInfo.setPackageName(packageName);
	
				myAppInfo.setAppName(appName);
				myAppInfo.setVersionName(varsionName);
				myAppInfo.setAppCerFingerprint(SignUtils.getSignFingerprintByPackageName(context, packageName));
				myAppInfo.setSystemApp(false);
				
				apps.add(myAppInfo);
			}
		}
		return apps;
	}
	
	/**
	 * Filter system app.
	 *
	 * @param info
	 *            the info
	 * @return true, if successful
	 */
	public boolean filterApp(ApplicationInfo info) {
		// An updated system app counts as a user app, and only system-image apps that were never
		// updated return true. For example, a preinstalled app updated later has both flags set
		// and returns false.
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return false;
		} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each element is put at its list index, so array order matches list order; an entry whose put
	 * fails is logged and skipped.
	 */
	public String getJSONArrayString(List<AppInfo> as){
        JSONArray ja= new JSONArray();
        int len = as.size();
        for(int i=0;i<len;i++){
        	AppInfo app = as.get(i);
        	JSONObject j = app.getJSONObject();
        	try{
                ja.put(i, j);
        	}catch(JSONException e){
    			PriderexLogger.e(TAG, TAG, e);
        	}
        }
        return ja.toString();
    }
	
	/**
	 * Builds the same array as getJSONArrayString but returns the JSONArray instead of its text.
	 */
	public JSONArray getJSONArray(List<AppInfo> as){
        JSONArray ja= new JSONArray();
        int len = as.size();
        for(int i=0;i<len;i++){
        	AppInfo app = as.get(i);
        	JSONObject j = app.getJSONObject();
        	try{
                ja.put(i, j);
        	}catch(JSONException e){
    			PriderexLogger.e(TAG, TAG, e);
        	}
        }
        return ja;
    }
	
	/**
	 * Same indexing as getJSONArray, but each element comes from getJSONObject4Monitor instead of
	 * getJSONObject.
	 */
	public JSONArray getJSONArray4Monitor(List<AppInfo> as){
        JSONArray ja= new JSONArray();
        int len = as.size();
        for(int i=0;i<len;i++){
        	AppInfo app = as.get(i);
        	JSONObject j = app.getJSONObject4Monitor();
        	try{
                ja.put(i, j);
        	}catch(JSONException e){
    			PriderexLogger.e(TAG, TAG, e);
        	}
        }
        return ja;
    }
}
