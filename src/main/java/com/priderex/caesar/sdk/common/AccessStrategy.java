/*
 * Keeps a key/value JSON record on external storage, spread over several files by
 * NativeStoreStrategy, and uses it to detect first runs and changes in device attributes. Reads go
 * getStroedContent, then decodeJSONVersion3_4, then JSONObject. Each file is Properties text whose
 * "dst" entry holds one part, and splitArray joins the parts back together. Writes merge new pairs
 * into the decoded JSON, encode it, split it into partNum parts and store part i in file i. The
 * files are keyed by the decimal hashCode of PriderexDidController.HOST_URL, and type selects
 * which file set is used.
 */
package com.priderex.caesar.sdk.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 通用策略集合类
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AccessStrategy {

	private static final String TAG = AccessStrategy.class.getSimpleName();
	
	private static final String KEY = "dst";
	/**
	 * Number of parts that content is split into on write; the same count is given to splitArray
	 * on read.
	 */
	private static final int partNum = 5;
	
	// 历史默认的地址（分开）
	private static final String[] DEFAULT_DEVICEID_HOST_URLS_PREFIX = {"",
			"https://pws.alpha.example/did",
			"https://pws.beta.example/did",
			"http://cloud.beta.example/did",
			"http://did.beta.example",
			"https://cloud-did.alpha.example/did"};
	
	// 历史默认的地址
	private static final String[] DEFAULT_DEVICEID_HOST_URLS = {
			"https://pws.alpha.example/did",
			"https://pws.beta.example/did",
			"http://cloud.beta.example/did",
			"http://did.beta.example",
			"https://cloud-did.alpha.example/did"};

	/**
	 * Exact, case-sensitive match against the unprefixed list; both callers test url for null and
	 * empty before calling, so url is non-null here.
	 */
	private static boolean isDefaultDeviceIdHostUrl(String url) {
		boolean result = false;
		for (String temp : DEFAULT_DEVICEID_HOST_URLS) {
			if (url.equals(temp)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the raw text of each storage file for this type; the list size sets how many parts
	 * getStroedContent reads and saveStroedContent writes.
	 */
	private static ArrayList<String> getFileListValues3_4(int type, Context context) {
		String rootPath = getCachdir(context);
		String codeUrl = ""+PriderexDidController.HOST_URL.hashCode();
		return NativeStoreStrategy.getFileListValues3_4(rootPath, codeUrl, type);
	}

	
	/**
	 * With a null context the external storage root is returned. The app-specific external files
	 * dir is used only when the app targets Q or later and also runs on Q or later. For example,
	 * an app with targetSdk 28 on an Android 10 device still gets the root.
	 */
	public static String getCachdir(Context ctx) {
		if (ctx == null) {
			return Environment.getExternalStorageDirectory().toString();
		}
		else if(ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				 return ctx.getExternalFilesDir("").getAbsolutePath();
		}else{
			return Environment.getExternalStorageDirectory().toString();
		}
	}

	/**
	 * 删除本地存储
	 * @param type
	 */
	public static void deleteFileList3_4(int type, Context ctx) {
		// Any exception from the lookup or the delete is logged and swallowed, so callers get no
		// failure signal.
		try {
			String rootPath = getCachdir(ctx);
			String codeUrl = ""+PriderexDidController.HOST_URL.hashCode();
			NativeStoreStrategy.deleteFileList3_4(rootPath, codeUrl, type);
		}catch(Exception e){
			PriderexLogger.e(TAG, "deleteFileList3_4", e);
		}
	}

	
	/**
	 * pos is the part index; the hash-derived name matches the one used on read, so writes land in
	 * the files that getFileListValues3_4 returns.
	 */
	private static void saveFile3_4(String saveValue, int pos, int type, Context context) {
		String rootPath = getCachdir(context);
		String fileName = ""+ PriderexDidController.HOST_URL.hashCode();
		NativeStoreStrategy.saveFile3_4(rootPath, saveValue, pos, fileName, type);
	}


	// 判断应用程序是否是第一次安装（通过读取已存储的值来判断）
	private static boolean isFirstInstalled(Context context, String key, int type) {
	    // getStoredValue returns null when storage is empty or unparseable, and "" when the key is
	    // absent from the JSON; both count as a first install.
	    String value = getStoredValue(context, key, type);
	    if (value == null || "".equals(value)) {
	        return true;
	    } else {
	    	return false;
	    }    
	}
	
	/**
	 * 判断SDK是否是第一次（通过读取已存储的值来判断）
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isFirstInstalled(Context context, int type) {
		// Reports true until something stores "app_type" through saveStoredValue.
		return isFirstInstalled(context, "app_type", type);
	}

	/**
	 * Returns a JSON string of differences from the stored record. A changed key maps to its old
	 * stored value, and a key new to storage with a non-empty value maps to "" and is saved.
	 * Changed values are not written back, so they keep being reported on later calls. For
	 * example, stored {brand:A} and now {brand:B, cpu:x} give {"brand":"A","cpu":""} and store
	 * cpu=x. Returns "" when nowValues is null.
	 */
	public static String getKeyParams(Context ctx, Map<String, String> nowValues, int type) {

		String result="";
		Map<String,String> changelist=new HashMap<String,String>();
		Map<String,String> savelist=new HashMap<String,String>();
		JSONObject json=new JSONObject();
		Map<String,String> originaList=getSaveMap(ctx,type);
		// getSaveMap returns an empty map rather than null, so this branch runs whenever nowValues
		// is non-null; with nothing stored, every non-empty value counts as new.
		if (nowValues!=null&&originaList!=null) {
			if (nowValues.containsKey("uuid")) {
				// Mutates the caller's map: uuid is removed from it, not just skipped.
				nowValues.remove("uuid");
			}
			for (String key : nowValues.keySet()) {
				if (originaList.containsKey(key)) {//包含此参数
					// Stored values come from getString and are non-null; a current value of null
					// fails equals and is reported as changed.
					if (!originaList.get(key).equals(nowValues.get(key))) {//参数改变了
						try {
							json.put(key, originaList.get(key));
						} catch (JSONException e) {
							PriderexLogger.e(TAG, "getKeyParams", e);
						}
					}
				}else{
					if (nowValues.get(key)!=null&&!"".equals(nowValues.get(key))) {//新增参数
						try {
							json.put(key, "");
						} catch (JSONException e) {
							PriderexLogger.e(TAG, "getKeyParams", e);
						}
						savelist.put(key, nowValues.get(key));
					}
				}
			}
		if (!savelist.isEmpty()) {//保存新增参数
			saveStoredValue(ctx,savelist,type);
		}

		PriderexLogger.e(TAG, "changelist"+json.toString());
		result=json.toString();
		}
		return result;
	}

	/**
	 * Uses the same comparison as getKeyParams, but only keys in initChangeKeySet are considered,
	 * including for saving. It returns null instead of an object when nowValues is null or nothing
	 * is stored yet, so a first run reports nothing and saves nothing.
	 */
	public static JSONObject getKeyParamsJSON(Context ctx, Map<String, String> nowValues, int type) {

		Map<String,String> changelist=new HashMap<String,String>();
		Map<String,String> savelist=new HashMap<String,String>();
		JSONObject json=new JSONObject();
		Map<String,String> originalList=getSaveMap(ctx,type);
		if (nowValues!=null&&originalList!=null&&originalList.size()!=0) {
			if (nowValues.containsKey("uuid")) {
				nowValues.remove("uuid");
			}
			Set<String> keyset=initChangeKeySet();

			for (String key : nowValues.keySet()) {

				if (keyset.contains(key)) {

					if (originalList.containsKey(key)) {//包含此参数

						if (!originalList.get(key).equals(nowValues.get(key))) {//参数改变了
							try {
								json.put(key, originalList.get(key));
							} catch (JSONException e) {
								PriderexLogger.e(TAG, "getKeyParamsJSON", e);
							}
						}
					}else{
						if (nowValues.get(key)!=null&&!"".equals(nowValues.get(key))) {//新增参数
							try {
								json.put(key, "");
							} catch (JSONException e) {
								PriderexLogger.e(TAG, "getKeyParamsJSON", e);
							}
							savelist.put(key, nowValues.get(key));
						}
					}

				}
			}
			if (!savelist.isEmpty()) {//保存新增参数
				saveStoredValue(ctx,savelist,type);
			}

			keyset.clear();
			PriderexLogger.e(TAG, "changelist"+json.toString());
		}else {
			json=null;
		}
		return json;
	}
	
	/**
	 * Builds a new set on each call, holding the hardware and identity attribute names whose
	 * changes getKeyParamsJSON reports.
	 */
	private static Set<String> initChangeKeySet(){
		
		 Set<String> keyset=new HashSet<String>();
		 keyset.add("android_id");
		 keyset.add("android_serialno");
		 keyset.add("board");
		 keyset.add("brand");
		 keyset.add("camera_count");
		 keyset.add("camera_size");
		 keyset.add("cpu");
		 keyset.add("cpu_count");
		 keyset.add("cpu_name");
		 keyset.add("device");
		 keyset.add("disk_space");
		 keyset.add("display");
		 keyset.add("fingerprint");
		 keyset.add("host_name");
		 keyset.add("imei_code");
		 keyset.add("mac_address");
		 keyset.add("manufacturer");
		 keyset.add("phone_no");
		 keyset.add("platform");
		 keyset.add("product");
		 keyset.add("screen_res");
		 keyset.add("serialnumber");
		 keyset.add("sim_imsi");
		 return keyset;
	}
	
	/**
	 * Returns an empty map when storage is empty or not JSON; ""+content turns a null into the
	 * text "null", which fails to parse and is only logged.
	 */
	private static Map<String,String> getSaveMap(Context ctx,int type) {
		
		Map<String,String>valuesMap=new HashMap<String,String>();
		try {
			String content = getStroedContent(type, ctx);
			content=NativeStoreStrategy.decodeJSONVersion3_4(""+content);

			JSONObject json=new JSONObject(content);
			Iterator<String> it=json.keys();
			while (it.hasNext()) {
				String key =it.next();
				valuesMap.put(key, json.getString(key));
			}
			
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "getSaveMap", e);
		}
		return valuesMap;
	}
	
	/**
	 * Calls getInfoMapLocal twice. nowList is only read, while keys whose value is null or empty
	 * are removed from changelist, so the result holds only non-empty entries, without uuid.
	 */
	public static Map<String,String> getKeyInfo(Context ctx) {
		
		HmMobileClientStub hms = HmMobileClientStub.getInstance(ctx);
		Map<String,String>nowList=hms.getInfoMapLocal();
		Map<String,String>changelist=hms.getInfoMapLocal();
		if (changelist.containsKey("uuid")) {
			changelist.remove("uuid");
		}
		if (nowList!=null) {
			for (String key : nowList.keySet()) {
				if (nowList.get(key)!=null&&!"".equals(nowList.get(key))) {
				
				
				}else {
					changelist.remove(key);
				}
				
			} 
		}
		
		return changelist;
		
	}

	/**
	 * 取出已存储的值
	 * 
	 * @param context
	 * @return
	 */
	public static String getStoredValue(Context context, String key, int type) {
		// Returns null when storage is empty or unparseable, because the map has no entry, and ""
		// when the JSON lacks the key.
		String value = "";
		List<String> keys = new ArrayList<String>();
		keys.add(key);
		Map<String,String> map=getStoredValue(context,keys,type);
		value = map.get(key);
		
		return value;
	}
	
	
	/**
	 * 将多个字段元素从本地存储中取出
	 * @param context
	 * @param keys
	 * @param type
	 * @return
	 */
	public static Map<String,String> getStoredValue(Context context, List<String> keys, int type){
		// Every requested key gets an entry, "" if it is absent from the JSON. The map stays empty
		// when storage is empty or the JSON fails to parse.
		HashMap<String,String> map= new HashMap<String,String>();
		String jstr =getStroedContent(type, context);
		jstr = NativeStoreStrategy.decodeJSONVersion3_4(jstr);
		
		if(!"".equals(jstr)&&jstr!=null){
			try{
				JSONObject jobj = new JSONObject(jstr);
				String value;
				String key;
				int count = keys.size();
				for(int i=0;i<count;i++){
					value = "";
					key = keys.get(i);
					if(jobj.has(key)){
						value = jobj.getString(key);
					}
					map.put(key, value);
				}
			}catch(JSONException e){
				PriderexLogger.e(TAG, "getStoredValue", e);
			}
		}
		return map;
	}
	
	 /**
	  * Reads each file as Properties text and takes its part from a "dst" key. didHostUrl stays
	  * "", so the first branch runs and prefixes are tried in array order. The leading "" makes
	  * plain "dst" win, and the "dst"+URL keys serve as fallbacks. An empty file gives "", and an
	  * IOException leaves that part null.
	  */
	 private static String getStroedContent(int type, Context context){

		String didHostUrl = "";
		ArrayList<String> fileValues = getFileListValues3_4(type,context);	
		int fileCount = fileValues.size();
		String[] parts = new String[fileCount];
		String fileValue;
		StringReader sr;
		Properties p;
		String valueStr;
		for(int i=0;i<fileCount;i++){
			fileValue = fileValues.get(i);
			 try{
				 if(fileValue!=null&&!"".equals(fileValue)) {
					 sr = new StringReader(fileValue);
					 p = new Properties();
					 p.load(sr);
					 String keyunique = "dst";
					 valueStr = "";
					 if (didHostUrl == null || "".equals(didHostUrl) || isDefaultDeviceIdHostUrl(didHostUrl)) {
						 for (String prefix : DEFAULT_DEVICEID_HOST_URLS_PREFIX) {
							 valueStr = p.getProperty(keyunique + prefix, "");
							 if (!TextUtils.isEmpty(valueStr)) {
								 break;
							 }
						 }
					 } else {
						 valueStr = p.getProperty(keyunique + didHostUrl, "");
					 }
					 parts[i] = valueStr;
					 sr.close();
				 }else {
					 parts[i]="";
				 }
			 }catch(IOException e){
				PriderexLogger.e(TAG, "getStroedContent", e);
			}
		}
			String[] orignialArray = new String[parts.length];
			// Passes the collected parts to splitArray, which returns the joined content and fills
			// orignialArray with the parts that are saved back below.
			String targetStr = NativeStoreStrategy.splitArray(parts, partNum, orignialArray);
		//targetStr不为空时，重新保存整理后的分段内容
		if (targetStr!=null&&!"".equals(targetStr)) {
			// Reading therefore also rewrites the files, and saveStroedContent skips the write
			// when the first rebuilt part is empty.
			saveStroedContent(orignialArray, type, context);
		}

		return targetStr;
     }
    
	
	
	/**
	 * 将单个键值存入本地存储
	 * @param context
	 * @param value
	 * @param key
	 * @param type
     */
	public static void saveStoredValue(Context context, String value, String key, int type) {
		// Wraps one pair in a map so the single-key save follows the same merge path.
		Map<String, String> map = new HashMap<>();
		map.put(key, value);
		saveStoredValue(context, map, type);
	}
	   
	/**
	 * Read-modify-write: new pairs are merged into the existing stored JSON, so keys not in map
	 * are kept. Stored content that is not JSON, which the readers see as empty, is replaced by
	 * the new pairs.
	 */
	public static void saveStoredValue(Context context, Map<String,String> map, int type){
		
		// An empty map skips even the read, so no files are touched.
		if(!map.isEmpty()){
			String jstr =getStroedContent(type, context);
			jstr =NativeStoreStrategy.decodeJSONVersion3_4(jstr);
			
			String content = "";
			try{
				JSONObject jobj = new JSONObject();
				if(jstr!=null&&!"".equals(jstr)){
					try{
		                jobj = new  JSONObject(jstr);
					}catch(JSONException e){
						PriderexLogger.e(TAG, "saveStoredValue", e);
					}
				}
				Set<Map.Entry<String,String>> entries = map.entrySet();
				Iterator<Map.Entry<String, String>> it = entries.iterator();
				Map.Entry<String,String> entry;
				String key;
				String temp;
				while(it.hasNext()){
					entry = it.next();
					key = entry.getKey();
					// ""+key turns a null key into "null", because JSONObject.put rejects a null
					// name.
					temp = ""+key;
					jobj.put(temp, entry.getValue());
				}
				content = jobj.toString();
				content =NativeStoreStrategy.encodeJSONVersion3_4(""+content);
			}catch(JSONException e){
				PriderexLogger.e(TAG, "saveStoredValue", e);
			}
			String[] parts = NativeStoreStrategy.splitString(content, partNum);
			saveStroedContent(parts, type, context);
		}
     }
	
	 /**
	  * Nothing is written when the first part is null or empty. Each file's other properties are
	  * loaded and kept; only the "dst" entry is replaced. parts must have at least as many entries as
	  * there are files.
	  */
	 private static void saveStroedContent(String[] parts, int type, Context context){
		if(parts[0]!=null&&!"".equals(parts[0])){
			String didHostUrl = "";
			ArrayList<String> fileValues = getFileListValues3_4(type,context);
			int fileCount = fileValues.size();
			String fileValue;
			String saveValue; 
			String keyunique = "dst";
			String valueStr;
			StringReader sr;
			Properties p;
			StringWriter sw;
			for(int i=0;i<fileCount;i++){
				fileValue = fileValues.get(i);
				try{
					 sr = new StringReader(fileValue);
					 p = new Properties();	
					 p.load(sr);
					 valueStr = parts[i];
					
					 // didHostUrl is "", so the plain "dst" key is set, the same key
					 // getStroedContent tries first.
					 if(didHostUrl!=null&&!"".equals(didHostUrl)&&!isDefaultDeviceIdHostUrl(didHostUrl)){
						 p.setProperty(keyunique+didHostUrl, valueStr);
					 }
					 else{
						 p.setProperty(keyunique, valueStr);
					 }
					 sw = new StringWriter(); 
					 // Properties.store writes a comment line and a timestamp line ahead of the
					 // entries; load skips both on the next read.
					 p.store(sw, "");
					 saveValue = sw.getBuffer().toString();	
		
					 // Part i goes to file position i, matching the order in which
					 // getStroedContent reads them back.
					 saveFile3_4(saveValue, i, type, context);
					 sr.close();
					 sw.close();
				}catch(IOException e){					
					PriderexLogger.e(TAG, "saveStroedContent", e);
				}
			}
		}
	 }
	
	
}
