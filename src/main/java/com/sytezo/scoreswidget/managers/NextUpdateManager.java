/*
 * Decides when the scores widget should next refresh and schedules that refresh through the scores
 * service manager. setNextUpdateAlarm first cancels any pending updates. It then asks
 * determineNextUpdate to fill the shared nextUpdate field from an explicit delay, the user's
 * settings or the game list, and replaces a time that is not in the future. Finally it schedules
 * an alarm-fired update and, when battery optimizations are ignored, a separate connectivity job.
 * Handles to both are kept so that the next call, or removeService, can cancel them. Waits taken
 * from the next game time or from connectivity retries are capped at four hours.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;

import com.sytezo.frameworks.common.TimeSpan;
import com.sytezo.frameworks.utilities.DateTimeUtil;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.SystemUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.model.ScheduledUpdate;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NextUpdateManager {
    public static final String TAG = NextUpdateManager.class.getName();
    /**
     * 240 minutes, which the constants below turn into 14,400 seconds, 4 hours and 14,400,000
     * milliseconds.
     */
    private static final int LONG_UPDATE_INTERVAL_MINUTES = 240;
    private static final int LONG_UPDATE_INTERVAL_SECONDS = LONG_UPDATE_INTERVAL_MINUTES * 60;
    private static final int LONG_UPDATE_INTERVAL_HOURS = LONG_UPDATE_INTERVAL_MINUTES / 60;
    private static final int LONG_UPDATE_INTERVAL_MILLISECONDS = LONG_UPDATE_INTERVAL_HOURS * 60 * 60 * 1000;
    private final IScoresFactory factory;
    /**
     * Set by determineNextUpdate and read by setNextUpdateAlarm; null means no automatic update.
     */
    private Calendar nextUpdate = null;
    /**
     * Handles kept so that clearUpdates can cancel both pending updates before anything new is
     * scheduled.
     */
    private ScheduledUpdate scheduledUpdate = null;
    private ScheduledUpdate scheduledConnectivityUpdate = null;
    /**
     * Set from outside. When it is true and no explicit delay is given, no update is scheduled.
     */
    private boolean noTeamsSelected = false;
    private boolean redrawOnly = false;

    public NextUpdateManager(IScoresFactory factory) {
        this.factory = factory;
    }

    public void setNextUpdateAlarm(Context context, Integer nextUpdateSeconds, String reason) {
        this.setNextUpdateAlarm(context, nextUpdateSeconds, reason, false);
    }

    /**
     * A non-null nextUpdateSeconds overrides every automatic rule, while null lets
     * determineNextUpdate choose. Errors are logged, not thrown.
     */
    public void setNextUpdateAlarm(Context context, Integer nextUpdateSeconds, String reason, boolean redrawOnly) {
        try {
            // first clear out any current update
            this.clearUpdates(context);

            // Retry delay after failed updates, or -1 when connectivity retries are off. It is
            // computed before determineNextUpdate because that method may use it as the main
            // delay.
            int connectivityUpdateNeeded = this.getConnectivityUpdateNeeded(context);

            // determine the next update time (this.nextUpdate)
            String reasonChange = this.determineNextUpdate(context, nextUpdateSeconds, reason, connectivityUpdateNeeded);

            // No time was chosen, for example because of a manual interval, a disabled widget or a
            // delay of zero. Pending updates then stay cancelled and only the reason is logged.
            if (this.nextUpdate == null) {
                if (reasonChange != null) {
                    reason = "No next alarm: " + reasonChange;
                } else {
                    reason = "No next alarm";
                }
                this.factory.getLogManager().logToFile(context, reason);
                return;
            } else if (this.nextUpdate.compareTo(Calendar.getInstance()) <= 0) {
                this.factory.getLogManager().logToFile(context, "nextUpdate was invalid so fixing");
                this.setNextUpdateUsingPreference(context);
            }

            // schedule the update
            this.scheduledUpdate = this.factory.getScoresServiceManager().scheduleUpdate(context, ScoresWidgetConstants.REASON_ALARMFIRED, this.nextUpdate);
            // A null handle means nothing was scheduled, so the connectivity job and the redraw
            // flag are skipped.
            if (this.scheduledUpdate == null) {
                this.factory.getLogManager().logToFile(context, "Next update was not set");
                return;
            }

            // With battery optimizations ignored, the connectivity retry runs as its own job
            // beside the regular update. Otherwise determineNextUpdate can only use the retry
            // delay as the regular update time.
            if (connectivityUpdateNeeded > 0 && PreferencesManager.isIgnoringBatteryOptimizations(context)) {
                long milliseconds = (long) connectivityUpdateNeeded * TimeSpan.MILLISECONDS_IN_SECOND;
                this.scheduledConnectivityUpdate = this.factory.getScoresServiceManager().scheduleJobUpdate(context, ScoresWidgetConstants.REASON_CONNECTIVITY, milliseconds);
                this.factory.getLogManager().logToFile(context, String.format("Connectivity update scheduled: Waiting %d seconds", connectivityUpdateNeeded));
            }

            // set the update mode for the redraw
            this.factory.getNextUpdateManager().setRedrawOnly(redrawOnly);

            // log the scheduled update
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.US);
            // The INTENT_SERVICE mode is reported as Alarm Manager and any other mode as Job
            // Scheduler.
            reason = String.format("Next update set to %s using %s",
                    sdf.format(this.nextUpdate.getTime()),
                    (this.scheduledUpdate.getUpdateMode() == ScoresWidgetConstants.UpdateMode.INTENT_SERVICE ? "Alarm Manager" : "Job Scheduler")
            );
            if (reasonChange != null) {
                reason += ": " + reasonChange;
            }
            this.factory.getLogManager().logToFile(context, reason);
        } catch (Exception ex) {
            this.factory.getLogManager().logToFile(context, "setNextUpdateAlarm Error:%n" + StackTraceUtil.getStackTrace(ex));
        }
    }

    /**
     * Checks rules in priority order and stops at the first match: explicit delay, no teams,
     * manual interval, temporary disable, pending connectivity retry, no games response yet, games
     * in progress, a highlighted game, then the next scheduled game. It returns the matched
     * reason, or the caller's reason when an explicit delay was given. It also stores the
     * formatted next time, or the manual label, as a global setting.
     */
    private String determineNextUpdate(Context context, Integer nextUpdateSeconds, String reason, int connectivityUpdateNeeded) {
        String decidedReason = null;
        String statusMessage = null;
        try {
            // Cleared first, so a rule that chooses no time, or an exception, leaves no automatic
            // update.
            this.nextUpdate = null;

            if (nextUpdateSeconds != null) {
                this.setNextUpdate(nextUpdateSeconds.intValue());
            } else if (this.noTeamsSelected) {
                reason = "No teams selected";
            } else if (this.factory.getPreferencesManager().getUpdateInterval(context) == 0) {
                reason = "Update interval is set to manual";
            } else if (this.factory.getPreferencesManager().getTemporarilyDisabled(context)) {
                reason = "Widget is temporarily disabled";
            } else if (!PreferencesManager.isIgnoringBatteryOptimizations(context) && connectivityUpdateNeeded > 0) {
                this.setNextUpdate(connectivityUpdateNeeded);
                reason = "Waiting for connectivity";
            } else if (!this.factory.getGamesList().hasGamesResponse(context)) {
                this.setNextUpdateUsingPreference(context);
                reason = "First update";
            } else if (this.factory.getGamesList().gamesInProgress(context)) {
                this.setNextUpdateUsingPreference(context);
                reason = "Games in progress";
            } else if (this.factory.getGamesList().isAtLeastOneGameHighlighted(context)) {
                this.setNextUpdateUsingPreference(context);
                reason = "Game just finished";
            } else {
                // For example, a game 6 hours away gives an update in 4 hours, and a game 30
                // minutes away gives an update at its start time.
                Calendar nextScheduled = this.factory.getGamesList().nextScheduledGameTime(context);
                this.setNextUpdate(context, nextScheduled);
                if (nextScheduled == null) {
                    reason = "No scheduled games found";
                } else {
                    reason = String.format("Next scheduled game is %s", DateTimeUtil.formatDateTimeNoYearNoSecondsUS(nextScheduled));
                }
            }
            // a failure before this point yields no reason
            decidedReason = reason;

            // now save off the new next schedule.
            if (this.nextUpdate != null) {
                statusMessage = DateTimeUtil.formatDateTime(context, this.nextUpdate);
            } else {
                statusMessage = context.getString(R.string.manual);
            }
            this.factory.getPreferencesManager().setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_NEXTUPDATE, statusMessage);
        } catch (Exception ex) {
            this.factory.getLogManager().logToFile(context, "determineNextUpdate Error:%n" + StackTraceUtil.getStackTrace(ex));
        }
        return decidedReason;
    }

    /**
     * Zero or negative seconds leave nextUpdate null; for example, an interval of 0 minutes gives
     * 0 seconds and no update.
     */
    private void setNextUpdate(int seconds) {
        this.nextUpdate = null;
        if (seconds <= 0) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);
        this.nextUpdate = cal;
    }

    private void setNextUpdateUsingPreference(Context context) {
        int updateInterval = this.factory.getPreferencesManager().getUpdateInterval(context);

        // Intervals under 5 minutes are raised to 5 when battery optimizations are ignored and the
        // device is unplugged, so 2 minutes becomes 300 seconds.
        if (updateInterval < 5 && PreferencesManager.isIgnoringBatteryOptimizations(context) && !SystemUtil.isPluggedIn(context)) {
            this.factory.getLogManager().logToFile(context, "Device is not plugged in, falling back to 5 minute updates.");
            updateInterval = 5;
        }

        this.setNextUpdate(updateInterval * 60);
    }

    /**
     * The delay grows with consecutive failures: 10 seconds for 0 or 1 failures, then 10 more for
     * each extra failure. For example, 2 failures give 20 and 5 give 50, capped at 14,400 seconds
     * from 1,440 failures on. Returns -1 when retries are off or the interval is 0 or less.
     */
    private int getConnectivityUpdateNeeded(Context context) {
        int updateInterval = this.factory.getPreferencesManager().getUpdateInterval(context);
        if (!this.factory.getPersistentData(context).getUpdateOnConnectivity() || updateInterval <= 0) {
            return -1;
        }

        int seconds = 10;
        int updateFailureCount = this.factory.getPersistentData(context).getUpdateFailureCount();

        if (updateFailureCount >= 2) {
            seconds += ((updateFailureCount - 1) * 10);
        }

        if (seconds > LONG_UPDATE_INTERVAL_SECONDS) {
            seconds = LONG_UPDATE_INTERVAL_SECONDS;
        }

        return seconds;
    }

    /**
     * With no game, the update is now plus 4 hours. A past game time falls back to the interval
     * preference, a game 4 hours or more away gives now plus 4 hours, and a nearer game time is
     * used as is.
     */
    private void setNextUpdate(Context context, Calendar cal) {
        Calendar now = Calendar.getInstance();
        if (cal == null) {
            now.add(Calendar.HOUR, LONG_UPDATE_INTERVAL_HOURS);
            this.nextUpdate = now;
            return;
        }

        long differance = cal.getTimeInMillis() - now.getTimeInMillis();

        if (differance <= 0) {
            this.setNextUpdateUsingPreference(context);
        } else if (differance >= LONG_UPDATE_INTERVAL_MILLISECONDS) {
            now.add(Calendar.HOUR, LONG_UPDATE_INTERVAL_HOURS);
            this.nextUpdate = now;
        } else {
            this.nextUpdate = cal;
        }
    }


    /**
     * Cancels both pending updates before stopping the service.
     */
    public void removeService(Context context) {
        this.clearUpdates(context);

        this.factory.getScoresServiceManager().stopService(context);
    }

    private void clearUpdates(Context context) {
        if (this.scheduledUpdate != null) {
            this.factory.getScoresServiceManager().cancelUpdate(context, this.scheduledUpdate);
            this.scheduledUpdate = null;
        }

        if (this.scheduledConnectivityUpdate != null) {
            this.factory.getScoresServiceManager().cancelUpdate(context, this.scheduledConnectivityUpdate);
            this.scheduledConnectivityUpdate = null;
        }
    }

    public void setNoTeamsSelected(Boolean noTeamsSelected) {
        this.noTeamsSelected = noTeamsSelected;
    }

    public boolean getNoTeamsSelected() {
        return this.noTeamsSelected;
    }

    public void setRedrawOnly(boolean redrawOnly) {
        this.redrawOnly = redrawOnly;
    }

    public boolean getRedrawOnly() {
        return this.redrawOnly;
    }
}
