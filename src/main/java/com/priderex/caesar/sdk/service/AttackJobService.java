package com.priderex.caesar.sdk.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import com.priderex.caesar.sdk.dload.IPriderexJobService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.dload.PriderexServiceInter;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AttackJobService extends JobService {
	
	private static final String TAG = AttackJobService.class.getSimpleName();
	
	private IPriderexJobService mJobService;
	
	private JobParameters mJobParameters;

	/**
	 * Returning true keeps the job running until the loaded delegate calls the listener and
	 * finish() reports jobFinished.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d(TAG, " onStartJob");
		mJobParameters = params;
		initServiceInstance();
		if(mJobService != null)
		mJobService.onStartJob(this, new JobListener() {
			
			@Override
			public void jobFinished() {
				AttackJobService.this.finish();
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d(TAG, " onStopJob");
		if(mJobService != null)
		mJobService.onStopJob();
		// Returning false asks the system not to reschedule this job after it is stopped.
		return false;
	}

	/**
	 * mJobService is set only by onLoadJobSuccess; any other outcome leaves it null, and both job
	 * callbacks then skip the delegate.
	 */
	private void initServiceInstance(){
		if(mJobService == null){
			PriderexDloadController dloadController = PriderexDloadController.getInstance(this);
			dloadController.loadAttackJobInstance(new PriderexDloadController.SDKInitListener() {
				
				@Override
				public void onLoadSdkSuccess(PriderexSdkInter instance) {
					
				}
				
				@Override
				public void onLoadJobSuccess(IPriderexJobService jobService) {
					mJobService = jobService;
				}
				
				@Override
				public void onLoadServiceSuccess(PriderexServiceInter instance) {
					
				}
				
				@Override
				public void onFail(String err) {
					
				}
			});
		}
	}
	
	/**
	 * From API 24 JobManager schedules a one-shot job, so each run schedules the next one here.
	 */
	private void finish(){
		jobFinished(mJobParameters, false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			JobManager.getInstance().startJobScheduler(this);
		}
	}
}
