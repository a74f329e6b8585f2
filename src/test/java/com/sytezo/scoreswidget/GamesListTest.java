/*
 * Tests GamesList and Game. An update runs over a cache of earlier games to show how new games are
 * paired with cached ones and ordered. Further tests cover an outdated cache and a widget with no
 * teams. Game's own rules for matching, finish states, highlighting, the 04:00-to-04:00 day and
 * the HTML caption are then checked directly. Widgets, teams and the update service come from
 * ScoresTestBase; a written cache is read once setUpApp rebuilds the app.
 */
package com.sytezo.scoreswidget;

import static com.sytezo.scoreswidget.CachedGames.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.Games;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class GamesListTest extends ScoresTestBase {

    @Test
    public void updatePairsCachedGamesAndPutsJustFinishedFirst() throws Exception {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nfl", "LAK");
        selectTeams(id, "nba", "MES", "RIV");
        // Three cached versions of BAY at LAK: scheduled, live, and a later live score.
        Game scheduled = game("nfl", "BAY", "LAK", "Scheduled", 0, 0);
        Game live = game("nfl", "BAY", "LAK", "InProgress", 7, 14);
        Game later = game("nfl", "BAY", "LAK", "InProgress", 14, 21);
        Game lakeside = game("nfl", "LAK", "GRA", "InProgress", 14, 20);
        Game mesa = game("nba", "MES", "PIN", "Finished", 101, 99);
        Game riverton = game("nba", "RIV", "HAR", "InProgress", 100, 100);
        // These three are stored with home false; the others keep the default.
        lakeside.home = mesa.home = riverton.home = false;
        CachedGames.write(context, CachedGames.response(5, id, scheduled, live, later, lakeside, mesa, riverton));
        setUpApp(); // read again, as after a restart
        // Drops services started during setup, so runStartedIntentService runs the update's.
        shadowOf(context).clearStartedServices();

        factory.getScoresServiceManager().updateNow(context, "User clicked widget");
        runStartedIntentService();

        // by start time 203, 102, 105, 201, 101, 103: the games that just went final (203, 105)
        // come first, in their order
        Games games = factory.getGamesList().getWidgetGames(context, id);
        StringBuilder homes = new StringBuilder();
        for (Game game : games)
            homes.append(game.homeTeamID).append(' ');
        assertEquals("GRA HAR PIN LAK RIV MES ", homes.toString());
        // GRA's and HAR's games were cached in progress and are now final.
        assertTrue(games.get(0).justFinished() && games.get(1).justFinished());
        assertFalse(games.get(2).justFinished());
        // PIN's game was already final in the cache, so it has a match but has not just finished.
        assertNotNull(games.get(2).previousData);
        // the first in-progress match, not the scheduled one nor the later one
        assertEquals(7, games.get(3).previousData.awayScore);
        // Nothing cached has RIV at home, so this game has no match.
        assertNull(games.get(4).previousData);
    }

    @Test
    public void outdatedCacheIgnoredAndNoTeamsClearsTheGames() throws Exception {
        // The lowest accepted web service version.
        int min = context.getResources().getInteger(R.integer.minWebServiceVersion);
        int id = addWidget();
        CachedGames.write(context, CachedGames.response(min - 1, id, game("nfl", "BAY", "LAK", "Finished", 3, 7)));
        // One below the minimum is treated as no cache.
        assertNull(factory.getGamesList().getGamesResponseFromCache(context));
        CachedGames.write(context, CachedGames.response(min, id, game("nfl", "BAY", "LAK", "Finished", 3, 7)));
        setUpApp();
        // At the minimum, the cache is read once setUpApp rebuilds the app.
        assertEquals(1, factory.getGamesList().getGameCount(context));

        // configured, but no team chosen
        setIgnoringBatteryOptimizations(true);
        factory.getPreferencesManager().setWidgetConfigured(context, id);
        shadowOf(context).clearStartedServices();
        factory.getScoresServiceManager().updateNow(context, "User clicked widget");
        runStartedIntentService();
        assertEquals(0, factory.getGamesList().getGameCount(context));
        // The update wrote a cache with no widget entries.
        assertTrue(factory.getGamesList().getGamesResponseFromCache(context).widgets.isEmpty());
    }

    @Test
    public void sameGameAndFinishStates() {
        Game game = game("nfl", "BAY", "LAK", "InProgress", 7, 14);
        // Team ids match ignoring case.
        Game other = game("nfl", "bay", "lak", "InProgress", 7, 10);
        // The receiver is the newer data: (7, 14) matches an earlier (7, 10).
        assertTrue(game.sameGame(other));
        assertFalse(other.sameGame(game)); // scores only go up
        other.home = false;
        // The home flags must agree.
        assertFalse(game.sameGame(other));
        other.gameID = "g1";
        assertFalse(game.sameGame(other)); // one id alone does not decide
        game.gameID = "G1";
        // Ids on both sides decide, ignoring case, even though the home flags differ.
        assertTrue(game.sameGame(other));
        game.gameID = "G2";
        other.home = true;
        // Differing ids fail even though teams, scores and home flags agree.
        assertFalse(game.sameGame(other));
        assertFalse(game.clone().sameGame(other)); // a copy keeps its id

        // a final counts once: only on the update where it turns final
        Game fin = game("nfl", "BAY", "LAK", "Finished", 7, 14);
        // With no previous data, a final is neither highlighted nor just finished.
        assertFalse(fin.highlight() || fin.justFinished());
        fin.previousData = game;
        assertTrue(fin.highlight() && fin.justFinished());
        // While just finished, it still reports IN_PROGRESS.
        assertEquals(Game.GameState.IN_PROGRESS, fin.getGameState());
        fin.previousData = game("nfl", "BAY", "LAK", "Finished", 7, 14);
        assertFalse(fin.highlight() || fin.justFinished());
        // It was final on the previous update too, so nothing is highlighted and the state is
        // FINISHED.
        assertEquals(Game.GameState.FINISHED, fin.getGameState());
        assertTrue(game.highlight());
        assertFalse(game.justFinished());
        // a scheduled game past its start is live; "Delayed" counts as scheduled
        Game due = game("nfl", "BAY", "LAK", "Scheduled", 0, 0);
        // The start time is a minute ago.
        due.dateAndTimeUtc = new Date(System.currentTimeMillis() - 60_000);
        assertTrue(due.highlight());
        due.gameStateCaption = "Delayed";
        assertFalse(due.highlight());
        assertEquals(Game.GameState.SCHEDULED, due.getGameState());
    }

    @Test
    public void dayWindowAndCaption() throws Exception {
        // the day runs from 04:00 to 04:00 the next day, both ends excluded
        Game game = new Game();
        // The day's boundary hour comes from a resource.
        assertEquals(4, context.getResources().getInteger(R.integer.isGameTodayHour));
        Calendar ref = at(2024, 3, 1, 10, 0);
        // With ref at 10:00 on 1 March the window starts at 04:00 that day, and 04:00 itself is
        // excluded.
        game.dateAndTimeUtc = at(2024, 3, 1, 4, 0).getTime();
        assertFalse(game.isGameToday(context, ref));
        game.dateAndTimeUtc = at(2024, 3, 1, 4, 1).getTime();
        assertTrue(game.isGameToday(context, ref));
        game.dateAndTimeUtc = at(2024, 3, 2, 3, 59).getTime();
        assertTrue(game.isGameToday(context, ref));
        game.dateAndTimeUtc = at(2024, 3, 2, 4, 0).getTime();
        assertFalse(game.isGameToday(context, ref));
        game.dateAndTimeUtc = at(2024, 3, 1, 10, 0).getTime();
        // At 03:00 on 1 March the window is still 29 February 04:00 to 1 March 04:00, so 10:00
        // falls outside it.
        assertFalse(game.isGameToday(context, at(2024, 3, 1, 3, 0)));

        // the caption's date follows the day window; double spaces stay in HTML
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        try {
            // noon here, whatever the time of day
            TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L - now % 86_400_000L), "Noon"));
            game.captionFormat = "Mesa @ Riverton  {GDT} Bottom 9th";
            game.dateAndTimeUtc = new Date(now + 3600_000L);
            SimpleDateFormat today = new SimpleDateFormat("'Today' HH:mm", Locale.US);
            SimpleDateFormat week = new SimpleDateFormat("'Week' HH:mm", Locale.US);
            // An hour ahead is 13:00 on the same day, so the "today" format fills {GDT}; "Bottom"
            // is shortened to "Btm" and the two spaces become &nbsp;&nbsp;.
            assertEquals("Mesa @ Riverton&nbsp;&nbsp;Today 13:00 Btm 9th", game.getHtmlDisplayCaption(context, today, week));
            game.dateAndTimeUtc = new Date(now + 3 * 86_400_000L);
            // Three days ahead uses the other format, still at 12:00.
            assertEquals("Mesa @ Riverton&nbsp;&nbsp;Week 12:00 Btm 9th", game.getHtmlDisplayCaption(context, today, week));
        } finally {
            // Restores the zone so that later tests run in the real one.
            TimeZone.setDefault(zone);
        }
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds, milliseconds and every field not set; the month is taken
        // 1-based and converted.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar;
    }
}
