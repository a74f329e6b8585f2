/*
 * Runs one full update for a widget following team RIV in nba and checks the result in three
 * places: the games stored for that widget, a response file in the cache directory, and the drawn
 * widget view. The steps run in a set order. The widget is added and its teams chosen before the
 * update is asked for, and the started service is then run through runStartedIntentService.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.Games;

import org.junit.Test;

import java.io.File;

public class UpdateTest extends ScoresTestBase {

    @Test
    public void updateFillsTheWidgetFromTheServer() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        // Drops the services started while the widget was added and set up, so the service run
        // below is the one updateNow started.
        shadowOf(context).clearStartedServices();

        factory.getScoresServiceManager().updateNow(context, "User clicked widget");
        runStartedIntentService();

        Games games = factory.getGamesList().getWidgetGames(context, id);
        // Both games returned for RIV must involve it on one side and carry a home logo.
        assertEquals(2, games.size());
        for (Game game : games) {
            assertTrue(game.homeTeamID.equals("RIV") || game.awayTeamID.equals("RIV"));
            assertNotNull(game.homeLogo);
        }
        // The response is also written to the cache directory as GamesResponse.
        assertTrue(new File(context.getCacheDir(), "GamesResponse").exists());
        View view = shadowOf(widgetManager()).getViewFor(id);
        // With games present the message text is gone and the list shown, and a non-empty
        // last-update text shows the update was recorded.
        assertEquals(View.GONE, view.findViewById(R.id.txtMsg).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.listView).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.txtLastUpdate)).getText().length() > 0);
    }
}
