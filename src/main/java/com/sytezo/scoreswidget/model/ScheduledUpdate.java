package com.sytezo.scoreswidget.model;

import android.app.PendingIntent;

import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

// provides abstraction over scheduled updates since they can be one of two flavors
public class ScheduledUpdate {

    private final PendingIntent pendingIntent;
    private final long next;
    private final int jobId;
    private final ScoresWidgetConstants.UpdateMode updateMode;

    // constructed for intent service
    public ScheduledUpdate(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        this.next = 0;
        this.jobId = 0;
        this.updateMode = ScoresWidgetConstants.UpdateMode.INTENT_SERVICE;
    }

    // constructed for job service.  has a job id and a next update time.
    public ScheduledUpdate(long next, int jobId) {
        this.pendingIntent = null;
        this.next = next;
        this.jobId = jobId;
        this.updateMode = ScoresWidgetConstants.UpdateMode.JOB_SERVICE;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public long getNext() {
        return next;
    }

    public int getJobId() {
        return jobId;
    }

    public ScoresWidgetConstants.UpdateMode getUpdateMode() {
        return updateMode;
    }
}
