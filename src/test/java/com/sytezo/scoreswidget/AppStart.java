/*
 * Runs the app end to end in a single test and prints the results instead of checking them. One
 * intent carrying the widget id opens the per-widget settings and later builds the widget's row
 * factory. Teams are chosen, an update is started and its scheduled job run, and only then are the
 * widget view, its rows and the global settings screen read and printed. The one assertion is that
 * the update produced at least one row.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start as its host calls it (README: the start command): a widget is bound, the app is
 * pointed at the scores server stand-in, teams are chosen, an update runs, the launcher activity
 * opens, and what the widget and the screen show is printed.
 */
public class AppStart extends ScoresTestBase {

    @Test
    public void start() {
        // addWidget, selectTeams, factory, context and runScheduledJob come from ScoresTestBase.
        int id = addWidget();
        Intent widgetIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Robolectric.buildActivity(PerWidgetConfigActivity.class, widgetIntent).setup();
        selectTeams(id, "nba", "RIV", "HAR");
        selectTeams(id, "nfl", "LAK");

        factory.getScoresServiceManager().updateNow(context, "Start");
        runScheduledJob(1);

        // The shadow widget manager gives the view last pushed for this widget id.
        View widget = shadowOf(widgetManager()).getViewFor(id);
        System.out.println("Widget " + id + ": " + text(widget, R.id.txtTitle) + " | " + text(widget, R.id.txtLastUpdate) + " | " + text(widget, R.id.txtMsg));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ScoresRemoteViewsService.class).create().get().onGetViewFactory(widgetIntent);
        rows.onCreate();
        // onCreate and then onDataSetChanged must run, as a widget host calls them, before
        // getCount and getViewAt are used.
        rows.onDataSetChanged();
        // Each row's RemoteViews is applied onto a throwaway parent so that its caption can be
        // read.
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println("  " + text(rows.getViewAt(i).apply(context, new FrameLayout(context)), R.id.caption));

        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // The settings fragment is placed in the activity's content container.
        Fragment screen = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("Settings:");
        print(((PreferenceFragmentCompat) screen).getPreferenceScreen(), "  ");
        assertTrue(rows.getCount() > 0);
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // The summary is appended only when it is set.
            System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
            // Nested groups print depth first, each level indented two more spaces.
            if (preference instanceof PreferenceGroup) print((PreferenceGroup) preference, indent + "  ");
        }
    }
}
