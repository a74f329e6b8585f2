/*
 * Job-scheduler counterpart of ScoresIntentService. doWork receives the command as an int, reads
 * the reason, widget id, game index and text from the job's PersistableBundle with the same
 * defaults, and forwards them to the scores service manager in JOB_SERVICE mode. It also passes
 * this service and the job parameters, which the tasks' executeAsync methods use to call
 * onAsyncTaskFinished.
 */
package com.sytezo.scoreswidget.services;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.os.PersistableBundle;
import android.util.Log;

import com.sytezo.frameworks.services.FuryJobService;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class ScoresJobService extends FuryJobService {

    public final static IScoresFactory factory = ScoresFactory.getInstance();

    @Override
    public void doWork(JobParameters params, int action) {
        Log.d(TAG, "onHandleIntent");
        PersistableBundle extras = params.getExtras();
        String reason = extras.getString(ScoresWidgetConstants.EXTRA_REASON, "");
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int gameIndex = extras.getInt(ScoresWidgetConstants.EXTRA_GAMEINDEX, -1);
        String whatToSpeak = extras.getString(ScoresWidgetConstants.EXTRA_WHATTOSPEAK, null);
	factory.getScoresServiceManager().handleAction(this, action, reason, appWidgetId, gameIndex, whatToSpeak, ScoresWidgetConstants.UpdateMode.JOB_SERVICE, ScoresJobService.this, params);
    }

    @Override
    protected void scheduleNext() {

    }
}
