package com.priderex.caesar.sdk.dload;

import android.content.Context;

import com.priderex.caesar.sdk.service.JobListener;

/**
 * The work that AttackJobService runs; it calls the listener when done.
 */
public interface IPriderexJobService {
    boolean onStartJob(Context context, JobListener listener);

    boolean onStopJob();
}
