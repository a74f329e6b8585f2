package com.sytezo.scoreswidget.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.sytezo.frameworks.utilities.DateTimeUtil;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresTestBase;
import com.sytezo.scoreswidget.managers.NextUpdateManager;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.PersistentData;
import com.sytezo.scoreswidget.tasks.UpdateTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * Which branch of NextUpdateManager decides the next update, and what it stores and schedules.
 */
public class NextUpdateTest extends ScoresTestBase {
    private NextUpdateManager next;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        next = factory.getNextUpdateManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("UpdateInterval", "10").commit();
    }

    /** Schedules the next update and returns its time, checking the stored status text. */
    private long alarm() {
        next.setNextUpdateAlarm(context, null, null);
        long time = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
        assertEquals(DateTimeUtil.formatDateTime(context, new Date(time)), prefs.getString("NextScheduledUpdate", null));
        return time;
    }

    private void assertNoAlarm() {
        next.setNextUpdateAlarm(context, null, null);
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(context.getString(R.string.manual), prefs.getString("NextScheduledUpdate", null));
    }

    /** Within the few seconds a loaded machine may take between the code's clock reading and ours. */
    private static void assertIn(long millis, long time) {
        assertEquals(System.currentTimeMillis() + millis, time, 4000);
    }

    @Test
    public void settingsDecideWithoutGames() {
        setIgnoringBatteryOptimizations(true);
        prefs.edit().putString("UpdateInterval", "0").commit();
        assertNoAlarm();
        // an explicit delay wins even over the manual interval
        next.setNextUpdateAlarm(context, 120, "Test");
        assertIn(120_000, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);

        prefs.edit().putString("UpdateInterval", "10").commit();
        next.setNoTeamsSelected(true);
        assertNoAlarm();
        next.setNoTeamsSelected(false);
        prefs.edit().putBoolean(context.getString(R.string.temporarilyDisableKey), true).commit();
        assertNoAlarm();
        prefs.edit().putBoolean(context.getString(R.string.temporarilyDisableKey), false).commit();
        // first update: the interval
        assertIn(600_000, alarm());
    }

    @Test
    public void connectivityBackOff() {
        setIgnoringBatteryOptimizations(false);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        PersistentData data = factory.getPersistentData(context);
        data.setUpdateOnConnectivity(context, true, false);
        // failures -> seconds: 10, then 10 more per failure after the first, at most 4 h
        int[][] cases = {{1, 10}, {3, 30}, {1441, 14_400}};
        for (int[] c : cases) {
            while (data.getUpdateFailureCount() < c[0]) data.incrementUpdateFailureCount(context);
            next.setNextUpdateAlarm(context, null, null);
            assertEquals(c[1] * 1000L, jobs.getPendingJob(2).getMinLatencyMillis(), 4000);
        }

        // with the exemption the back-off is a job beside the alarm
        setIgnoringBatteryOptimizations(true);
        assertIn(600_000, alarm());
        assertEquals(14_400_000L, jobs.getPendingJob(3).getMinLatencyMillis());
    }

    @Test
    public void gamesDecide() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nba", "RIV"); // a game in progress: the interval
        update();
        assertIn(600_000, alarm());

        selectTeams(id, "nba", "PIN"); // next game in an hour: its start
        update();
        Game game = factory.getGamesList().getGameAt(context, id, 1);
        assertEquals("Scheduled", game.gameStateCaption);
        assertEquals(game.dateAndTimeUtc.getTime(), alarm());

        selectTeams(id, "nba", "MES"); // next game in 25 hours: 4 hours
        update();
        assertIn(4 * 3_600_000, alarm());
    }

    private void update() {
        new UpdateTask(context, factory, "Preferences screen closed").execute(context);
    }
}
