/*
 * Builds GamesResponse objects holding one widget's games and writes them to the app's games cache
 * file, so tests can set what an earlier update left behind.
 */
package com.sytezo.scoreswidget;

import android.content.Context;

import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.GamesResponse;

import java.io.File;

/**
 * Games as an earlier update leaves them in the cache file, which a fresh GamesList reads.
 */
final class CachedGames {

    /**
     * Always exactly one widget entry; the version lets tests check the minimum web service
     * version.
     */
    static GamesResponse response(int webServiceVersion, int appWidgetId, Game... games) {
        GamesResponse response = new GamesResponse();
        response.webServiceVersion = webServiceVersion;
        GamesResponse.Widget widget = new GamesResponse.Widget();
        widget.appWidgetId = appWidgetId;
        widget.games.addAll(java.util.Arrays.asList(games));
        response.widgets.add(widget);
        return response;
    }

    static void write(Context context, GamesResponse response) {
        // Written with the factory's own writer to "GamesResponse" in the cache dir.
        ScoresFactory.getInstance().writeObjectToFile(context, new File(context.getCacheDir(), "GamesResponse"), response);
    }

    static Game game(String sportID, String awayTeamID, String homeTeamID, String state, int awayScore, int homeScore) {
        Game game = new Game();
        game.sportID = sportID;
        game.awayTeamID = awayTeamID;
        game.homeTeamID = homeTeamID;
        game.gameStateCaption = state;
        game.awayScore = awayScore;
        game.homeScore = homeScore;
        // For example, BAY, 7, LAK, 14 gives "BAY 7  LAK 14", with two spaces between the teams.
        game.captionFormat = awayTeamID + " " + awayScore + "  " + homeTeamID + " " + homeScore;
        return game;
    }
}
