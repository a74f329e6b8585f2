/*
 * Performs one data refresh for the widgets in three phases that must run in order. onPreExecute
 * registers the task and sets the interim status, doInBackground fetches games with retries, and
 * onPostExecute redraws the widgets, chooses the next alarm and saves persistent data. execute
 * runs all three on the caller's thread. executeAsync moves only the fetch to a TaskRunner worker
 * and signals the job service when the post phase ends. The fields userMsg, startOver, reason and
 * nextUpdateMinWaitTime carry state between phases, and startUpdateOver changes reason and
 * startOver so that doInBackground runs handleUpdate again.
 */
package com.sytezo.scoreswidget.tasks;

import android.app.job.JobParameters;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.sytezo.frameworks.services.FuryJobService;
import com.sytezo.frameworks.utilities.DateTimeUtil;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.TaskRunner;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.exceptions.NoTeamsSelectedException;
import com.sytezo.scoreswidget.managers.CacheManager;
import com.sytezo.scoreswidget.managers.LogManager;
import com.sytezo.scoreswidget.managers.VerifyLicenseManager;
import com.sytezo.scoreswidget.managers.WidgetDisplayManager;
import com.sytezo.scoreswidget.model.PersistentData;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class UpdateTask {

    public static final String TAG = UpdateTask.class.getName();

    private static final Integer REDRAW_WAIT_TIME = 30;
    /**
     * Backup alarm delay in seconds, 60 * 3 = 180, set just before the fetch attempts begin.
     */
    private static final Integer BACKUP_UPDATE_WAIT_TIME = 60 * 3;

    private final PersistentData persistentData;
    private String userMsg = null;
    /**
     * DoNotStartOver lets a pass end the loop. handleUpdate clears StartOver after its throttle
     * check, and updateSuccessful clears it after a success. ForceStartOver, set when the
     * preferences screen closes, is cleared only at the start of the next pass.
     */
    private StartOverType startOver = StartOverType.DoNotStartOver;

    private final LogManager logHandler;
    private String reason;
    /**
     * Set only when the last successful update is too recent; onPostExecute then schedules the
     * next alarm after this many seconds.
     */
    private Integer nextUpdateMinWaitTime = null;

    public enum StartOverType {
	DoNotStartOver,
	StartOver,
	ForceStartOver
    }

    private final IScoresFactory factory;

    public UpdateTask(Context context, IScoresFactory factory, String reason) {
	this.factory = factory;
	this.reason = reason;
	// All three phases share this one object, and onPostExecute caches it at the end.
	this.persistentData = factory.getPersistentData(context);
	this.logHandler = factory.getLogManager();
    }

    public void execute(Context context){
	onPreExecute(context);
	doInBackground(context);
	onPostExecute(context);
    }

    public void executeAsync(Context context, FuryJobService jobService, JobParameters params){
	TaskRunner taskRunner = new TaskRunner();

	// Runs on the calling thread before the worker starts, so the task is registered and the
	// status is set before the fetch begins.
	onPreExecute(context);

	taskRunner.execute(
		() -> {
		    doInBackground(context);
		    return null;
		},
		unused -> {
		    // If onPostExecute throws, the result stays false, and the finally block still reports
		    // completion to the job service.
		    boolean result = false;
		    try{
			result = onPostExecute(context);
		    }finally {
			jobService.onAsyncTaskFinished(params, result);
		    }
		});
    }

    protected void onPreExecute(Context context){
	// onPostExecute sets this back to null.
	factory.setUpdateTask(this);

	if (factory.getWidgetDisplayManager().getCurrentStatus() == null) {
	    String currentStatusFromSettings = factory.getPreferencesManager().getGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTUPDATETEXT, context.getString(R.string.updating));

	    // A saved error or network-error text is not reused as the starting status: either one
	    // becomes the updating text, while any other saved text, such as a time, is kept.
	    String currentStatus = currentStatusFromSettings.equals(context.getString(R.string.error)) || currentStatusFromSettings.equals(context.getString(R.string.networkError))
		    ? context.getString(R.string.updating) : currentStatusFromSettings;

	    factory.getWidgetDisplayManager().setCurrentStatus(currentStatus);
	}

	// Redraw-only runs and new widgets skip the BEFORE_UPDATE pass; the last flag is true only
	// when the update comes from the closed preferences screen.
	if (factory.getNextUpdateManager().getRedrawOnly() || TextUtils.equals(reason, ScoresWidgetConstants.REASON_NEW_WIDGET)) {
	    logHandler.logToFile(context, "Redrawing widgets");
	} else {
	    factory.getWidgetDisplayManager().updateAllWidgets(context, WidgetDisplayManager.UpdateWidgetType.BEFORE_UPDATE, null,
		    TextUtils.equals(reason, ScoresWidgetConstants.REASON_PREFSCREENCLOSED));
	}

	userMsg = persistentData.getUserMsg();
    }

    protected void doInBackground(Context context){
	try {
	    // Same condition as in onPreExecute: no fetch happens, and a status still showing the
	    // updating text is replaced by the current time.
	    if (factory.getNextUpdateManager().getRedrawOnly() || TextUtils.equals(reason, ScoresWidgetConstants.REASON_NEW_WIDGET)) {
		if (factory.getWidgetDisplayManager().getCurrentStatus().equals(context.getString(R.string.updating)))
		    setCurrentStatusToCurrentTime(context);
		return;
	    }

	    boolean breakOut = false;
	    // Each pass resets startOver and runs handleUpdate; another pass follows only if a
	    // start-over value set during the pass survives handleUpdate's resets.
	    while (!isCancelled() && !breakOut) {
		startOver = StartOverType.DoNotStartOver;
		handleUpdate(context);

		if (startOver == StartOverType.DoNotStartOver)
		    breakOut = true;
		else {
		    logHandler.logToFile(context, "Restarting current update attempt");
		}
	    }
	} catch (Exception ex) {
	    logHandler.logToFile(context, "UpdateTask:doInBackground Exception:\n" + StackTraceUtil.getStackTrace(ex));
	    // Any exception escaping handleUpdate becomes a generic user message, which onPostExecute
	    // shows and saves.
	    userMsg = context.getString(R.string.errorHasOccurred);
	}

    }

    private void setCurrentStatusToCurrentTime(Context context) {
	factory.getWidgetDisplayManager().setCurrentStatus(DateTimeUtil.nowJustTime(context));
    }

    protected boolean onPostExecute(Context context){
	try {
	    try {
		// A failure while logging the first exception skips the alarm scheduling below
		try {
		    factory.setUpdateTask(null);
		    factory.getWidgetDisplayManager().updateAllWidgets(context, WidgetDisplayManager.UpdateWidgetType.AFTER_UPDATE, userMsg, true);
		} catch (Exception ex) {
		    logHandler.logToFile(context, "Post update exception:\n" + StackTraceUtil.getStackTrace(ex));
		}

		// A pending throttle wait takes priority. Otherwise a second initialization with no user
		// message gets a redraw alarm in REDRAW_WAIT_TIME (30) seconds, and every other case
		// passes a null delay and reason.
		if (nextUpdateMinWaitTime != null)
		    factory.getNextUpdateManager().setNextUpdateAlarm(context, nextUpdateMinWaitTime, ScoresWidgetConstants.REASON_MIN_WAIT_TIME);
		else if (persistentData.getDoSecondInitialize()) {
		    if (userMsg == null || userMsg.length() == 0) {
			factory.getNextUpdateManager().setNextUpdateAlarm(context, REDRAW_WAIT_TIME, ScoresWidgetConstants.REASON_REDRAW_WIDGET, true);
		    } else {
			factory.getNextUpdateManager().setNextUpdateAlarm(context, null, null);
		    }
		} else
		    factory.getNextUpdateManager().setNextUpdateAlarm(context, null, null);

		persistentData.logClientId(context);
		// The second-initialization flag is cleared only after the alarm choice above has read it.
		persistentData.setDoSecondInitialize(context, false, false);
		persistentData.setUserMsg(context, userMsg, false);
	    } catch (Exception ex) {
		logHandler.logToFile(context, "Post update exception:\n" + StackTraceUtil.getStackTrace(ex));
	    }
	} finally {
	    // Caching runs in finally, so persistent data is stored even when the block above throws.
	    persistentData.cache(context);
	}

	// When no game is highlighted, the service is stopped; the method returns true either way.
	if (!factory.getGamesList().isAtLeastOneGameHighlighted(context)) {
	    factory.getScoresServiceManager().stopService(context);
	}

	return true;
    }

    private void handleUpdate(Context context) {
	factory.getPreferencesManager().setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTUPDATEATTEMPT, DateTimeUtil.nowDateTime(context));
	logHandler.logToFile(context, null);
	logHandler.logToFile(context, reason != null ? "Updating data: " + reason : "Updating data");
	// Cleared up front, so the disabled and throttled returns below leave it false; updateFailed
	// sets it again.
	persistentData.setUpdateOnConnectivity(context, false, false);

	// When the widget is disabled, the games and the last-success time are cleared and no fetch is
	// made.
	if (factory.getPreferencesManager().getTemporarilyDisabled(context)) {
	    userMsg = context.getString(R.string.noUpdateTemporarilyDisabled);
	    setCurrentStatusToCurrentTime(context);
	    factory.getGamesList().clearAllGames(context);
	    persistentData.setLastSuccessfulUpdate(context, null, false);
	    logHandler.logToFile(context, "Widget is temporarily disabled");
	    return;
	}

	// The online state is refreshed only when the cached value says offline; a result that is
	// still offline counts as a no-connection failure.
	if (!factory.getConnectionManager().getOnline())
	    factory.getConnectionManager().updateOnline(context);

	if (!factory.getConnectionManager().getOnline()) {
	    updateFailed(context, true);
	    return;
	}

	VerifyLicenseManager verifyLicenseManager = factory.getVerifyLicenseManager();

	boolean isNotFromPreferencesScreen = !TextUtils.equals(reason, ScoresWidgetConstants.REASON_PREFSCREENCLOSED);

	// A forced refresh consumes its flag and skips the throttle once; updates from the preferences
	// screen skip it too.
	if (persistentData.getForceRefresh()) {
	    persistentData.setForceRefresh(context, false, false);
	    Log.d(TAG, "Forcing update");
	} else if (isNotFromPreferencesScreen) {
	    long secondsSinceLastSuccessfulUpdate = persistentData.getSecondsSinceLastSuccessfulUpdate();
	    if (secondsSinceLastSuccessfulUpdate < ScoresWidgetConstants.MIN_WAIT_TIME_BETWEEN_UPDATES) {
		// For example, with a limit of 60 and 45 seconds elapsed, nextUpdateMinWaitTime becomes 15
		// and this pass makes no fetch.
		nextUpdateMinWaitTime = (int) Math.ceil(ScoresWidgetConstants.MIN_WAIT_TIME_BETWEEN_UPDATES - secondsSinceLastSuccessfulUpdate);
		return;
	    }
	}

	verifyLicenseManager.verifyOnScoresWidgetServer(context, false);

	userMsg = null;

	if (startOver == StartOverType.StartOver)
	    startOver = StartOverType.DoNotStartOver;

	// Set before fetching and cleared again right after updateData succeeds.
	persistentData.setUpdateOnConnectivity(context, true, true);
	factory.getNextUpdateManager().setNextUpdateAlarm(context, BACKUP_UPDATE_WAIT_TIME, ScoresWidgetConstants.REASON_BACKUP_UPDATE, false);

	// Up to 3 attempts are made. The task waits 10 seconds after the first failure and 15 after
	// the second, and a third failure calls updateFailed without waiting.
	int secondsBetweenAttempts = 10;
	int attemptNumber = 1;
	// A start-over value set by startUpdateOver ends this loop, and doInBackground then reruns
	// handleUpdate.
	while (!isCancelled() && startOver == StartOverType.DoNotStartOver) {
	    try {
		logHandler.logToFile(context, String.format("Attempt #%s to update data", attemptNumber));
		updateData(context);
		persistentData.setUpdateOnConnectivity(context, false, false);

		// An empty result still counts as a success and is shown with a no-games message.
		if (factory.getGamesList().getGameCount(context) == 0)
		    userMsg = context.getString(R.string.noGamesFound);

		updateSuccessful(context);
		break;
	    } catch (NoTeamsSelectedException ex) {
		userMsg = context.getString(R.string.noTeamsSelected);
		break;
	    } catch (Exception ex) {
		logHandler.logToFile(context, ex.getMessage() != null ? String.format("Error updating data: %s", ex.getMessage()) : String.format("Error updating data:\n%s", StackTraceUtil.getStackTrace(ex)));
		attemptNumber++;
		if (attemptNumber > 3) {
		    updateFailed(context, false);
		    break;
		}
		if (!isCancelled() && startOver == StartOverType.DoNotStartOver) {
		    try {
			logHandler.logToFile(context, String.format("Waiting %s seconds before next attempt", secondsBetweenAttempts));
			long sleepTime = secondsBetweenAttempts * DateUtils.SECOND_IN_MILLIS;
			// InterruptedException is swallowed, so an interrupt only shortens the wait.
			Thread.sleep(sleepTime);
		    } catch (InterruptedException ignored) {
		    }
		}
		secondsBetweenAttempts += 5;
	    }
	}
    }

    private void updateData(Context context) throws Exception {
	try {
	    // Cleared before each attempt and set again only when the games list throws
	    // NoTeamsSelectedException.
	    factory.getNextUpdateManager().setNoTeamsSelected(false);
	    String nowDateTime = DateTimeUtil.nowDateTime(context);
	    factory.getPreferencesManager().setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTUPDATEATTEMPT, nowDateTime);
	    factory.getGamesList().update(context);
	    setCurrentStatusToCurrentTime(context);
	    persistentData.setLastSuccessfulUpdate(context, new Date(), false);

	    factory.getPreferencesManager().setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTSUCCESSFULUPDATE, nowDateTime);
	    logHandler.logToFile(context, String.format("Data successfully updated: %s games found", factory.getGamesList().getGameCount(context)));

	} catch (NoTeamsSelectedException ex) {
	    setCurrentStatusToCurrentTime(context);
	    factory.getNextUpdateManager().setNoTeamsSelected(true);
	    throw ex;
	} catch (Exception ex) {
	    // The status changes only while it still shows the updating text. Host-lookup and
	    // socket-timeout failures get the network-error text, and all others get the generic
	    // error. The exception is then rethrown so handleUpdate can retry.
	    if (factory.getWidgetDisplayManager().getCurrentStatus().equals(context.getString(R.string.updating))) {
		if (ex instanceof UnknownHostException || ex instanceof SocketTimeoutException)
		    factory.getWidgetDisplayManager().setCurrentStatus(context.getString(R.string.networkError));
		else
		    factory.getWidgetDisplayManager().setCurrentStatus(context.getString(R.string.error));
	    }
	    throw ex;
	}
    }

    private void updateSuccessful(Context context) {
	// Resets the failure count, sorts the games, runs speech if it is enabled, and finally cleans
	// the cache.
	persistentData.resetUpdateFailureCount(context);

	if (startOver == StartOverType.StartOver)
	    startOver = StartOverType.DoNotStartOver;

	factory.getGamesList().sortGames(context);

	if (factory.getPreferencesManager().getSpeechEnabled(context))
	    factory.getSpeechManager().handleSpeech(context);

	CacheManager cacheManager = new CacheManager(factory, persistentData);
	cacheManager.cleanupCache(context);
    }

    private void updateFailed(Context context, Boolean isNoConnection) {
	persistentData.setUpdateOnConnectivity(context, true, false);

	int updateFailureCount = persistentData.incrementUpdateFailureCount(context);
	if (isNoConnection) {
	    logHandler.logToFile(context, String.format("Failed to update data because there is no active connection: Failure #%s", updateFailureCount));
	} else {

	    logHandler.logToFile(context, String.format("Failed to update data: Failure #%s", updateFailureCount));
	    // After a failed fetch, the online state is refreshed; in the no-connection case
	    // handleUpdate has just checked it.
	    factory.getConnectionManager().updateOnline(context);
	}

	// The connection hint is set only when no games are left to show; otherwise userMsg keeps its
	// current value.
	if (factory.getGamesList().getGameCount(context) == 0) {
	    userMsg = String.format(context.getString(R.string.errorUpdatingWithReason), context.getString(R.string.pleaseCheckConnection));
	}
    }

    public void startUpdateOver(String reason) {
	this.reason = reason;
	// Only REASON_PREFSCREENCLOSED forces a restart that handleUpdate cannot clear; any other
	// reason, null included, requests StartOver.
	if (reason != null && reason.equals(ScoresWidgetConstants.REASON_PREFSCREENCLOSED))
	    this.startOver = StartOverType.ForceStartOver;
	else
	    this.startOver = StartOverType.StartOver;
    }

    public boolean isCancelled() {
	return false;
    }
}
