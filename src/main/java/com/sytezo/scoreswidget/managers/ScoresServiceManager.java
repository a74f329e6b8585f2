/*
 * Routes the widget's three commands, update, speech retry and game click, to ScoresIntentService
 * or to ScoresJobService. Each call chooses by whether the app is exempt from battery
 * optimizations. Scheduled updates come back as a ScheduledUpdate, which cancelUpdate later uses
 * to cancel them the matching way. handleAction does the work once a service runs it: it sets up
 * logging and the connection manager, then dispatches on the action number. Each kind of job uses
 * its own fixed id.
 */
package com.sytezo.scoreswidget.managers;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.sytezo.frameworks.services.FuryJobService;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.ScheduledUpdate;
import com.sytezo.scoreswidget.services.ScoresIntentService;
import com.sytezo.scoreswidget.services.ScoresJobService;
import com.sytezo.scoreswidget.tasks.RetrySpeechTask;
import com.sytezo.scoreswidget.tasks.UpdateTask;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Calendar;

/**
 * Runs the widget's work in a service. With the battery-optimization exemption the work goes
 * through ScoresIntentService and exact alarms; without it through ScoresJobService jobs.
 */
public class ScoresServiceManager {

	/**
	 * The job helper replaces a pending job that has the same id. Repeated update-now requests
	 * therefore collapse into one job, and a connectivity update never replaces a scheduled
	 * update.
	 */
	private static final int JOB_ID_UPDATE_NOW = 1;
	private static final int JOB_ID_SCHEDULED_UPDATE = 2;
	private static final int JOB_ID_CONNECTIVITY_UPDATE = 3;
	private static final int JOB_ID_GAME_CLICKED = 4;
	private static final int JOB_ID_RETRY_SPEECH = 5;
	private static final String REASON_GAME_CLICKED = "User clicked game";

	private final IScoresFactory factory;

	public ScoresServiceManager(IScoresFactory factory) {
		this.factory = factory;
	}

	/**
	 * In a job, jobService and params are set and every path finishes the job; in the intent
	 * service the work runs on the service's worker thread.
	 */
	public void handleAction(Context context, int action, String reason, int appWidgetId, int gameIndex, String whatToSpeak,
							 ScoresWidgetConstants.UpdateMode updateMode, FuryJobService jobService, JobParameters params) {
		// finishJob is cleared only where the job, with its jobService and params, is handed to a
		// task. Every other path leaves the finishing to the finally block.
		boolean inJob = updateMode == ScoresWidgetConstants.UpdateMode.JOB_SERVICE;
		boolean finishJob = inJob;
		try {
			factory.getPreferencesManager().updateLogFileEnabled(context);
			factory.getConnectionManager().initialize(context);
			// When an update is already running, it is restarted with the new reason rather than
			// started a second time. In a job, this path then finishes the job in the finally
			// block.
			if (action == ScoresWidgetConstants.COMMAND_UPDATE) {
				UpdateTask runningTask = factory.getUpdateTask();
				if (runningTask != null) {
					runningTask.startUpdateOver(reason);
				} else if (inJob) {
					finishJob = false;
					new UpdateTask(context, factory, reason).executeAsync(context, jobService, params);
				} else {
					// Outside a job, execute is used and there is no job to finish.
					new UpdateTask(context, factory, reason).execute(context);
				}
			} else if (action == ScoresWidgetConstants.COMMAND_RETRYSPEECH) {
				RetrySpeechTask task = new RetrySpeechTask(factory, whatToSpeak);
				if (inJob) {
					finishJob = false;
					task.executeAsync(context, jobService, params);
				} else {
					task.execute(context);
				}
			} else if (action == ScoresWidgetConstants.COMMAND_GAMECLICKED) {
				handleGameClicked(context, appWidgetId, gameIndex);
			} else {
				factory.getLogManager().logToFile(context, String.format("Unknown service action: %s", action));
			}
		} catch (Exception ex) {
			// The exception is logged with its stack trace and not rethrown, so the finally block
			// still runs.
			factory.getLogManager().logToFile(context, "ScoresServiceManager:handleAction Exception:\n" + StackTraceUtil.getStackTrace(ex));
		} finally {
			// Success is reported even after a logged exception. onAsyncTaskFinished ignores the
			// flag and never asks for a retry.
			if (finishJob)
				jobService.onAsyncTaskFinished(params, true);
		}
	}

