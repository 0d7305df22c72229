/*
 * Runs one device-information upload on a worker thread and reports the outcome to a Handler.
 * run() gathers collected values through the HmMobileClientStub singleton, merges them with the
 * caller's params into a request form, and enqueues a Volley POST. The success and error listeners
 * of that request call back into handleResult or handleException. handleResult stores the returned
 * identifiers and settings, and when a handler is set every outcome is posted through buildMessage
 * as JSON in a Bundle under the caller's key. setIgnoreMake, setIntentMake and setIntentMakeKey
 * only take effect if called before run().
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.monitor.monitor.CheckUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestRunnable implements Runnable, Constants {
	private Handler handler;
	private String appid;
	private String appKey;
	private String url;
	private Map<String, String> params;
	private String key;
	private String type;
	private boolean ssl;
	private Context context;
	private URL keystoreUrl;
	private String keystorePassword;
	private URL truststoreUrl;
	private String truststorePassword;
	private boolean isQuickly;
	private String tag;
	private final String businessNo;
	/**
	 * Sent to the server as the string "true" or "false" under the ignore_make field.
	 */
	private boolean ignore_make = false;
	/**
	 * When true, buildMessage marks results as MESSAGE_FAST_MAKE_FINISHED and adds intentMakeKey
	 * under obtain_key; otherwise it uses MESSAGE_MAKE_FINISHED.
	 */
	private boolean isIntentMake = false;
	private String intentMakeKey = "";
	/**
	 * It also picks the gzip field value, the collection and parameter-generation variant, and the
	 * storage slot for uuid and device id, and it is echoed back to the handler as sdk_type.
	 */
	private int versionType; //1:fp_make底层组件版本，0:做号业务组件版本;
	
	/**
	 * Only stores the arguments, and no work starts until run(). key is the Bundle key under which
	 * the result JSON is delivered. On the full path, params is replaced by the generated request
	 * map.
	 */
	public SendRequestRunnable(String appid, String appKey, Context context, String url, 
			Map<String, String> params, String type, Handler handler,  String key, boolean isQuickly, String tag, String businessNo, int vType) {
		this.handler = handler;
		this.appid = appid;
		this.appKey = appKey;
		this.url = url;
		this.params = params;
		this.key = key;
		this.type = type;
		this.context = context;
		this.isQuickly = isQuickly;
		this.tag = tag;
		this.businessNo = businessNo;
		this.versionType = vType;
	}
	
	public void setIgnoreMake(boolean ignore_make) {
		this.ignore_make = ignore_make;
	}

	public void setIntentMake(boolean isIntentMake) {
		this.isIntentMake = isIntentMake;
	}
	
	public void setIntentMakeKey(String intentMakeKey) {
		this.intentMakeKey = intentMakeKey;
	}

	/**
	 * Builds and enqueues the request but does not wait for it, since the reply arrives later on
	 * the Volley listeners. Any throwable thrown while collecting or building is caught and
	 * reported as code 110 through handleMakeException.
	 */
	@Override
	public void run() {
		CrashHandler.getInstance().appendCrashLog("sdk sendRequestRunable start");
		HmMobileClientStub clientStub = HmMobileClientStub.getInstance(context);
		RequestQueue mRequestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);
		String gzip;
		
		// versionType 1 sends the gzip field "fp", and any other value sends an empty one. The
		// same value is set on both request variants.
		if(versionType == 1){
			gzip = "fp";
		}else{
			gzip = "";
		}
		
		// The quick path uses getInfoMapQuickly and generateRequestParamsQuickly, leaves the
		// params field untouched and starts no threat check on success. The full path below also
		// reports how long collection took.
		if(isQuickly) {
			PriderexLogger.d("Quickly collect params start "
					+new Date().toString());
			try {
				Map<String, String> inforMap = clientStub.getInfoMapQuickly();
				// tag, business_no and ignore_make are added to the collected map before the
				// params are generated, so they become part of the generated request.
				inforMap.put("tag", tag);
				inforMap.put("business_no", businessNo);
				inforMap.put("ignore_make", String.valueOf(ignore_make));
				PriderexLogger.d("Quickly collect params end "
						+new Date().toString());
				Map<String, String> quickyParams = clientStub.generateRequestParamsQuickly(inforMap, params, appKey); 
				Map<String, String> header = new HashMap<String,String>();
				// secretId is read from stored parameters with an empty-string default, so a
				// missing value sends an empty header instead of failing.
				header.put("secretId", (String)StringUtil.getParam(context, "secret_id", ""));
				FormRequestWithJSONResult req = new FormRequestWithJSONResult(appid, appKey, Request.Method.POST, url, 
						quickyParams, header, 
						new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						PriderexLogger.neccesary("Fast make response.");
						handleResult(response);
					}
				}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						PriderexLogger.neccesary("Fast make response error." + error.getMessage());
						handleException(error);
					}
				}, true);
				PriderexLogger.d("Quickly collect params change list end,start post to server");
				req.setNeedAuth(true);
				req.setGzipFiled(gzip);
				if(mRequestQueue!=null)
				{
					mRequestQueue.add(req);
				}
				PriderexLogger.neccesary("Start send fast make.");
			} catch(Throwable e) {
				this.handleMakeException(e, key);
			}
		} else {
			try {
				long start = System.nanoTime();
				
				PriderexLogger.timeConsumeStat("collect params start");
				Map<String, String> inforMap = clientStub.getInfoMap(versionType);
				PriderexLogger.timeConsumeStat("cost-getInfoMap");
				inforMap.put("tag", tag);
				inforMap.put("business_no", businessNo);
				inforMap.put("ignore_make", String.valueOf(ignore_make));
				// params is overwritten here, so getParams afterwards returns the generated
				// request fields, not the caller's input.
				params = clientStub.generateRequestParams(inforMap, params, versionType, appKey);
				long end = System.nanoTime();
				// The nanoTime difference divided by 1000 gives microseconds. For example, a
				// collection taking 2,500,000 ns is sent as cost_time "2500".
				long costTime = ((end-start)/1000);
				params.put("cost_time", costTime+"");
				Map<String, String> header = new HashMap<String,String>();
				header.put("secretId", (String)StringUtil.getParam(context, "secret_id", ""));
				FormRequestWithJSONResult req = new FormRequestWithJSONResult(appid, appKey, Request.Method.POST, url, 
						params, header, 
						new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {
						CrashHandler.getInstance().appendCrashLog("sdk sendRequestRunable success");
						PriderexLogger.neccesary("All make response success.");
						handleResult(response);
						// When the server sets isThreatPerception, the stored PRIDEREX_CHECK flag
						// (default false) is passed to CheckUtil.startCheck. This happens after
						// handleResult has already posted its message.
						if(response.optBoolean("isThreatPerception")){
							boolean isCheck = (Boolean) StringUtil.getParam(context, "PRIDEREX_CHECK", false);
				        	CheckUtil.startCheck(context, isCheck);
						}
					}
				}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						CrashHandler.getInstance().appendCrashLog("sdk sendRequestRunable error");
						PriderexLogger.neccesary("All make response error." + error.getMessage());
						handleException(error);
					}
				}, true);
				req.setNeedAuth(true);
				req.setGzipFiled(gzip);
				mRequestQueue.add(req);
				PriderexLogger.neccesary("Start send all make.");
			} catch(Throwable e) {
				this.handleMakeException(e, key);
			}
			
		}
	}
	
	/**
	 * Turns a server JSON reply into a handler message. A status of "1" means success: the
	 * returned identifiers are saved, the fields in obj are replaced by their decrypted forms, and
	 * the whole object is sent as data with code 0. Any other status is sent as its integer code
	 * together with errorMessage. Exceptions raised inside go to handleException, so a
	 * JSONException gives 108 and a NumberFormatException gives 110.
	 */
	public void handleResult(JSONObject obj) {
		try {
			PriderexLogger.timeConsumeStat("cost-sendrequest");
			PriderexLogger.d("caesar did server response: "
					+ obj.toString() + " " + new Date().toString());
			if(obj == null) {
				if(handler != null) {
					handler.sendMessage(this.buildMessage(key, obj.optInt("code"), obj.optString("msg"), ""));
				}
			} else {
				//判断server返回的数据写文件,status=1表示是一个合格的数据
				if("1".equals(obj.optString("status"))){
					//将服务端获得来的uuid， deviceid等返回的数据存储在文件里面
					boolean flag = false;
					Map<String, String> saveMap = new HashMap<String, String>();
					ArrayList<String> getKeyList = new ArrayList<String>();
					getKeyList.add("app_type");
					getKeyList.add(InfoCollecter.KEY_UUID);
					getKeyList.add(InfoCollecter.KEY_DEVICE_ID);
					Map<String, String> getValueMap = new HashMap<String, String>();
					PriderexLogger.timeConsumeStat("cachesave");
					// Only the full path reads the stored values. On the quick path getValueMap
					// stays empty, so any returned uuid is treated as changed and pushed into the
					// stub.
					if(!isQuickly){
						getValueMap = InfoCollecter.getStoredValue(context, getKeyList, versionType);
						String valueAppType = getValueMap.get("app_type");
						//检查并尝试获取app_type
						if(valueAppType == null || "".equals(valueAppType)){
							flag = true;
							saveMap = InfoCollecter.getKeyInfo(context);
							HmMobileClientStub.getInstance(context).setKeyAppType(saveMap.get("app_type"));
						}
					}
					if(obj.has("uuid")) {
						String uuid = obj.optString("uuid");
						// The encrypted form is saved through StringUtil before decryption. The
						// decrypted form replaces the field in obj and goes into saveMap.
						StringUtil.saveUuid(context, versionType, uuid);
						uuid = StringUtil.decrypted(uuid);
						obj.put("uuid", uuid);
						PriderexLogger.d("uuid: " + uuid);
						String valueUUID = getValueMap.get(InfoCollecter.KEY_UUID);
						// The uuid is rewritten only when none was stored, it differs from the
						// stored one, or app_type had to be fetched again.
						if(valueUUID == null || !valueUUID.equals(uuid) || flag){
							saveMap.put(InfoCollecter.KEY_UUID, uuid);
							HmMobileClientStub.getInstance(context).setUuid(uuid);
						}
					}
					if(obj.has("repScore")) {
						String repscore = StringUtil.decrypted(obj.optString("repScore"));
						obj.put("repScore", repscore);
						PriderexLogger.d("score: " + repscore);
						saveMap.put("repScore", repscore);
					}
					//获取设备id并且存入share
					if(obj.has("deviceId")) {
						String deviceid = obj.optString("deviceId");
						StringUtil.saveDeviceId(context, versionType, deviceid);
						deviceid = StringUtil.decrypted(deviceid);
						obj.put("deviceId", deviceid);
						PriderexLogger.d("deviceid is " + deviceid);
						saveMap.put("deviceId", deviceid);
					}
					
					// new_info is stored with its version in the websession preferences only when
					// the object carries new_info_version. commit writes synchronously.
					if(obj.has("new_info")) {
						JSONObject infoObj = obj.optJSONObject("new_info");
						if (infoObj != null && infoObj.has("new_info_version")) {
							SharedPreferences sp = context.getSharedPreferences("websession", Context.MODE_PRIVATE);
				        	SharedPreferences.Editor editor = sp.edit();
				        	editor.putString("new_info",infoObj.toString());
				        	editor.putInt("new_info_version",infoObj.optInt("new_info_version"));
				        	editor.commit();
						}
					}
					if(obj.has("cloud_phone_package")) {
						// Unlike the optJSONObject call above, getJSONObject throws JSONException
						// when the value is not an object. That ends handling with code 108 and no
						// success message.
						JSONObject yunObj = obj.getJSONObject("cloud_phone_package");
						if (yunObj != null && yunObj.has("cloud_phone_version")) {
							SharedPreferences sp = context.getSharedPreferences("websession", Context.MODE_PRIVATE);
				        	SharedPreferences.Editor editor = sp.edit();
				        	editor.putString("cloud_info",yunObj.toString());
				        	editor.commit();
						}
					}
					//内存数据与傻存数据不同时存储
					if(!saveMap.isEmpty() && !isQuickly){
						InfoCollecter.saveStoredValue(context, saveMap, versionType);
					}
					PriderexLogger.timeConsumeStat("cost-cachesave");
					
					if(handler != null) {
						handler.sendMessage(this.buildMessage(key, 0, "Success", obj.toString()));
					}
				}else{
					if(handler != null) {
						// For example, status "3" is delivered as code 3. A non-numeric status
						// makes parseInt throw, and that is reported through handleException as
						// code 110.
						handler.sendMessage(this.buildMessage(key, Integer.parseInt(obj.optString("status")), obj.optString("errorMessage"), ""));
					}
				}
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	/**
	 * Maps a failure to an error code, checked in this order: 105 no connection, 107 network or
	 * unreachable host, 106 server, 109 timeout, 108 parse or JSON, 111 auth, and 110 for anything
	 * else. NoConnectionError is a subclass of Volley's NetworkError, so it must be tested first
	 * or it would report 107.
	 */
	private void handleException(Throwable t) {
		PriderexLogger.d("handleException." + t.getCause() + t.getMessage()); 
		int errCode;
		String message = t.getMessage();
		if(t instanceof NoConnectionError){
			errCode = 105;
		}else if(t instanceof NetworkError||t instanceof UnknownHostException
				||t instanceof HttpHostConnectException){
			errCode = 107;
		}else if(t instanceof ServerError){
			errCode = 106;
		}else if(t instanceof TimeoutError||t instanceof ConnectTimeoutException
				||t instanceof SocketTimeoutException){
			errCode = 109;
		}else if(t instanceof ParseError||t instanceof JSONException){
			errCode = 108;
		}else if(t instanceof AuthFailureError){
			errCode = 111;
		}else{
			errCode = 110;
		}
		
		if(handler != null) {
			handler.sendMessage(this.buildMessage(key, errCode, message, ""));
		}
	}
	
	/**
	 * Handles failures raised before the request is queued. The code is always 110, with "unknow
	 * error" as the message when the throwable has none.
	 */
	private void handleMakeException(Throwable e, String key) {
		int errCode = 110;
		if(handler != null) {
			this.handler.sendMessage(this.buildMessage(key, errCode, 
					TextUtils.isEmpty(e.getMessage()) ? "unknow error":e.getMessage(), ""));
		}
	}
	
	/**
	 * Returns null when there is no handler. The Bundle holds one string entry under key: a JSON
	 * object with code, message, data and sdk_type. A JSONException while filling it is only
	 * printed.
	 */
	private Message buildMessage(String key, int codeVal, String message, String data) {
		if(handler == null) return null;
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		
		if(isIntentMake){
			msg.what = MESSAGE_FAST_MAKE_FINISHED;
			bundle.putString("obtain_key", intentMakeKey);
		} else {
			msg.what = MESSAGE_MAKE_FINISHED;
		}
		JSONObject jo = new JSONObject();
		try {
			jo.put("code", codeVal);
			jo.put("message", message);
			jo.put("data", data);
			jo.put("sdk_type", versionType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString(key, jo.toString());
		msg.setData(bundle);
		return msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public URL getKeystoreUrl() {
		return keystoreUrl;
	}

	public void setKeystoreUrl(URL keystoreUrl) {
		this.keystoreUrl = keystoreUrl;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public URL getTruststoreUrl() {
		return truststoreUrl;
	}

	public void setTruststoreUrl(URL truststoreUrl) {
		this.truststoreUrl = truststoreUrl;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

}
