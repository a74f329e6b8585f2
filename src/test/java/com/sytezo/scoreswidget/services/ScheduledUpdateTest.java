/*
 * Checks that a scheduled update runs the same update whether an exact alarm fires or a scheduled
 * job runs; each time the widget ends up with its two RIV games. It also exercises UpdateTask's
 * guards: no teams, no network, a recent success and the temporary-disable setting. A request that
 * arrives while an update task is registered is passed to that task and starts no attempt of its
 * own.
 */
package com.sytezo.scoreswidget.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresTestBase;
import com.sytezo.scoreswidget.model.GamesResponse;
import com.sytezo.scoreswidget.model.PersistentData;
import com.sytezo.scoreswidget.tasks.UpdateTask;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * Scheduled updates firing, and the guards of one update pass.
 */
public class ScheduledUpdateTest extends ScoresTestBase {

    /**
     * The flag chooses the path: true gives alarms plus started intent service calls, false gives
     * scheduled jobs. Exact alarms are allowed so that the first update of addWidget can be an
     * alarm; clearing started services hides the starts made during setup.
     */
    private int widget(boolean ignoringBatteryOptimizations) {
        setIgnoringBatteryOptimizations(ignoringBatteryOptimizations);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        shadowOf(context).clearStartedServices();
        return id;
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private int games(int id) {
        return factory.getGamesList().getWidgetGames(context, id).size();
    }

    @Test
    public void alarmRunsTheUpdate() throws Exception {
        int id = widget(true);
        // the first update that adding the widget scheduled
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        // Sending the alarm's PendingIntent starts the intent service, and the update runs with
        // reason "Alarm fired".
        assertEquals("Alarm fired", runStartedIntentService().getStringExtra("EXTRA_REASON"));
        assertEquals(2, games(id));
    }

    @Test
    public void scheduledJobRunsTheUpdate() {
        int id = widget(false);
        // Without the exemption the first update waits as job 2 rather than an alarm.
        runScheduledJob(2);
        assertEquals(2, games(id));
    }

    @Test
    public void runningUpdateStartsOverInsteadOfASecondOne() {
        int id = widget(true);
        // an update has just succeeded, so a plain one would be postponed
        factory.getPersistentData(context).setLastSuccessfulUpdate(context, new Date(), false);
        // The task is registered but not executed, so the factory reports an update in progress.
        UpdateTask running = new UpdateTask(context, factory, "Alarm fired");
        factory.setUpdateTask(running);

        factory.getScoresServiceManager().handleAction(context, ScoresWidgetConstants.COMMAND_UPDATE, "Preferences screen closed",
                -1, -1, null, ScoresWidgetConstants.UpdateMode.INTENT_SERVICE, null, null);
        // The registered task is still the same one and LastUpdateAttempt is still empty, so
        // handleAction neither replaced the task nor began its own attempt.
        assertSame(running, factory.getUpdateTask());
        assertEquals("", factory.getPreferencesManager().getGlobalStringSetting(context, "LastUpdateAttempt"));

        // the running task goes on with the new reason, which is not postponed
        running.execute(context);
        // Two games arrive, which a postponed update would not have fetched.
        assertEquals(2, games(id));
    }

    @Test
    public void updateGuards() {
        setIgnoringBatteryOptimizations(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        int id = addWidget();
        // The widget is marked configured without selectTeams, which triggers the no-teams guard.
        factory.getPreferencesManager().setWidgetConfigured(context, id);
        PersistentData data = factory.getPersistentData(context);
        update();
        assertEquals(context.getString(R.string.noTeamsSelected), data.getUserMsg());
        assertTrue(factory.getNextUpdateManager().getNoTeamsSelected());

        selectTeams(id, "nba", "RIV");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the connection check made by the update fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        factory.getConnectionManager().updateOnline(context); // as a failed update leaves it
        update();
        // A failed update counts one failure, wraps the connection text in the error message, and
        // leaves the widget with no games list.
        assertEquals(1, data.getUpdateFailureCount());
        assertEquals(String.format(context.getString(R.string.errorUpdatingWithReason), context.getString(R.string.pleaseCheckConnection)), data.getUserMsg());
        assertNull(factory.getGamesList().getWidgetGames(context, id));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        update();
        // A successful update resets the failure count to 0.
        assertEquals(0, data.getUpdateFailureCount());
        assertEquals(2, games(id));

        // 12 s after the last success: postponed by the 18 s left, to 30 s after it
        long lastSuccess = System.currentTimeMillis() - 12_000;
        data.setLastSuccessfulUpdate(context, new Date(lastSuccess), false);
        GamesResponse response = factory.getGamesList().getGamesResponse(context);
        update();
        // The same response object is still returned, so the postponed update fetched nothing.
        assertSame(response, factory.getGamesList().getGamesResponse(context));
        // The extra 500 ms and the 1 s tolerance put the trigger at about lastSuccess + 30 000,
        // which is now + 18 000.
        assertEquals(lastSuccess + 30_500, shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime, 1000);

        // With updates disabled, the update clears all games and the last success time and shows
        // the disabled message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.temporarilyDisableKey), true).commit();
        update();
        assertEquals(context.getString(R.string.noUpdateTemporarilyDisabled), data.getUserMsg());
        assertEquals(0, factory.getGamesList().getGameCount(context));
        assertNull(data.getLastSuccessfulUpdate());
    }

    private void update() {
        // "Alarm fired" is a reason that a recent success postpones, unlike the "Preferences
        // screen closed" reason in the running-task test.
        new UpdateTask(context, factory, "Alarm fired").execute(context);
    }
}
