package com.sytezo.frameworks.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * A job service whose work finishes asynchronously: doWork starts it with the job's action
 * number, and the job runs until the task calls onAsyncTaskFinished.
 */
public abstract class FuryJobService extends JobService {
    public static final String TAG = FuryJobService.class.getName();
    public static final String EXTRA_ACTION = "EXTRA_ACTION";

    @Override
    public boolean onStartJob(JobParameters params) {
        doWork(params, params.getExtras().getInt(EXTRA_ACTION, -1));
        return true;
    }

    /**
     * A stopped job is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public abstract void doWork(JobParameters params, int action);

    /**
     * Finishes the job without a retry, whatever success says, then calls scheduleNext.
     */
    public void onAsyncTaskFinished(JobParameters params, boolean success) {
        jobFinished(params, false);
        scheduleNext();
    }

    protected void scheduleNext() {
    }
}
