package com.sytezo.frameworks.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Schedules and cancels FuryJobService jobs that need a network, with the given estimates of
 * the bytes each job downloads and uploads.
 */
public class FuryJobServiceHelper {
    private final long estimatedDownloadBytes;
    private final long estimatedUploadBytes;

    public FuryJobServiceHelper(long estimatedDownloadBytes, long estimatedUploadBytes) {
        this.estimatedDownloadBytes = estimatedDownloadBytes;
        this.estimatedUploadBytes = estimatedUploadBytes;
    }

    /**
     * The job gets a copy of the extras with EXTRA_ACTION added. It replaces any job with the
     * same id, and a delay of 0 or less lets it run as soon as a network is available.
     */
    public void scheduleJob(Context context, Class<? extends FuryJobService> service, int jobId, int action, PersistableBundle extras, long delayMillis) {
        PersistableBundle jobExtras = new PersistableBundle(extras);
        jobExtras.putInt(FuryJobService.EXTRA_ACTION, action);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(jobExtras)
                .setEstimatedNetworkBytes(estimatedDownloadBytes, estimatedUploadBytes);
        if (delayMillis > 0)
            builder.setMinimumLatency(delayMillis);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    public void cancelJob(Context context, int jobId) {
        context.getSystemService(JobScheduler.class).cancel(jobId);
    }
}
