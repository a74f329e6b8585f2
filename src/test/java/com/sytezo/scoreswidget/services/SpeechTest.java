/*
 * Tests spoken results. A RIV game that goes final between two updates is spoken through
 * TextToSpeech, an engine that fails to start is replaced on the next retry, and speech skipped in
 * Do Not Disturb becomes a queued retry. finishGame marks the finished HAR game InProgress again
 * in the stored list, so the second update sees it change to final. spoken calls onInit with
 * SUCCESS on the shadow engine before it reads the last spoken text.
 */
package com.sytezo.scoreswidget.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresTestBase;
import com.sytezo.scoreswidget.model.Game;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A game of a speech team that goes final between two updates is spoken.
 */
public class SpeechTest extends ScoresTestBase {

    /** Runs the update in which RIV's game against HAR goes from in progress to final; returns that game. */
    private Game finishGame() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        // Speech is on only for RIV, the team whose games the widget shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.speechEnabledKey), true).putString("SpeechTeams", "RIV").commit();
        shadowOf(context).clearStartedServices();
        factory.getScoresServiceManager().updateNow(context, "Start");
        runStartedIntentService();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance()); // nothing just finished
        Game game = null;
        // The HAR home game that is already final is picked out of the widget's games.
        for (Game g : factory.getGamesList().getWidgetGames(context, id))
            if (g.homeTeamID.equals("HAR") && g.finished()) game = g;
        game.gameStateCaption = "InProgress"; // as the previous response had it

        // This reason is one that a recent success does not postpone, so the second update runs
        // right after the first.
        factory.getScoresServiceManager().updateNow(context, "Preferences screen closed");
        runStartedIntentService();
        return factory.getGamesList().getGameAt(context, id, 0); // just finished: first
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not start by itself, so its init callback is called here with
        // SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void justFinishedGameIsSpokenAfterTheServiceIsDestroyed() {
        Game game = finishGame();
        assertEquals("Riverton Rockets 110, Harbor City Hawks 104, Final", game.speechCaption);
        // The spoken text is the game's speechCaption, unchanged.
        assertEquals(game.speechCaption, spoken());
        // released once spoken
        waitFor(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void failedEngineIsReplacedOnTheRetry() {
        setIgnoringBatteryOptimizations(false);
        // Without the exemption a speech retry waits as job 5.
        factory.getScoresServiceManager().retrySpeech(context, "Final");
        runScheduledJob(5);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine reports ERROR on init; the next retry must then build a new instance instead
        // of reusing this one.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);

        factory.getScoresServiceManager().retrySpeech(context, "Final");
        runScheduledJob(5);
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Final", spoken());
    }

    @Test
    public void speechSkippedInDoNotDisturbIsRetried() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Game game = finishGame();
        // No engine is created; instead a service start with action "1" holds the caption to speak
        // later.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Intent retry = shadowOf(context).peekNextStartedService();
        assertEquals("1", retry.getAction());
        assertEquals(game.speechCaption, retry.getStringExtra("EXTRA_WHATTOSPEAK"));

        // allowed in Do Not Disturb now
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.allowSpeechDndKey), true).commit();
        // Once speech is allowed in Do Not Disturb, running the queued start speaks the same
        // caption.
        runStartedIntentService();
        assertEquals(game.speechCaption, spoken());
    }
}
