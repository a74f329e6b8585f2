package com.sytezo.scoreswidget.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.sytezo.frameworks.tts.TtsWorker;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.GamesResponse;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Speaks the scores of the speech teams' games after an update. A game is spoken on the update
 * where it goes final, and a basketball game also on every score change when that setting is on.
 */
public class SpeechManager {

	/**
	 * The sport id of basketball games in the scores service's data.
	 */
	private static final String BASKETBALL_SPORT_ID = "nba";

	private final IScoresFactory factory;
	private TtsWorker ttsWorker = null;

	public SpeechManager(IScoresFactory factory) {
		this.factory = factory;
	}

	public void handleSpeech(Context context) {
		List<String> speechTeamIDs = factory.getPreferencesManager().getSpeechTeamIDs(context);
		if (speechTeamIDs == null)
			return;
		boolean speakAllBasketballScoreChanges = factory.getPreferencesManager().getBasketballSpeakAllScoreChanges(context);

		// One game can be in several widgets, so each caption is spoken once.
		Set<String> captions = new LinkedHashSet<>();
		synchronized (factory.getGamesList().lock) {
			GamesResponse gamesResponse = factory.getGamesList().getGamesResponse(context);
			if (gamesResponse == null)
				return;
			for (GamesResponse.Widget widget : gamesResponse.widgets) {
				for (Game game : widget.games) {
					String yourTeamID = game.home ? game.homeTeamID : game.awayTeamID;
					if (!speechTeamIDs.contains(yourTeamID))
						continue;
					if (game.justFinished() || (speakAllBasketballScoreChanges && isBasketballScoreChange(game)))
						captions.add(game.speechCaption);
				}
			}
		}
		if (captions.isEmpty())
			return;

		String whatToSpeak = TextUtils.join(". ", captions);
		if (!speak(context, whatToSpeak, getTtsWorker())) {
			factory.getLogManager().logToFile(context, "Speech could not be started, retrying");
			factory.getScoresServiceManager().retrySpeech(context, whatToSpeak);
		}
	}

	private boolean isBasketballScoreChange(Game game) {
		return BASKETBALL_SPORT_ID.equalsIgnoreCase(game.sportID) && game.previousData != null
				&& (game.homeScore != game.previousData.homeScore || game.awayScore != game.previousData.awayScore);
	}

	public void retrySpeech(Context context, String whatToSpeak) {
		if (!speak(context, whatToSpeak, getTtsWorker()))
			factory.getLogManager().logToFile(context, "Speech retry could not be started");
	}

	/**
	 * Returns false without speaking while Do Not Disturb is on and speech is not allowed then,
	 * or when the speech engine could not take the text.
	 */
	public boolean speak(Context context, String text, TtsWorker ttsWorker) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean doNotDisturb = notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
		if (doNotDisturb && !factory.getPreferencesManager().getAllowSpeechDnd(context)) {
			factory.getLogManager().logToFile(context, "Speech skipped because Do Not Disturb is on");
			return false;
		}
		factory.getLogManager().logToFile(context, "Speaking: " + text);
		return ttsWorker.speak(context, text);
	}

	private TtsWorker getTtsWorker() {
		if (ttsWorker == null)
			ttsWorker = new TtsWorker();
		return ttsWorker;
	}

	/**
	 * The intent service is destroyed as soon as its work ends, so the engine is released only
	 * once it has spoken what it was given.
	 */
	public void dispose() {
		if (ttsWorker != null) {
			ttsWorker.shutdownWhenDone();
			ttsWorker = null;
		}
	}
}
