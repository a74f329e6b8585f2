/*
 * Checks how the drawn widget follows its state: the message shown, which screen each tapped view
 * opens, the background drawable chosen from the transparency step and header flag, and the
 * update-available footer. Each step changes one setting or piece of stored data, redraws through
 * redrawWidget and inspects the view Robolectric holds for the widget id. The helpers message and
 * assertStarts assert while they read, so a wrong view state fails inside the helper.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.SelectTeamsActivity;
import com.sytezo.scoreswidget.model.GamesResponse;
import com.sytezo.scoreswidget.model.UpdateAvailable;
import com.sytezo.scoreswidget.receivers.UpdateNowReceiver;

import org.junit.Test;

import java.util.List;

public class WidgetDisplayTest extends ScoresTestBase {

    @Test
    public void messageAndClickTargetsFollowTheWidgetState() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        // A newly added widget is not configured yet, so it asks to be configured and its
        // last-update text opens the per-widget settings for this id.
        assertEquals(context.getString(R.string.clickToConfigureWidget), message(id));
        assertStarts(PerWidgetConfigActivity.class, id, R.id.txtLastUpdate);

        factory.getPreferencesManager().setWidgetConfigured(context, id);
        redraw(id);
        // Once configured but with no teams, the header opens team selection with UPDATE_ON_CLOSE
        // true, while the title still opens the per-widget settings.
        assertEquals(context.getString(R.string.noTeamsSelected), message(id));
        assertTrue(assertStarts(SelectTeamsActivity.class, id, R.id.header).getBooleanExtra("UPDATE_ON_CLOSE", false));
        assertStarts(PerWidgetConfigActivity.class, id, R.id.txtTitle);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the redraw just after sees the new value.
        prefs.edit().putBoolean(context.getString(R.string.temporarilyDisableKey), true).commit();
        redraw(id);
        // While temporarily disabled, the header opens the widget's settings and the whole
        // background opens the global settings, which get no widget id.
        assertStarts(PerWidgetConfigActivity.class, id, R.id.header);
        assertStarts(ConfigurationActivity.class, id, R.id.widgetBackgroundLayout);

        // the Owls play no games: teams but an empty list; a tap then updates
        prefs.edit().putBoolean(context.getString(R.string.temporarilyDisableKey), false).commit();
        selectTeams(id, "nfl", "OLD");
        factory.getScoresServiceManager().updateNow(context, "User clicked widget");
        runStartedIntentService();
        redraw(id);
        assertEquals(context.getString(R.string.noGamesFound), message(id));
        // With teams but no games, a header tap sends a broadcast to UpdateNowReceiver rather than
        // starting an activity; the last broadcast sent is the one this tap produced.
        widget(id).findViewById(R.id.header).performClick();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(UpdateNowReceiver.class.getName(), update.getComponent().getClassName());
        assertEquals("User clicked widget", update.getStringExtra("EXTRA_REASON"));
    }

    @Test
    public void backgroundByTransparencyStepAndUpdateFooter() throws Exception {
        int id = addWidget();
        factory.getPreferencesManager().setWidgetConfigured(context, id);
        // Builds a cached response carrying an update offer for this widget.
        GamesResponse response = CachedGames.response(5, id);
        response.updateAvailable = new UpdateAvailable();
        response.updateAvailable.versionCode = 1; // the installed version
        response.updateAvailable.versionName = "1.0";
        CachedGames.write(context, response);
        setUpApp(); // read again, as after a restart
        // Transparency is stored as a string; 70 is a step with its own drawable, and the header
        // variant is used while the header is shown.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Transparency", "70").commit();
        redraw(id);
        assertBackground(R.drawable.widgetbackground070_header, id);
        assertEquals(View.GONE, widget(id).findViewById(R.id.footer).getVisibility());

        // Turning the header off switches to the noheader drawable of the same step.
        factory.getPreferencesManager().getPerWidgetPreferences(context, id).edit()
                .putBoolean(context.getString(R.string.showWidgetHeaderKey), false).commit();
        // The offer is changed in place on the object getUpdateAvailable returns; a version code
        // above the installed one makes the footer show, and tapping it opens the global settings.
        factory.getGamesList().getUpdateAvailable(context).versionCode = 2;
        factory.getGamesList().getUpdateAvailable(context).versionName = "2.0";
        redraw(id);
        assertBackground(R.drawable.widgetbackground070_noheader, id);
        assertEquals("Update available: version 2.0", ((TextView) widget(id).findViewById(R.id.txtUpdateAvailable)).getText().toString());
        assertStarts(ConfigurationActivity.class, id, R.id.footer);

        // a value off the steps leaves the background as it was, and the rest is still drawn
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Transparency", "75").commit();
        // Setting the code back to 1 hides the footer again on the same redraw.
        factory.getGamesList().getUpdateAvailable(context).versionCode = 1;
        redraw(id);
        assertBackground(R.drawable.widgetbackground070_noheader, id);
        assertEquals(View.GONE, widget(id).findViewById(R.id.footer).getVisibility());
    }

    /**
     * Read anew on each call, so it reflects the latest redraw.
     */
    private View widget(int id) {
        return shadowOf(widgetManager()).getViewFor(id);
    }

    private void redraw(int id) {
        // Redraws only this widget id, with null passed as the second argument.
        factory.getWidgetDisplayManager().redrawWidget(context, null, id);
    }

    /** The message shown; the list is hidden while there is one. */
    private String message(int id) {
        View widget = widget(id);
        // listViewWrapper, not listView, is the view hidden while a message shows.
        assertEquals(View.GONE, widget.findViewById(R.id.listViewWrapper).getVisibility());
        return ((TextView) widget.findViewById(R.id.txtMsg)).getText().toString();
    }

    /** Taps the view; the widget's own screens get its id, the global settings none. */
    private Intent assertStarts(Class<?> activity, int id, int viewId) {
        widget(id).findViewById(viewId).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only the
        // activity this tap started.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(activity == ConfigurationActivity.class ? -1 : id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return started;
    }

    private void assertBackground(int drawable, int id) {
        // Drawables loaded from the same resource share one constant state, so an identity check
        // tells which resource was set without comparing pixels.
        assertSame(context.getDrawable(drawable).getConstantState(), widget(id).findViewById(R.id.widgetBackgroundLayout).getBackground().getConstantState());
    }
}
