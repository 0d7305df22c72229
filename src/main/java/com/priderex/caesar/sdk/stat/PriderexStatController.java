package com.priderex.caesar.sdk.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that turns page views, custom events and app sessions into stat records, stores each
 * one and uploads by the policy, on its own thread.
 */
public class PriderexStatController {
	
	
	private PriderexDBManager dbManager;
	
	private Context mContext;
	
	private String account = "";
	
	private String appVersionName;
	
	private int accountType;
	
	private static PriderexStatController mInstance;
	
	private Map<String,Long> mPageStartMap;
	
	private Map<String,Long> mEventStartMap;
	
	private Map<String,Map<String,String>> mEventParamMap;
	
	private EnumUploadPolicy mPolicy;
	
	private static final String LOG_TAG = "PriderexLog";
	
	private static final int DATA_ITEM_MAX = 30;
	
	private static final int APP_KILL_PROCESS = -1;
	
	private static final long APP_INTERVAL = 30000;
	
	private static final int APP_PAGE_START = 1;
	
	private static final int APP_PAGE_END = 0;
	
	private Set<Long> uploadIdSet = new HashSet<Long>();
	
	private boolean debugMode = false;
	
	/**
	 * Must stay positive: uploadStatDatas divides list sizes by it.
	 */
	private int mBatchCount = DATA_ITEM_MAX;
	
	private long mAppInterval = APP_INTERVAL;
	
	private long mAppStart;
	
	/**
	 * 设置数据上传策略
	 * @param policy
	 */
	public void setUploadPolicy(EnumUploadPolicy policy){
		this.mPolicy = policy;
	}
	
	/**
	 * 获取控制类实例
	 * @param context
	 * @return
	 */
	public static synchronized PriderexStatController getInstance(Context context){
		if(mInstance == null){
			mInstance = new PriderexStatController(context);
		}
		return mInstance;
	}
	
	/**
	 * 设置账户信息
	 * @param account
	 * @param accountType
	 */
	public void setAccount(String account,EnumAccount accountType){
		this.account = account;
		this.accountType = accountType.value();
	}
	
	private PriderexStatController(Context context){
		this.mContext = context;
		this.dbManager = PriderexDBManager.getInstance(context);
		this.mPageStartMap = new HashMap<String, Long>();
		this.mEventStartMap = new HashMap<String, Long>();
		this.mEventParamMap = new HashMap<String, Map<String,String>>();
	}
	
	/**
	 * 自动页面跟踪，需在Application的onCreate方法中调用
	 * @param application
	 */
	public void trackPageViews(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Paired with onActivityPaused, which is keyed by the same class name, so each
				// resume/pause produces one page record.
				trackPageViewBegin(activity.getClass().getName());
			}