	private void handleGameClicked(Context context, int appWidgetId, int gameIndex) {
		// When getGameAt returns null, the click does nothing.
		Game game = factory.getGamesList().getGameAt(context, appWidgetId, gameIndex);
		if (game == null)
			return;

		String clickAction = factory.getPreferencesManager().getGameClickAction(context, game.sportID);
		Intent intent = null;
		if (clickAction.equals(ScoresWidgetConstants.GAME_CLICK_ACTION_DO_NOTHING)) {
			return;
		} else if (clickAction.equals(ScoresWidgetConstants.GAME_CLICK_ACTION_PERFORM_REFRESH)) {
			// A refresh click goes back through updateNow, so it starts a new update by the same
			// intent-or-job choice instead of updating inside this call.
			updateNow(context, REASON_GAME_CLICKED);
			return;
		} else if (clickAction.equals(ScoresWidgetConstants.GAME_CLICK_ACTION_OPEN_YAHOO_PAGE)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.gameUrl));
		} else {
			// any other value is the package name of the app to launch
			intent = context.getPackageManager().getLaunchIntentForPackage(clickAction);
		}

		// getLaunchIntentForPackage returns null for a package that is not installed or has no
		// launcher activity. The Yahoo branch always sets an intent.
		if (intent == null) {
			factory.getLogManager().logToFile(context, String.format("No app found to launch for game click action %s", clickAction));
			return;
		}
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void updateNow(Context context, String reason) {
		if (PreferencesManager.isIgnoringBatteryOptimizations(context)) {
			ScoresIntentService.updateNow(context, reason);
		} else {
			scheduleJobUpdate(context, reason, 0, JOB_ID_UPDATE_NOW);
		}
	}

	public void onGameClicked(Context context, int gameIndex, int appWidgetId) {
		PersistableBundle extras = new PersistableBundle();
		extras.putInt(ScoresWidgetConstants.EXTRA_GAMEINDEX, gameIndex);
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startCommand(context, ScoresWidgetConstants.COMMAND_GAMECLICKED, JOB_ID_GAME_CLICKED, extras);
	}

	/**
	 * Asks the service to speak the text again, for a speech that could not be started.
	 */
	public void retrySpeech(Context context, String whatToSpeak) {
		PersistableBundle extras = new PersistableBundle();
		extras.putString(ScoresWidgetConstants.EXTRA_WHATTOSPEAK, whatToSpeak);
		startCommand(context, ScoresWidgetConstants.COMMAND_RETRYSPEECH, JOB_ID_RETRY_SPEECH, extras);
	}

	/**
	 * Hands the command to the intent service, which reads it from the intent's action, or to a
	 * job that runs at once.
	 */
	private void startCommand(Context context, int command, int jobId, PersistableBundle extras) {
		if (PreferencesManager.isIgnoringBatteryOptimizations(context)) {
			Intent intent = new Intent(context, ScoresIntentService.class);
			// The command number travels as its decimal text in the intent's action. The
			// persistable extras are copied into a regular Bundle for the intent.
			intent.setAction(String.valueOf(command));
			intent.putExtras(new Bundle(extras));
			context.startService(intent);
		} else {
			// A delay of 0 makes the job eligible as soon as a network is available.
			scheduleJob(context, jobId, command, extras, 0);
		}
	}

	/**
	 * Returns null when no update could be scheduled.
	 */
	public ScheduledUpdate scheduleUpdate(Context context, String reason, Calendar next) {
		if (PreferencesManager.isIgnoringBatteryOptimizations(context)) {
			PendingIntent pendingIntent = ScoresIntentService.scheduleUpdate(context, reason, next);
			return pendingIntent != null ? new ScheduledUpdate(pendingIntent) : null;
		}
		// A time already past is clamped to 0, so the job runs as soon as possible. For example, a
		// next time 90 seconds from now gives a delay of 90000.
		long milliseconds = Math.max(0, next.getTimeInMillis() - System.currentTimeMillis());
		return scheduleJobUpdate(context, reason, milliseconds, JOB_ID_SCHEDULED_UPDATE);
	}

	public ScheduledUpdate scheduleJobUpdate(Context context, String reason, long milliseconds) {
		return scheduleJobUpdate(context, reason, milliseconds, JOB_ID_CONNECTIVITY_UPDATE);
	}

	private ScheduledUpdate scheduleJobUpdate(Context context, String reason, long milliseconds, int jobId) {
		PersistableBundle extras = new PersistableBundle();
		extras.putString(ScoresWidgetConstants.EXTRA_REASON, reason);
		scheduleJob(context, jobId, ScoresWidgetConstants.COMMAND_UPDATE, extras, milliseconds);
		// The ScheduledUpdate records the expected run time and the job id, which cancelUpdate
		// later passes to cancelJob.
		return new ScheduledUpdate(System.currentTimeMillis() + milliseconds, jobId);
	}

	private void scheduleJob(Context context, int jobId, int action, PersistableBundle extras, long milliseconds) {
		factory.getJobServiceHelper().scheduleJob(context, ScoresJobService.class, jobId, action, extras, milliseconds);
	}

	public void cancelUpdate(Context context, ScheduledUpdate scheduledUpdate) {
		// Cancellation follows the scheduledUpdate's own mode, not the current
		// battery-optimization state.
		if (scheduledUpdate.getUpdateMode() == ScoresWidgetConstants.UpdateMode.INTENT_SERVICE)
			ScoresIntentService.cancelUpdate(context, scheduledUpdate.getPendingIntent());
		else
			factory.getJobServiceHelper().cancelJob(context, scheduledUpdate.getJobId());
	}

	public void stopService(Context context) {
		// Only the intent service is stopped here; pending jobs are not cancelled.
		ScoresIntentService.stopService(context);
	}
}
