package com.priderex.caesar.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priderex.caesar.sdk.dload.DloadLogger;

public class AlarmReceiver extends BroadcastReceiver {  
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DloadLogger.d("alarmreceive onreceive start service");
		try {
			// From API 26 a background startService call can throw, so newer versions hand off to
			// the job scheduler instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				context.startService(new Intent(context,
						DynamicSdkService.class));
			} else {
				JobManager.getInstance().startJobScheduler(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
