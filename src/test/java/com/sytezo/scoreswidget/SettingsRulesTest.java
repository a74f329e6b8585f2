/*
 * Checks rules that PreferencesManager and related classes keep outside the screens. These cover
 * how selected teams become a server query and a readable summary, how the update interval is
 * read, how a widget's own value takes precedence over the global one, and how a game click action
 * falls back. They also cover how colours are formatted, how settings are exported and imported,
 * and how long the teams cache file stays usable. Most tests write preferences directly or through
 * selectTeams and read the results back through the manager; only the header test drives the
 * settings screens.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.activities.DownloadTeamsTask;
import com.sytezo.scoreswidget.activities.global_settings.AppearanceFragment;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;
import com.sytezo.scoreswidget.managers.ExportSettingsManager;
import com.sytezo.scoreswidget.managers.SupportedTeamsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SettingsRulesTest extends SettingsBase {

    @Test
    public void teamQueryAcrossSportsWithLimitAndEncoding() {
        // Widget 7 is never bound; its teams are stored under that id directly.
        selectTeams(7, "nba", "RIV", "HAR");
        selectTeams(7, "nfl", "LAK");
        selectTeams(7, "ncaaf", "A&M");
        // Teams are joined across sports in nba, nfl, ncaaf order, with A&M written as A26amp26M.
        // The number caps how many ids are included, so 3 gives the first three and 1 gives only
        // RIV.
        assertEquals("RIV,HAR,LAK,A26amp26M", pm().getTeamsQueryString(context, 10, true, 7));
        assertEquals("RIV,HAR,LAK", pm().getTeamsQueryString(context, 3, true, 7));
        assertEquals("RIV", pm().getTeamsQueryString(context, 1, true, 7));
        // The plain id list keeps A&M as it was stored.
        assertArrayEquals(new String[]{"RIV", "HAR", "LAK", "A&M"}, pm().getSelectedTeamIDs(context, 7));
    }

    @Test
    public void updateIntervalFloorAndManual() {
        // A stored 1 is read as 2, 0 stays 0 for manual updates, and text that is not a number
        // falls back to the resource default.
        String[][] cases = {{"1", "2"}, {"0", "0"}, {"often", String.valueOf(context.getResources().getInteger(R.integer.updateIntervalDefault))}};
        for (String[] c : cases) {
            pm().setGlobalStringSetting(context, "UpdateInterval", c[0]);
            assertEquals(Integer.parseInt(c[1]), pm().getUpdateInterval(context));
        }
    }

    @Test
    public void widgetValueOverGlobalValue() {
        String key = str(R.string.showSingleLogoKey);
        // The widget's own preferences are checked before the global defaults: the global true is
        // read until widget 7 stores false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).commit();
        assertTrue(pm().getShowSingleLogo(context, 7));
        pm().getPerWidgetPreferences(context, 7).edit().putBoolean(key, false).commit();
        assertFalse(pm().getShowSingleLogo(context, 7));
    }

    @Test
    public void globalHeaderReachesAWidgetUntilItsScreenChangesIt() {
        // The widget's settings screen is opened and closed once, as if launched from the active
        // widgets list, before the global change is made.
        int id = addWidget();
        Intent open = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING, true);
        Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup().pause().stop().destroy();

        // Turning the global header off reaches this widget, because its own screen has not
        // changed the value.
        openGlobal(AppearanceFragment.class).findPreference(str(R.string.showWidgetHeaderKey)).performClick();
        assertFalse(pm().getWidgetHeaderEnabled(context, id));

        // The widget's screen then shows the box unchecked, and ticking it there turns the header
        // on for this widget only.
        CheckBoxPreference header = shown(Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup().get()).findPreference(str(R.string.showWidgetHeaderKey));
        assertFalse(header.isChecked());
        header.performClick();
        assertTrue(pm().getWidgetHeaderEnabled(context, id));
    }

    @Test
    public void selectedTeamsSummary() throws Exception {
        pm().setSupportedSportIDs(context, "nba");
        assertEquals(str(R.string.teamsSelectedNone), pm().getSelectedTeamsUserFriendlyString(context, 7));
        // Loading the supported sports from the server supplies the team and sport names used in
        // the summary.
        new DownloadTeamsTask(factory, null, false).getSupportedSports(context, new URL(factory.getScoresWidgetServerUrl(context, R.string.supportedTeamsXmlUrl)), false);
        selectTeams(7, "nba", "RIV", "GONE", "HAR");
        // GONE is not among the loaded teams: it is counted in the total of 3, but only the two
        // known teams are named, under their sport.
        assertEquals(String.format(str(R.string.teamsSelectedMultiple), 3, "Basketball: Riverton, Harbor City. "), pm().getSelectedTeamsUserFriendlyString(context, 7));
    }

    @Test
    public void fixSpeechTeamsDropsTeamsNoWidgetShows() {
        selectTeams(addWidget(), "nba", "RIV");
        pm().setGlobalListSetting(context, "SpeechTeams", List.of("HAR", "RIV"));
        // HAR is dropped because no widget has it selected, and RIV stays.
        pm().fixSpeechTeams(context);
        assertEquals(List.of("RIV"), pm().getSpeechTeamIDs(context));
    }

    @Test
    public void clickActionFallsBackToTheDefault() {
        // With nothing stored, nba gets the built-in default action.
        assertEquals("A13B2824-EB7D-4455-AC2D-1C9481B5011B", pm().getGameClickAction(context, "nba"));
        pm().setGlobalStringSetting(context, str(R.string.defaultGameClickActionKey), "0B9A619B-4EFC-4603-BE26-34C5B78FFE00");
        String sport = pm().getSportGameClickActionKey("nba");
        // A sport value of either of these two kinds, one of them empty, yields the stored default
        // action.
        for (String value : new String[]{"A97E67EA-0AB5-11E2-B68F-1CC46188709B", ""}) {
            pm().setGlobalStringSetting(context, sport, value);
            assertEquals("0B9A619B-4EFC-4603-BE26-34C5B78FFE00", pm().getGameClickAction(context, "NBA"));
        }
        // A package name stored for the sport is returned unchanged.
        pm().setGlobalStringSetting(context, sport, "com.example.scores");
        assertEquals("com.example.scores", pm().getGameClickAction(context, "nba"));
    }

    @Test
    public void colourAsHexWithoutAlpha() {
        // 0x120A0BFF loses its alpha byte 0x12, and the remaining six hex digits are printed after
        // a #.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(str(R.string.teamRankTextColorKey), 0x120A0BFF).commit();
        assertEquals("#0A0BFF", pm().getTeamRankTextColor(context));
    }

    @Test
    public void exportImportRoundTripReplacesTheOldKeys() throws Exception {
        // Widget 1's five typed values are exported to a file. The import asks for confirmation in
        // a dialog; after OK, widget 2 holds exactly those values, its old key is gone, and the
        // reload callback has run once.
        ExportSettingsManager manager = new ExportSettingsManager(factory);
        SharedPreferences from = pm().getPerWidgetPreferences(context, 1), to = pm().getPerWidgetPreferences(context, 2);
        from.edit().putString("s", "A&M").putBoolean("b", true).putInt("i", 3).putFloat("f", 1.5f).putLong("l", 9L).commit();
        to.edit().putString("old", "x").commit();
        Uri file = Uri.fromFile(new File(context.getCacheDir(), "a.scoreswidget"));
        manager.exportToFileOutputStream(context, from, file);
        AtomicInteger reloads = new AtomicInteger();
        manager.importFromInputStream(context, to, file, reloads::incrementAndGet);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from.getAll(), to.getAll());
        assertEquals(1, reloads.get());

        // a file of java.util's classes passes the class check but holds no settings
        File map = new File(context.getCacheDir(), "map.scoreswidget");
        // A serialized HashMap is rejected without a confirmation dialog, an error toast starting
        // with the import error text is shown, and widget 2 keeps the values from the first
        // import.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(map))) { out.writeObject(new HashMap<>(Map.of("s", "x"))); }
        ShadowAlertDialog.reset();
        manager.importFromInputStream(context, to, Uri.fromFile(map), reloads::incrementAndGet);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(String.format(str(R.string.errorImportingWidget), "")));
        assertEquals("A&M", to.getString("s", null));
    }

    @Test
    public void teamsCacheFileOnlyWhileYoungerThanMaxAge() throws Exception {
        SupportedTeamsProvider provider = factory.getSupportedTeamsProvider();
        File teams = new File(context.getFilesDir(), provider.getCacheFileName(false));
        // With no file written, no cache file is returned.
        assertNull(provider.getCacheFile(context, false, 1));
        Files.writeString(teams.toPath(), "<SupportedTeams/>");
        // A file that has just been written is returned for a limit of 1; asking with true finds
        // nothing, because only the false name was written.
        assertEquals(teams, provider.getCacheFile(context, false, 1));
        assertNull(provider.getCacheFile(context, true, 1));
        // The file is back-dated two hours. The last argument then acts as a limit in hours: two
        // hours is too old for 1 and young enough for 3.
        teams.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        assertNull(provider.getCacheFile(context, false, 1));
        assertEquals(teams, provider.getCacheFile(context, false, 3));
    }
}
