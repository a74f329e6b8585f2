/*
 * Drives the ways the app's work is started from outside its screens: taps on the widget header
 * and game rows, the game-click settings, push messages and token changes, and the provider's
 * disable broadcast. Each test checks what the entry point starts: an intent-service update with a
 * reason, a scheduled job, an activity, or nothing. widgetWithGames first gives a widget one
 * update, then clears started services so the checks see only the tap's effect.
 */
package com.sytezo.scoreswidget.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresTestBase;
import com.sytezo.scoreswidget.ScoresWidget4x2;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.notifications.MyFirebaseMessagingService;
import com.sytezo.scoreswidget.receivers.GameClickedReceiver;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The ways the app's work is started from outside: widget taps, push messages, removing the widget.
 */
public class ServiceStartsTest extends ScoresTestBase {

    /**
     * With the exemption the update is a started intent service call, run directly; without it the
     * update waits as job 1 and runs through runScheduledJob.
     */
    private int widgetWithGames(boolean ignoringBatteryOptimizations) {
        setIgnoringBatteryOptimizations(ignoringBatteryOptimizations);
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        factory.getScoresServiceManager().updateNow(context, "Start");
        if (ignoringBatteryOptimizations) runStartedIntentService(); else runScheduledJob(1);
        shadowOf(context).clearStartedServices();
        return id;
    }

    @Test
    public void tapOnHeaderUpdatesNow() {
        int id = widgetWithGames(true);
        // Clicking the view that the shadow rendered sends its PendingIntent, and idling the main
        // looper delivers it so that the service start is recorded.
        shadowOf(widgetManager()).getViewFor(id).findViewById(R.id.header).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = shadowOf(context).getNextStartedService();
        assertEquals(ScoresIntentService.class.getName(), update.getComponent().getClassName());
        // The refresh click below reports the same action "0" with its own reason.
        assertEquals("0", update.getAction());
        assertEquals("User clicked widget", update.getStringExtra("EXTRA_REASON"));
    }

    @Test
    public void tapOnGameOpensItsPage() {
        int id = widgetWithGames(false);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // the row's fill-in extra on the widget's template intent, first without the widget id
        Intent tap = new Intent(context, GameClickedReceiver.class).setAction("2").putExtra("EXTRA_GAMEINDEX", 1);
        new GameClickedReceiver().onReceive(context, tap);
        // Without the widget id no job 4 is scheduled, so a tap with no widget id does nothing.
        assertNull(jobs.getPendingJob(4));

        new GameClickedReceiver().onReceive(context, tap.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Once the widget id is added, job 4 is pending, and running it opens the page.
        runScheduledJob(4);

        Game game = factory.getGamesList().getGameAt(context, id, 1);
        Intent page = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page is an ACTION_VIEW on the gameUrl of the game at index 1, the index passed in
        // EXTRA_GAMEINDEX.
        assertEquals(game.gameUrl, page.getDataString());
    }

    @Test
    public void clickActionsFollowTheSportThenTheDefaultSetting() {
        int id = widgetWithGames(true);
        String sportKey = factory.getPreferencesManager().getSportGameClickActionKey("nba");
        String defaultKey = context.getString(R.string.defaultGameClickActionKey);
        // The sport defers to the default and the default does nothing, so a click starts neither
        // an activity nor a service.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(sportKey, ScoresWidgetConstants.GAME_CLICK_ACTION_USE_DEFAULT)
                .putString(defaultKey, ScoresWidgetConstants.GAME_CLICK_ACTION_DO_NOTHING).commit();
        click(id);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(shadowOf(context).getNextStartedService());

        // Changing only the default to refresh makes the same click start an update with reason
        // "User clicked game".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(defaultKey, ScoresWidgetConstants.GAME_CLICK_ACTION_PERFORM_REFRESH).commit();
        click(id);
        Intent update = shadowOf(context).getNextStartedService();
        assertEquals("0", update.getAction());
        assertEquals("User clicked game", update.getStringExtra("EXTRA_REASON"));

        // A launcher activity is registered in the shadow package manager so that a package name
        // stored as the sport's action resolves to an app to start.
        ComponentName app = new ComponentName("com.example.scores", "com.example.scores.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcher);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(sportKey, app.getPackageName()).commit();
        click(id);
        // The sport's own setting, now a package name, wins over the default refresh and starts
        // that app's launcher activity.
        assertEquals(app, shadowOf(context).getNextStartedActivity().getComponent());
    }

    private void click(int id) {
        // Simulates a click on game index 0 of the given widget, with an empty reason.
        factory.getScoresServiceManager().handleAction(context, ScoresWidgetConstants.COMMAND_GAMECLICKED, "", id, 0, null,
                ScoresWidgetConstants.UpdateMode.INTENT_SERVICE, null, null);
    }

    @Test
    public void pushMessageAndNewTokenUpdate() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        shadowOf(context).clearStartedServices();
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("teamid", "RIV"); // no gameid
        // A message with only a teamid starts an update with reason "Push notification", which
        // fills the widget's two games.
        push.onMessageReceived(new RemoteMessage(data));
        assertEquals("Push notification", runStartedIntentService().getStringExtra("EXTRA_REASON"));
        assertEquals(2, factory.getGamesList().getWidgetGames(context, id).size());

        // A token change only starts the service here; the test checks the reason and does not run
        // it.
        push.onNewToken("new");
        assertEquals("Firebase token changed", shadowOf(context).getNextStartedService().getStringExtra("EXTRA_REASON"));
    }

    @Test
    public void removingTheLastWidgetCancelsUpdatesAndStopsTheService() {
        setIgnoringBatteryOptimizations(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // left by a failed update: a connectivity job is scheduled beside the alarm
        factory.getPersistentData(context).setUpdateOnConnectivity(context, true, false);
        addWidget();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Before the disable broadcast there is one alarm and a pending job 3.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertNotNull(jobs.getPendingJob(3));

        // The disable broadcast goes straight to a new provider instance; it cancels the alarm and
        // the job and stops ScoresIntentService.
        new ScoresWidget4x2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(jobs.getPendingJob(3));
        assertEquals(ScoresIntentService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
