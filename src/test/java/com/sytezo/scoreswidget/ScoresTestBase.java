package com.sytezo.scoreswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.sytezo.scoreswidget.services.ScoresIntentService;
import com.sytezo.scoreswidget.services.ScoresJobService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import scoresserver.ScoresServer;

/**
 * Runs the app as the host joins it, against the scores server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScoresTestBase {
    protected static ScoresServer server;
    protected Application context;
    protected IScoresFactory factory;

    @BeforeClass
    public static void startServer() {
        server = ScoresServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        factory = ScoresFactory.getInstance();
        // The factory is a process-wide singleton: drop what an earlier test's application left in it.
        for (Field field : ScoresFactory.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(factory, null);
            }
        }
        context = RuntimeEnvironment.getApplication();
        factory.getPreferencesManager().setGlobalStringSetting(context, context.getString(R.string.customWebServiceBaseUrlKey), server.baseUrl());
    }

    protected AppWidgetManager widgetManager() {
        return AppWidgetManager.getInstance(context);
    }

    /** Binds a widget as the host does: the provider's onUpdate runs. */
    protected int addWidget() {
        return shadowOf(widgetManager()).createWidget(ScoresWidget4x2.class, R.layout.scores_widget_layout_v2);
    }

    /** Leaves the widget as its settings screen does once teams are chosen there. */
    protected void selectTeams(int appWidgetId, String sportID, String... teamIDs) {
        factory.getPreferencesManager().setWidgetConfigured(context, appWidgetId);
        // as the teams screen leaves them: every sport of the server, each with its teams
        factory.getPreferencesManager().setSupportedSportIDs(context, "nba,nfl,ncaaf");
        String joined = String.join("OV=I=XseparatorX=I=VO", teamIDs);
        factory.getPreferencesManager().setStringSetting(context, appWidgetId, factory.getPreferencesManager().getSelectedTeamIDsPreferenceKey(sportID), joined);
    }

    protected void setIgnoringBatteryOptimizations(boolean ignoring) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), ignoring);
    }

    /** Runs the intent service on the next intent that the app started, then destroys it, as the system would. */
    protected Intent runStartedIntentService() {
        Intent intent = shadowOf(context).getNextStartedService();
        Robolectric.buildIntentService(ScoresIntentService.class, intent).create().handleIntent().destroy();
        return intent;
    }

    /** Runs the job the app scheduled under that id, as the job scheduler would, and waits for it to finish. */
    protected ScoresJobService runScheduledJob(int jobId) {
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        ScoresJobService service = Robolectric.buildService(ScoresJobService.class).create().get();
        JobParameters params = new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null);
        service.onStartJob(params);
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    /** Lets background work and the main looper run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
