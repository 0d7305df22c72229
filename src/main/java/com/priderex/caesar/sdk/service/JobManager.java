package com.priderex.caesar.sdk.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class JobManager {
	
	private static JobManager mInstance;
	
	private static final String TAG = JobManager.class.getSimpleName();
	private static final int JOB_ID = 1;
	private static final long DEFAULT_INTERVAL_MILLIS = 60 * 1000;

	private boolean isNeedMonitor;
	
	private JobManager(){
		
	}
	
	public static JobManager getInstance(){
		if(mInstance == null){
			synchronized (JobManager.class) {
				if(mInstance == null){
					mInstance = new JobManager();
				}
			}
		}
		return mInstance;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void startJobScheduler(Context context) {
		Log.i(TAG, "startJobScheduler");
		// Nothing is scheduled until setNeedMonitor(true) has been called; the flag starts as
		// false.
		if(!isNeedMonitor){
			return;
		}
		JobScheduler jobScheduler = (JobScheduler) context
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Cancelling first keeps at most one pending job under JOB_ID.
		jobScheduler.cancel(JOB_ID);
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
				new ComponentName(context, AttackJobService.class));
		// API 24 raised the minimum periodic interval to 15 minutes, so newer versions use a
		// one-shot job due after 60 s that AttackJobService re-schedules.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			builder.setMinimumLatency(DEFAULT_INTERVAL_MILLIS);
			builder.setOverrideDeadline(DEFAULT_INTERVAL_MILLIS);
			builder.setBackoffCriteria(DEFAULT_INTERVAL_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR);
		}else{
			builder.setPeriodic(DEFAULT_INTERVAL_MILLIS);
		}
		JobInfo info = builder.build();
		jobScheduler.schedule(info);
	}
	
	public void setNeedMonitor(boolean needMonitor){
		isNeedMonitor = needMonitor;
	}
}
