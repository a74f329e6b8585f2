/*
 * Robolectric tests of a widget's life on the app's side. Adding a widget draws its placeholder
 * message and stores a next-update text; the config and create activities then return RESULT_OK
 * and start a "New Widget" update. A widget the host deletes is dropped from the games response on
 * the next update, while another widget keeps its games.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.sytezo.scoreswidget.activities.CreateWidgetActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class WidgetTest extends ScoresTestBase {

    @Test
    public void addWidgetDrawsItAndSchedulesTheFirstUpdate() {
        // With the exemption set, updates arrive as started intent service calls that
        // runStartedIntentService can run; without it they wait as scheduled jobs, as
        // ServiceStartsTest's widgetWithGames shows.
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();

        View view = shadowOf(widgetManager()).getViewFor(id);
        TextView message = view.findViewById(R.id.txtMsg);
        assertEquals(context.getString(R.string.clickToConfigureWidget), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // A non-empty NextScheduledUpdate text shows that adding the widget already scheduled an
        // update.
        assertTrue(factory.getPreferencesManager().getGlobalStringSetting(context, "NextScheduledUpdate").length() > 0);

        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The config activity finishes during create, and it reports RESULT_OK and marks the
        // widget created.
        Activity config = Robolectric.buildActivity(PerWidgetConfigActivity.class, configure).create().get();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(factory.getPreferencesManager().getWidgetCreated(context, id));

        // The same intent carrying the widget id is reused for the create activity.
        Activity create = Robolectric.buildActivity(CreateWidgetActivity.class, configure).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent update = runStartedIntentService();
        assertEquals("New Widget", update.getStringExtra("EXTRA_REASON"));
    }

    /** Updates as closing a widget's settings screen does. */
    private void updateNow() {
        // Clearing earlier starts leaves the start from updateNow as the one that
        // runStartedIntentService runs.
        shadowOf(context).clearStartedServices();
        factory.getScoresServiceManager().updateNow(context, "Preferences screen closed");
        runStartedIntentService();
    }

    @Test
    public void widgetsAddedAndDeletedWhileTheAppRunsAreFollowed() {
        setIgnoringBatteryOptimizations(true);
        int first = addWidget();
        selectTeams(first, "nba", "RIV");
        updateNow();

        int second = addWidget();
        selectTeams(second, "nfl", "LAK");
        updateNow();
        assertEquals(2, factory.getGamesList().getWidgetGames(context, second).size());
        assertEquals(View.VISIBLE, shadowOf(widgetManager()).getViewFor(second).findViewById(R.id.listView).getVisibility());

        // as the host deletes a widget: it leaves the host's list, then its provider is told
        AppWidgetProvider provider = shadowOf(widgetManager()).getAppWidgetProviderFor(first);
        // widgetInfos is the shadow's private map of bound widgets, read by reflection; removing
        // the id takes the widget out of the host's list before the provider gets
        // ACTION_APPWIDGET_DELETED.
        Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(widgetManager()), "widgetInfos");
        widgets.remove(first);
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        updateNow();
        // After the next update the deleted id is missing from the response, and the other widget
        // still has both of its games.
        assertNull(factory.getGamesList().getGamesResponse(context).widgets.find(first));
        assertEquals(2, factory.getGamesList().getWidgetGames(context, second).size());
    }
}
