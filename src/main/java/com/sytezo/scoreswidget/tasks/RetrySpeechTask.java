/*
 * Job task that asks the speech manager to speak the given text again. execute does this on the
 * calling thread, and executeAsync does it on a TaskRunner worker. Failures are caught and written
 * to the log file instead of being thrown, so in the async variant a failed retry still reaches
 * the callback that reports the job finished with true. cancel does nothing and returns false.
 */
package com.sytezo.scoreswidget.tasks;

import android.app.job.JobParameters;
import android.content.Context;

import com.sytezo.frameworks.services.FuryJobService;
import com.sytezo.frameworks.services.IFuryJobServiceTask;
import com.sytezo.frameworks.utilities.TaskRunner;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.managers.LogManager;

public class RetrySpeechTask implements IFuryJobServiceTask {

    private final IScoresFactory factory;

    private final String whatToSpeak;

    public RetrySpeechTask(IScoresFactory factory, String whatToSpeak) {
	this.factory = factory;
	this.whatToSpeak = whatToSpeak;
    }

    public void execute(Context context) {
	try {
	    factory.getSpeechManager().retrySpeech(context, whatToSpeak);
	} catch (Exception e) {
	    LogManager logManager = factory.getLogManager();
	    logManager.logToFile(context, String.format("RetrySpeechTask:execute retrySpeech Exception: %s", e.getMessage()));
	}
    }

    public void executeAsync(Context context, FuryJobService jobService, JobParameters params) {

	new TaskRunner().execute(
		() -> {
		    execute(context);
		    return null;
		}, unused -> jobService.onAsyncTaskFinished(params, true));
    }

    @Override
    public boolean cancel(boolean bWithFinishCall) {
	return false;
    }

}