			@Override
			public void onActivityPaused(Activity activity) {
				trackPageViewEnd(activity.getClass().getName());
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		});
	}
	
	public void uploadWhenApplicationBegin(){
		flushData(null, true, true);
	}
	
	/**
	 * 页面统计开始时调用，需与trackPageViewEnd方法成对使用
	 * @param pageName 页面名称
	 */
	public void trackPageViewBegin(String pageName){
		// Session state is updated before the start time is stored, for pages in the filter list
		// as well.
		updateAppIntervalState(pageName, APP_PAGE_START);
		mPageStartMap.put(pageName, System.currentTimeMillis());
	}
	
	/**
	 * 页面统计结束时调用
	 * @param pageName 页面名称
	 */
	public void trackPageViewEnd(String pageName){
		updateAppIntervalState(pageName, APP_PAGE_END);
		// Pages in the "pageTrack" filter list only drop their start time and produce no record.
		// The list is saved from a successful upload response.
		List<String> filterList = StringUtil.getFilteredFields(mContext, "pageTrack");
		if(filterList.contains(pageName)){
			mPageStartMap.remove(pageName);
		}else{
			Long start = mPageStartMap.get(pageName);
			// An end without a matching begin produces nothing.
			if(start != null&&start > 0){
				StatInfo statInfo = new StatInfo();
				statInfo.setStatName(pageName);
				// Stat types: 1 session, 2 page, 3 event, 4 timed event, 5 given duration, 6
				// launch.
				statInfo.setStatType(2);
				statInfo.setTimeStart(start);
				long time = System.currentTimeMillis();
				statInfo.setTimeEnd(time);
				statInfo.setTimeCost(time - start);
				flushData(statInfo, false, true);
				mPageStartMap.remove(pageName);
			}
		}
	}
	
	/**
	 * 用于自定义事件统计
	 * @param eventId 事件ID
	 * @param params 事件参数
	 */
	public void trackCustomEvent(String eventId,Map<String,String> params){
		StatInfo statInfo = new StatInfo();
		statInfo.setStatName(eventId);
		statInfo.setStatType(3);
		statInfo.setParams(StringUtil.convertParam2Json(params));
		flushData(statInfo, false, true);
	}
	
	/**
	 * 用于自定义事件统计的持续时间统计，需与trackCustomEventEnd方法成对使用。<br>注：需确保前后两个入参相等
	 * @param eventId 事件ID
	 * @param params 事件参数
	 */
	public void trackCustomEventBegin(String eventId,Map<String,String> params){
		mEventStartMap.put(eventId, System.currentTimeMillis());
		mEventParamMap.put(eventId, params);
	}
	
	/**
	 * 用于自定义事件持续时间统计结束之前调用
	 * @param eventId 事件ID
	 * @param params 事件参数
	 */
	public void trackCustomEventEnd(String eventId,Map<String,String> params){
		Long start = mEventStartMap.get(eventId);
		// The timed event is sent only if a begin exists and the params match. Otherwise both
		// stored entries remain until a matching end arrives.
		if(start != null&&start > 0&&checkParams(mEventParamMap.get(eventId), params)){
			StatInfo statInfo = new StatInfo();
			statInfo.setStatName(eventId);
			statInfo.setStatType(4);
			statInfo.setParams(StringUtil.convertParam2Json(params));
			statInfo.setTimeStart(start);
			long time = System.currentTimeMillis();
			statInfo.setTimeEnd(time);
			statInfo.setTimeCost(time - start);
			flushData(statInfo, false, true);
			mEventStartMap.remove(eventId);
			mEventParamMap.remove(eventId);
		}
	}
	
	/**
	 * 用于统计带持续时间的自定义事件，此方法需要用户直接传入开发者手动采集的事件统计项和持续时间。
	 * @param duration 事件执行持续时间
	 * @param eventId 事件ID
	 * @param params 事件参数
	 */
	public void trackCustomKeyValueEventDuration(long duration,String eventId,Map<String,String> params){
		StatInfo statInfo = new StatInfo();
		statInfo.setStatName(eventId);
		statInfo.setStatType(5);
		statInfo.setParams(StringUtil.convertParam2Json(params));
		statInfo.setTimeCost(duration);
		flushData(statInfo, false, true);
	}
	
	/**
	 * A null map and an empty map count as equal. Otherwise the sizes must match and every key of
	 * map1 must map to an equal value in map2.
	 */
	private boolean checkParams(Map<String,String> map1,Map<String,String> map2){
		boolean flag = false;
		if(map1 != null&&map1.size() > 0){
			if(map2 != null&&map1.size() == map2.size()){
				flag = true;
				for(String key : map1.keySet()){
					String o1 = map1.get(key);
					String o2 = map2.get(key);
					if(!o1.equals(o2)){
						flag = false;
						break;
					}
				}
			}
		}else if(!(map2 != null&&map2.size() > 0)){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 此方法用于统计APP生命周期，在APP初始化时调用。<br>注：统计生命周期之前会自动统计APP启动事件
	 */
	public void trackApplicationBegin(){
		// The previous session is read from the stored state. It is reported only if its last
		// update is later than its start, then the state restarts at now.
		flushAppLaunch();
		mAppStart = System.currentTimeMillis();
		long start = mAppStart;
		long last = mAppStart;
		String[] data = getAppIntervalData();
		if(data!=null&&data.length == 4){
			try{
				// A parse failure leaves start and last at now, so no previous session is
				// reported.
				start = Long.valueOf(data[0]);
				last = Long.valueOf(data[1]);
			}catch(Exception e){
				
			}
		}
		if(last > start){
			flushAppIntervalData(start, last, false);
		}
		flushData(null, true, true);
		long now = System.currentTimeMillis();
		saveAppIntervalData(now, now, "", APP_PAGE_START);
	}
	
	public void trackApplicationEnd(){
		updateAppIntervalState("", APP_PAGE_END);
	}
	
	private void updateAppIntervalState(String pageName,int isEntry){
		long time = System.currentTimeMillis();
		long start = time;
		long last = time;
		String[] data = getAppIntervalData();
		int lastEntry = APP_PAGE_END;
		if(data!=null&&data.length == 4){
			try{
				start = Long.valueOf(data[0]);
				last = Long.valueOf(data[1]);
				lastEntry = Integer.valueOf(data[3]);
			}catch(Exception e){
				
			}
		}
		// After onKillProcess the stored interval is reported once, and a fresh session starts at
		// the current time.
		if(lastEntry == APP_KILL_PROCESS){
			flushAppIntervalData(start, last, true);
			start = time;
			last = time;
		}
		
		// On a page start, a gap since the last update longer than mAppInterval closes the old
		// session. Example: last=100000, now=140000, gap 40000 > 30000, so the old session is
		// flushed and a new one starts at 140000. A shorter gap only extends it.
		if(isEntry > 0){
			if(last > start&&(time - last) > mAppInterval){
				flushAppIntervalData(start, last, true);
				saveAppIntervalData(time, time, pageName, isEntry);
			}else{
				saveAppIntervalData(start, time, pageName, isEntry);
			}
		}else{
			saveAppIntervalData(start, time, pageName, isEntry);
		}
	}
	
	private void flushAppLaunch(){
		StatInfo statInfo = new StatInfo();
		statInfo.setStatName("APP启动事件");
		statInfo.setStatType(6);
		printLog("Create an app launch record.");
		flushData(statInfo, false, false);
	}
	
	private synchronized void flushAppIntervalData(long start,long end,boolean upload){
		// Zero or inverted ranges are dropped. This includes the 0,0 that onKillProcess writes
		// when the clock has not moved past start.
		if((start == 0||end == 0)||start > end){
			return;
		}else{
			printLog("Create an app life event. start:" + start + ",end:" + end);
			StatInfo statInfo = new StatInfo();
			statInfo.setStatName("APP生命周期");
			statInfo.setStatType(1);
			statInfo.setTimeStart(start);
			statInfo.setTimeEnd(end);
			statInfo.setTimeCost(end - start);
			flushData(statInfo, false, upload);
		}
	}
	
	/**
	 * The stored value has the form "start,last,pageName,flag", e.g. "1000,5000,com.a.Main,1". An
	 * empty value or any field count other than four gives null.
	 */
	private String[] getAppIntervalData(){
		String stored = (String)StringUtil.getParam(mContext, "app_interval", "");
		
		if(!TextUtils.isEmpty(stored)){
			String[] data = stored.split(",");
			if(data.length == 4){
				return data;
			}
		}
		return null;
	}
	
	private synchronized void saveAppIntervalData(long start,long update,String pageName,int isEntry){
		StringBuilder builder = new StringBuilder();
		builder.append(start + ",");
		builder.append(update + ",");
		builder.append(pageName + ",");
		builder.append(isEntry);
		StringUtil.setParam(mContext, "app_interval", builder.toString());
	}
	
	public void onKillProcess(){
		long time = System.currentTimeMillis();
		long start = time;
		String[] data = getAppIntervalData();
		if(data!=null&&data.length == 4){
			try{
				start = Long.valueOf(data[0]);
			}catch(Exception e){
				
			}
		}
		// The flag -1 marks the session as ended by a kill, and the next page start reports it.
		if(time > start){
			saveAppIntervalData(start, time, "", APP_KILL_PROCESS);
		}else{
			saveAppIntervalData(0, 0, "", APP_KILL_PROCESS);
		}
	}
	
	/**
	 * 设置APP前后台切换的时长间隔，单位是毫秒
	 * @param mills
	 */
	public void setApplicationInterval(long mills){
		this.mAppInterval = mills;
	}
	/**
	 * 设置调试模式
	 * @param bool
	 */
	public void setDebugMode(boolean bool){
		this.debugMode = bool;
	}
	
	/**
	 * 设置数据批量上传的条数
	 * @param count
	 */
	public void setBatchEventCount(int count){
		// Also sets the upload chunk size in uploadStatDatas.
		this.mBatchCount = count;
	}
	
	/**
	 * 文字识别
	 * @param content
	 * @param callback
	 */
	public void textFilter(final String content,final PriderexDidCallback callback){
		// Without a callback nothing happens. Empty content fails with 301 without a request.
		if(callback != null){
			if(TextUtils.isEmpty(content)){
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(301);
				pgsMessage.setMessage("文字内容为空");
				callback.actionFailed(pgsMessage);
			}else{
				Map<String,String> params = new HashMap<String,String>();
				params.put("fp", StringUtil.encrypted(content));
				if(!TextUtils.isEmpty(account)){
					params.put("user_name", StringUtil.encrypted(account));
					params.put("user_type", accountType+"");
				}
				PriderexDidController.getInstance().sendPostRequest(mContext, "/rest/device/textDiscern", params, true, "fp", new EGISSDKBaseController.ObtainListener() {
					
					@Override
					public void obtainSucceed(String data, String num, boolean threaten) {
						PriderexDidMessage pgsMessage = new PriderexDidMessage();
						pgsMessage.setStatus(0);
						pgsMessage.setMessage(data);
						callback.actionSucceed(pgsMessage);
					}
					
					@Override
					public void obtainFailed(int code, String errorMsg) {
						PriderexDidMessage pgsMessage = new PriderexDidMessage();
						// A failure code of 0 is reported as 302 so it is not read as success.
						pgsMessage.setStatus(code == 0?302:code);
						pgsMessage.setMessage(errorMsg);
						callback.actionFailed(pgsMessage);
					}
				});
			}
		}
	}
	
	private String getAppVersionName(){
		// Cached after the first non-empty result.
		if(TextUtils.isEmpty(appVersionName)){
			appVersionName = HmMobileClientStub.getInstance(mContext).getAppVersionName();
		}
		return appVersionName;
	}
	
	private void flushData(StatInfo statInfo,boolean isInit,boolean upload){
		FlushThread thread = new FlushThread(statInfo,isInit,upload);
		thread.start();
	}
	
	private class FlushThread extends Thread{
		
		private StatInfo statInfo;
		
		private boolean upload;
		
		private boolean isInit;
		
		public FlushThread(StatInfo statInfo,boolean isInit,boolean upload){
			this.statInfo = statInfo;
			this.upload = upload;
			this.isInit = isInit;
		}
		
		@Override
		public void run() {
			synchronized(PriderexStatController.this){
				saveStatInfo(statInfo);
				if(upload){
					uploadData(isInit);
				}
			}
		}
	}
	
	private synchronized void saveStatInfo(StatInfo statInfo){
		try{
			if(statInfo != null&&dbManager != null){
				statInfo.setAccount(account);
				statInfo.setAccountType(accountType);
				statInfo.setAppVersion(getAppVersionName());
				dbManager.insertData(statInfo);
				printLog("Flush thread run , insert data success :  " + statInfo.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private synchronized void uploadTraceData(List<StatInfo> statList){
		// Each item is stamped with the send time; items still in an earlier upload are skipped. A
		// JSONException stops the loop, and only the items built so far are sent.
		if(statList != null&&statList.size() != 0){
			JSONArray stat_array = new JSONArray();
			final Long[] ids = new Long[statList.size()];
			int i = 0;
			try {
				for(StatInfo item : statList){
					if(uploadIdSet.contains(item.getId())){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("stat_account", item.getAccount());
					json.put("stat_account_type", item.getAccountType());
					json.put("stat_name", item.getStatName());
					json.put("stat_type", item.getStatType());
					json.put("stat_params", item.getParams());
					json.put("stat_app_version", item.getAppVersion());
					json.put("stat_time_cost", item.getTimeCost());
					json.put("stat_time_start", item.getTimeStart());
					json.put("stat_time_end", item.getTimeEnd());
					json.put("stat_timestamp", System.currentTimeMillis());
					stat_array.put(json);
					uploadIdSet.add(item.getId());
					ids[i] = item.getId();
					i++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(i == 0){
				return;
			}
			Map<String,String> params = new HashMap<String,String>();
			String statJson = stat_array.toString();
			PriderexLogger.d(statJson);
			printLog("upload data:" + statJson);
			params.put("stat", StringUtil.encrypted(statJson));
			params.put("source_name", CommonUtil.getChannel(mContext));
			
			PriderexDidController.getInstance().sendPostRequest(mContext, "/rest/event/upload", params, true, "stat",new EGISSDKBaseController.ObtainListener() {
				
				@Override
				public void obtainSucceed(String data, String num, boolean threaten) {
					// A successful response replaces the saved filter lists used by
					// trackPageViewEnd.
					StringUtil.saveFilteredFields(mContext, data);
					dbManager.deleteDatas(ids);
					clearUploadIdSet(ids);
				}
				
				@Override
				public void obtainFailed(int code, String errorMsg) {
					clearUploadIdSet(ids);
					printLog("upload failed statu:" + code + ",message:" + errorMsg);
				}
			});
		}
	}
	
	private synchronized void clearUploadIdSet(Long[] ids){
		for(Long item : ids){
			uploadIdSet.remove(item);
		}
	}
	
	private void printLog(String msg){
		if(debugMode){
			Log.e(LOG_TAG, msg);
		}
	}
	
	private synchronized void uploadData(boolean isInit){
	    printLog("start upload data, current policy is " + (mPolicy == null?"default":mPolicy.value()));
		// Realtime sends the latest records. Batch waits until the stored count reaches
		// mBatchCount. With no policy set, records are sent only at init and on Wi-Fi.
		if(EnumUploadPolicy.STAT_POLICY_REALTIME == mPolicy){
			List<StatInfo> statList = dbManager.queryLastData();
			uploadStatDatas(statList);
		}else if(EnumUploadPolicy.STAT_POLICY_BATCH == mPolicy){
			long count = dbManager.getDataCount();
			printLog("upload data all count: " + count);
			if(count >= mBatchCount){
				List<StatInfo> statList = dbManager.queryAllDatas();
				uploadStatDatas(statList);
			}
		}else{
			if(isInit && PriderexDidController.getInstance().isWifi(mContext)){
				List<StatInfo> statList = dbManager.queryAllDatas();
				uploadStatDatas(statList);
			}
		}
	}
	
	private synchronized void uploadStatDatas(List<StatInfo> statList){
		// Splits the list into chunks of mBatchCount. Example with 30: 65 items give 0-30, 30-60,
		// 60-65. With 60 items the last chunk is empty and uploadTraceData skips it.
		int count = statList.size() / mBatchCount;
		for(int i = 0;i<=count;i++){
			if((i+1)*mBatchCount > statList.size()){
				uploadTraceData(statList.subList(i*mBatchCount, statList.size()));
			}else{
				uploadTraceData(statList.subList(i*mBatchCount, (i+1)*mBatchCount));	
			}
		}
	}
	
}
