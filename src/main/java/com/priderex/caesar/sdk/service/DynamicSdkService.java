package com.priderex.caesar.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;

/**
 * 采集远程服务
 */
public class DynamicSdkService extends Service {
	
	private PriderexServiceInter mService;
	
	private IPaegisMonitorService monitorService;
	
	private Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// The delegates are loaded before their onCreate is called; if loading does not succeed,
		// both stay null and every lifecycle hook skips them.
		initServiceInstance();
		if(mService != null)
		mService.onCreate(mContext);
		if(monitorService != null)
		monitorService.onCreate(mContext);
		
	}
	
	private void initServiceInstance(){
		if(mService == null){
			// mContext is assigned in onCreate before this runs, so the controller receives the
			// application context.
			PriderexDloadController dloadController = PriderexDloadController.getInstance(mContext);
			dloadController.loadServiceInstance(new PriderexDloadController.SDKInitListener() {
				
				@Override
				public void onLoadSdkSuccess(PriderexSdkInter instance) {
					
				}
				
				@Override
				public void onLoadJobSuccess(IPriderexJobService jobService) {
					
				}
				
				@Override
				public void onLoadServiceSuccess(PriderexServiceInter instance) {
					mService = instance;
					monitorService = dloadController.getMonitorService();
				}
				
				@Override
				public void onFail(String err) {
					
				}
			});
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("payegislog", "onStartCommand");
		if(mService != null)
		mService.onStartCommand();
		if(monitorService != null)
		monitorService.onStartCommand();
		// Not sticky, so the system does not recreate the service after killing it; restarts come
		// from onDestroy below and from AlarmReceiver.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("payegislog", "onDestroy start remote service");
		if(mService != null)
		mService.onDestroy();
		if(monitorService != null)
		monitorService.onDestroy();
		// Destroying the service asks for it again right away: a direct restart below API 26, a
		// scheduled job from API 26 on.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				startService(new Intent(this, DynamicSdkService.class));
			} else {
				JobManager.getInstance().startJobScheduler(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
