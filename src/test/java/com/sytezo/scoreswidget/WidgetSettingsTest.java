/*
 * Exercises the per-widget settings screens through Robolectric: the widget's own settings, team
 * selection, export and import of a settings file, auto backups and deleting the widget. Each test
 * builds an activity with the widget id extra, takes the preference fragment it shows, clicks or
 * edits preferences, and then checks the stored values. Dialogs are confirmed through ok, which
 * also idles the main looper so work posted by the click finishes before the next assertion.
 * Pausing an activity stands for closing the screen and is expected to start the update service
 * with a close reason.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.SelectTeamsActivity;
import com.sytezo.scoreswidget.managers.ExportSettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

public class WidgetSettingsTest extends SettingsBase {
    /**
     * Placed between ids to keep many teams in one string setting.
     */
    private static final String SEP = "OV=I=XseparatorX=I=VO";

    private Intent widgetIntent(int id) {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    private static void ok() {
        // Clicks the positive button of the latest dialog, then idles the main looper to run what
        // the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetSettings() {
        setIgnoringBatteryOptimizations(true);
        int id = addWidget();
        Intent open = widgetIntent(id).putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_WIDGET, true);
        ActivityController<PerWidgetConfigActivity> controller = Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup();
        PreferenceFragmentCompat screen = shown(controller.get());
        EditTextPreference name = screen.findPreference(str(R.string.widgetNameKey));
        // A new widget is named Widget 1, the id preference shows the widget id, and on this first
        // open both the global settings link and tools are absent.
        assertEquals("Widget 1", name.getText());
        assertEquals(String.valueOf(id), screen.findPreference(str(R.string.widgetIdKey)).getSummary());
        assertNull(screen.findPreference(str(R.string.globalSettingsKey)));
        assertNull(screen.findPreference(str(R.string.toolsKey)));
        // The teams summary is read only once supported sport ids have a value.
        waitFor(() -> StringUtil.hasValue(pm().getSupportedSportIDs(context)));
        assertEquals(str(R.string.teamsSelectedNone), screen.findPreference("TeamsCategory").getSummary());

        // A blank name is not stored, so the name stays Widget 1.
        type(screen, name, " ");
        assertEquals("Widget 1", pm().getWidgetName(context, id, null));
        // After this click the header text is the passed default Scores rather than the widget
        // name.
        screen.findPreference(str(R.string.displayWidgetNameKey)).performClick();
        assertEquals("Scores", pm().getWidgetHeaderText(context, id, "Scores"));
        screen.findPreference(str(R.string.showWidgetHeaderKey)).performClick();
        assertFalse(pm().getWidgetHeaderEnabled(context, id));
        screen.findPreference(str(R.string.showSingleLogoKey)).performClick();
        assertTrue(pm().getShowSingleLogo(context, id));
        // Entries picked at index 2 and 1 come back as the ints 2 and 1.
        pick(screen.findPreference(str(R.string.teamNameTypeKey)), 2);
        pick(screen.findPreference(str(R.string.collegeTeamNameTypeKey)), 1);
        assertEquals(2, pm().getTeamNameType(context, id));
        assertEquals(1, pm().getCollegeTeamNameType(context, id));

        shadowOf(context).clearStartedServices();
        // Pausing counts as closing: it starts the update service with this reason and writes an
        // auto backup under Exports named from the id and the widget name, e.g. Auto backup 3
        // Widget 1.scoreswidget for id 3.
        controller.pause();
        assertEquals("Preferences screen closed", shadowOf(context).getNextStartedService().getStringExtra("EXTRA_REASON"));
        assertTrue(new File(context.getExternalFilesDir(null), "Exports/Auto backup " + id + " Widget 1.scoreswidget").exists());

        // opened again, from the widget: the teams and a link to the global settings without the widgets list
        selectTeams(id, "nba", "RIV");
        screen = shown(Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup().get());
        assertTrue(screen.findPreference("TeamsCategory").getSummary().toString().contains("Riverton"));
        Intent global = screen.findPreference(str(R.string.globalSettingsKey)).getIntent();
        assertNull(shown(Robolectric.buildActivity(ConfigurationActivity.class, global).setup().get()).findPreference(str(R.string.activeWidgetsKey)));
    }

    @Test
    public void selectTeamsScreen() {
        setIgnoringBatteryOptimizations(true);
        // Without a widget id extra the team selection screen finishes at once.
        assertTrue(Robolectric.buildActivity(SelectTeamsActivity.class, new Intent()).create().start().get().isFinishing());
        int id = addWidget();
        // Fills the college football setting with 100 ids, so the RIV picked below is still stored
        // but brings up the too-many-teams dialog.
        pm().setStringSetting(context, id, "ncaafTeamIDs", String.join(SEP, Collections.nCopies(100, "OTHER")));
        ActivityController<SelectTeamsActivity> controller = Robolectric.buildActivity(SelectTeamsActivity.class, widgetIntent(id).putExtra("UPDATE_ON_CLOSE", true)).setup();
        PreferenceFragmentCompat screen = shown(controller.get());
        waitFor(() -> screen.findPreference("nbaTeamIDs") != null);
        // Entry values are team ids, here in alphabetical order, and nhl gets no list at all.
        assertArrayEquals(new String[]{"HAR", "MES", "PIN", "RIV"}, ((ListPreference) screen.findPreference("nbaTeamIDs")).getEntryValues());
        assertArrayEquals(new String[]{"BAY", "GRA", "LAK"}, ((ListPreference) screen.findPreference("nflTeamIDs")).getEntryValues());
        assertNull(screen.findPreference("nhlTeamIDs"));
        // nfl has no source picker; picking nba's entry at index 1 stores the filter nba.2.
        assertNull(screen.findPreference(pm().getSelectedSourceSportIDsPreferenceKey("nfl")));
        pick(screen.findPreference(pm().getSelectedSourceSportIDsPreferenceKey("nba")), 1);
        assertEquals("nba.2", pm().getSourceSportsFilter(context, id));

        pick(screen.findPreference("nbaTeamIDs"), 3);
        assertEquals("RIV", pm().getStringSetting(context, "nbaTeamIDs", "", id));
        assertEquals(str(R.string.tooManyTeamsTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Picking entry 0 of the selected teams list clears every chosen team, and with none left
        // the preference is disabled.
        Preference mine = screen.findPreference("selectedTeamsPref");
        pick(mine, 0);
        assertEquals(0, pm().getSelectedTeamIDs(context, id).length);
        assertFalse(mine.isEnabled());

        shadowOf(context).clearStartedServices();
        // With UPDATE_ON_CLOSE set, pausing starts the update service.
        controller.pause();
        assertEquals("Preferences screen closed", shadowOf(context).getNextStartedService().getStringExtra("EXTRA_REASON"));
    }

    @Test
    public void exportAndImport() throws Exception {
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        Intent open = widgetIntent(id).putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING, true);
        PerWidgetConfigActivity activity = Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup().get();
        PreferenceFragmentCompat screen = shown(activity);
        File file = new File(context.getCacheDir(), "mine.scoreswidget");
        screen.findPreference(str(R.string.exportSettingsKey)).performClick();
        // Export starts a create-document request; answering it with a file Uri makes the export
        // write into that file.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(file.length() > 0);

        SharedPreferences prefs = pm().getPerWidgetPreferences(context, id);
        // Changes the team after export, so a working import visibly brings back RIV.
        prefs.edit().putString("nbaTeamIDs", "HAR").commit();
        File other = new File(context.getCacheDir(), "other.scoreswidget");
        // A serialized File is a readable object stream but the wrong class, which makes its
        // import fail with the toast checked below.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) { out.writeObject(other); }
        // The bad file is imported first and the good export second; each import starts its own
        // document request.
        for (File chosen : new File[]{other, file}) {
            screen.findPreference(str(R.string.importSettingsKey)).performClick();
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        }
        assertTrue(ShadowToast.showedToast(String.format(str(R.string.errorImportingWidget), "java.io.File; Unexpected class in settings file")));
        // The good import waits on a dialog, and ok accepts it.
        ok();
        assertEquals("RIV", prefs.getString("nbaTeamIDs", null));
    }

    @Test
    public void autoBackupsAndDeleteWidget() {
        int id = addWidget();
        selectTeams(id, "nba", "RIV");
        // Writes an auto backup holding RIV before the setting changes to HAR.
        new ExportSettingsManager(factory).autoBackup(context, id);
        pm().setStringSetting(context, id, "nbaTeamIDs", "HAR");
        PerWidgetConfigActivity activity = Robolectric.buildActivity(PerWidgetConfigActivity.class, widgetIntent(id).putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING, true)).setup().get();
        PreferenceFragmentCompat screen = shown(activity);
        screen.findPreference(str(R.string.importAutoBackupKey)).performClick();
        // Chooses the first listed backup, then confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok();
        assertEquals("RIV", pm().getStringSetting(context, "nbaTeamIDs", "", id));

        screen = shown(activity);
        screen.findPreference(str(R.string.deleteAutoBackupKey)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok();
        // Deleting the only backup empties Exports, and a later import finds none and says so in a
        // toast.
        assertEquals(0, new File(context.getExternalFilesDir(null), "Exports").list().length);
        screen.findPreference(str(R.string.importAutoBackupKey)).performClick();
        assertEquals(str(R.string.noAutoBackupsFound), ShadowToast.getTextOfLatestToast());

        // Deleting the widget takes one confirmation and then closes the screen.
        screen.findPreference(str(R.string.deleteWidgetKey)).performClick();
        ok();
        assertTrue(activity.isFinishing());
    }
}
