/*
 * Drives the global settings screens reached from ConfigurationActivity under Robolectric. Each
 * test opens a screen through the SettingsBase helpers, acts on it as a user would, and checks
 * both what the preferences show and what PreferencesManager or the persistent data hold
 * afterwards. Several tests first seed state through ScoresTestBase: widgets bound with addWidget,
 * teams stored with selectTeams, the battery optimisation state, or one update run through the
 * intent service against the scores server. Intents the screens start are read back from the
 * shadowed application, and screens that load in the background are polled with waitFor until
 * their entries appear.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.sytezo.scoreswidget.activities.global_settings.*;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class GlobalSettingsTest extends SettingsBase {
    /**
     * Keys of the three status entries on the main screen; mainScreen stores each one under a
     * value that contains its own key, so the three summaries cannot be mistaken for one another.
     */
    private static final String[] STATUS = {"LastUpdateAttempt", "LastSuccessfulUpdate", "NextScheduledUpdate"};

    /**
     * Taps the next-update entry that many times on the same screen and returns that screen, so a
     * findPreference can follow in one expression. Taps add up across calls: mainScreen shows nine
     * leave the debug entry absent and a tenth adds it, which debugBaseUrl relies on when it taps
     * ten times.
     */
    private PreferenceFragmentCompat tapNextUpdate(PreferenceFragmentCompat screen, int taps) {
        for (int i = 0; i < taps; i++) screen.findPreference("NextScheduledUpdate").performClick();
        return screen;
    }

    /**
     * Depth-first search of a view tree for the first view of the given type, checking the view
     * itself before its children; returns null when nothing matches. The loop condition tests
     * instanceof before every cast, so on a leaf view the loop ends without running.
     */
    private static <T> T child(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = child(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void mainScreen() throws Exception {
        setIgnoringBatteryOptimizations(true);
        for (String key : STATUS) pm().setGlobalStringSetting(context, key, key + " 9:00");
        // A one-line log file is written before the screen opens so that the view entry has a file
        // to show; the missing-file case is covered in logging.
        File log = new File(context.getExternalCacheDir(), "Logs/ScoresWidgetLog.txt");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "line");
        // Taken before setup, so the sleep further down counts from no later than the moment this
        // activity was built.
        long opened = System.currentTimeMillis();
        ActivityController<ConfigurationActivity> controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        PreferenceFragmentCompat screen = shown(controller.get());
        for (String key : STATUS) assertEquals(key + " 9:00", screen.findPreference(key).getSummary());

        screen.findPreference("ViewLogFile").performClick();
        // The started activity carries the viewing intent inside its EXTRA_INTENT extra, so the
        // action is checked on that inner intent rather than on the started one.
        Intent view = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // The same screen is tapped nine times and then once more; the debug entry appears only
        // after the tenth tap.
        assertNull(tapNextUpdate(screen, 9).findPreference("DebugOptions"));
        assertNotNull(tapNextUpdate(screen, 1).findPreference("DebugOptions"));

        // closed within a second of opening: no update; later: an update
        shadowOf(context).clearStartedServices();
        // Started services are cleared first so that the null check sees only what this second
        // activity starts. It is paused right after resuming, well inside its first second.
        Robolectric.buildActivity(ConfigurationActivity.class).create().start().resume().pause();
        assertNull(shadowOf(context).getNextStartedService());
        // Sleeps until at least 1100 ms after the first activity was built. Math.max keeps the
        // argument at zero when that moment has already passed, because Thread.sleep throws on a
        // negative value.
        Thread.sleep(Math.max(0, opened + 1100 - System.currentTimeMillis()));
        controller.pause();
        // Pausing the first activity once more than a second has gone by starts the update
        // service, tagged with this reason text.
        assertEquals("Preferences screen closed", shadowOf(context).getNextStartedService().getStringExtra("EXTRA_REASON"));
    }

    @Test
    public void updateAndBatteryEntriesFollowTheirState() {
        // With optimisations not ignored, the battery entry offers to disable them, and no
        // update-available entry exists before any update has run.
        setIgnoringBatteryOptimizations(false);
        PreferenceFragmentCompat screen = shown(Robolectric.buildActivity(ConfigurationActivity.class).setup().get());
        assertNull(screen.findPreference(str(R.string.updateAvailableKey)));
        Preference battery = screen.findPreference(str(R.string.batteryPermissionNeededKey));
        assertEquals(str(R.string.disableBatteryOptimizationsTitle), battery.getTitle());
        // The tap starts the system request for a result, so the request is read from the
        // activity's shadow and not from the application's.
        battery.performClick();
        Intent request = shadowOf(screen.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The state is changed before the result is delivered, so the screen's result handling
        // sees the new state: it retitles the entry and disables it.
        setIgnoringBatteryOptimizations(true);
        shadowOf(screen.requireActivity()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(str(R.string.batteryOptimizationsDisabledTitle), battery.getTitle());
        assertFalse(battery.isEnabled());

        // the server offers 2.0.0 to this build (versionCode 1) with the games
        selectTeams(addWidget(), "nba", "RIV");
        // One update runs through the intent service so that the server's answer, including the
        // offered version, is stored before a new screen is built to read it.
        factory.getScoresServiceManager().updateNow(context, "Test");
        runStartedIntentService();
        screen = shown(Robolectric.buildActivity(ConfigurationActivity.class).setup().get());
        assertEquals(String.format(str(R.string.updateAvailableTitle), "2.0.0"), screen.findPreference(str(R.string.updateAvailableKey)).getTitle());
        // The download entry starts an activity whose data is the offered file's address.
        screen.findPreference(str(R.string.updateAvailableDownloadKey)).performClick();
        assertEquals("https://example.com/scoreswidget.apk", shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void activeWidgets() {
        // With no widget bound, the list holds a single entry whose title says that no widgets
        // were found.
        assertEquals(str(R.string.noActiveWidgetsFound), openGlobal(ActiveWidgetsFragment.class).getPreferenceScreen().getPreference(0).getTitle());
        // named gets only a name and other gets only teams, so the list shows one stored name and
        // one default title.
        int named = addWidget(), other = addWidget();
        pm().setStringSetting(context, named, str(R.string.widgetNameKey), "Home");
        selectTeams(other, "nba", "RIV", "HAR");
        PreferenceScreen list = openGlobal(ActiveWidgetsFragment.class).getPreferenceScreen();
        assertEquals("Home", list.getPreference(0).getTitle());
        assertEquals(str(R.string.teamsSelectedNone), list.getPreference(0).getSummary());
        // Without a stored name the title falls back to "Widget " plus the id; two selected teams
        // give the multiple-teams summary with a count of 2.
        assertEquals("Widget " + other, list.getPreference(1).getTitle());
        assertEquals(String.format(str(R.string.teamsSelectedMultipleIdsOnly), 2), list.getPreference(1).getSummary());
        // Tapping an entry starts the per-widget settings with that widget's id as
        // EXTRA_APPWIDGET_ID; an activity built from the same intent then shows that id on its
        // screen.
        list.getPreference(1).performClick();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(other, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        PreferenceFragmentCompat settings = shown(Robolectric.buildActivity(PerWidgetConfigActivity.class, open).setup().get());
        assertEquals(String.valueOf(other), settings.findPreference(str(R.string.widgetIdKey)).getSummary());
    }

    @Test
    public void appearance() {
        PreferenceFragmentCompat screen = openGlobal(AppearanceFragment.class);
        ListPreference background = screen.findPreference("Transparency");
        // The item at index 5 is read back as 50 and, below, index 1 of the header list as 10.
        pick(background, 5);
        assertEquals(50, pm().getBackgroundTransparency(context));
        assertEquals(background.getEntry(), background.getSummary());
        pick(screen.findPreference("headerTransparency"), 1);
        assertEquals(10, pm().getHeaderTransparency(context));
        // A single tap leaves the border stored as not visible.
        screen.findPreference("BorderVisible").performClick();
        assertFalse(pm().getBorderVisible(context));

        // The logo size entry opens an AlertDialog; its SeekBar is found by walking the dialog
        // window's view tree with child.
        screen.findPreference("teamLogoSize").performClick();
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = child(slider.getWindow().getDecorView(), SeekBar.class);
        // A right key press moves the bar. The stored factor is checked as 50 plus the bar's
        // progress, so a progress of 5 would be stored as 55.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the OK button finish before the stored
        // factor is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50 + bar.getProgress(), pm().getTeamLogoSizeFactor(context));

        // The background list is checked as enabled before the tap, so that its disabling, and the
        // header list's, is shown to come from turning on the colour override.
        assertTrue(background.isEnabled());
        screen.findPreference(str(R.string.overrideDefaultColorsKey)).performClick();
        assertTrue(pm().getOverrideDefaultColors(context));
        assertFalse(background.isEnabled() || screen.findPreference("headerTransparency").isEnabled());
    }

    @Test
    public void quickPreview() {
        PreferenceFragmentCompat main = shown(Robolectric.buildActivity(ConfigurationActivity.class).setup().get());
        PreferenceGroup general = main.findPreference(str(R.string.generalKey));
        // Every entry of the general group that carries an intent is tapped. The preview is built
        // from the next started activity, which is the first one those taps started.
        for (int i = 0; i < general.getPreferenceCount(); i++)
            if (general.getPreference(i).getIntent() != null) general.getPreference(i).performClick();
        Activity preview = Robolectric.buildActivity(QuickPreviewActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        assertEquals(str(R.string.widgetTitle), ((TextView) preview.findViewById(R.id.txtTitle)).getText().toString());
        // The message text is hidden and the list holds six example rows, the first one captioned
        // as an in-progress game.
        assertEquals(View.GONE, preview.findViewById(R.id.txtMsg).getVisibility());
        ListView list = preview.findViewById(R.id.listView);
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("In Progress Game Example", ((TextView) row.findViewById(R.id.caption)).getText().toString());
        // The close button finishes the preview activity.
        preview.findViewById(R.id.quickPreviewCloseButton).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void behaviorOverlayButtonInItsPreview() {
        PreferenceFragmentCompat screen = openGlobal(BehaviorFragment.class);
        Preference preview = screen.findPreference(str(R.string.updateOverlayButtonQuickPreviewKey));
        preview.performClick();
        Intent start = shadowOf(context).getNextStartedActivity();
        // assertEquals compares the whole flag set, so the preview intent carries
        // FLAG_ACTIVITY_REORDER_TO_FRONT and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, start.getFlags());
        // In a preview opened with the default settings, the overlay button is hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(QuickPreviewActivity.class, start).setup().get().findViewById(R.id.topRightOverlayButton).getVisibility());
        // The button is first enabled and then made visible; the same preview entry then starts a
        // new preview that shows the button in its visible colour.
        screen.findPreference(str(R.string.updateOverlayButtonEnabledKey)).performClick();
        screen.findPreference(str(R.string.updateOverlayButtonVisibleKey)).performClick();
        preview.performClick();
        View button = Robolectric.buildActivity(QuickPreviewActivity.class, shadowOf(context).getNextStartedActivity()).setup().get().findViewById(R.id.topRightOverlayButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(context.getColor(R.color.updateOverlayButtonVisible), ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void gameClickApps() {
        // A launcher app is registered for the main launcher query so that the per-sport lists
        // have an installed app to offer.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "com.example.scores";
        app.nonLocalizedLabel = "A Scores App";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        String url = str(R.string.customWebServiceBaseUrlKey);
        // The server address is first pointed where loading is expected to fail, which the wait
        // confirms by the error entry appearing.
        pm().setGlobalStringSetting(context, url, "http://127.0.0.1:1/");
        PreferenceFragmentCompat screen = openGlobal(GameClickAppsFragment.class);
        waitFor(() -> screen.findPreference("ErrorLoadingTeams") != null);
        // The real address is restored and the factory's base URL is cleared before the retry tap
        // on the error entry, so the retry reads the new address.
        pm().setGlobalStringSetting(context, url, server.baseUrl());
        factory.clearBaseUrl();
        screen.findPreference("ErrorLoadingTeams").performClick();
        String nbaKey = pm().getSportGameClickActionKey("nba");
        waitFor(() -> screen.findPreference(nbaKey) != null);
        assertNotNull(screen.findPreference(pm().getSportGameClickActionKey("ncaaf")));
        ListPreference all = screen.findPreference(str(R.string.defaultGameClickActionKey)), nba = screen.findPreference(nbaKey);
        // Each sport list has exactly one entry more than the default list. Entry 4 of the nba
        // list is the registered app, and choosing it stores its package name.
        assertEquals(nba.getEntries().length, all.getEntries().length + 1);
        assertEquals("A Scores App", nba.getEntries()[4]);
        pick(nba, 4);
        assertEquals("com.example.scores", pm().getGameClickAction(context, "nba"));
        // Choosing index 1 of the default list makes nfl, which has no value of its own, return
        // that entry's value.
        pick(all, 1);
        assertEquals(all.getEntryValues()[1], pm().getGameClickAction(context, "nfl"));
    }

    @Test
    public void speech() {
        // A widget with two nba teams is set up first so that the speech teams list has teams to
        // offer.
        selectTeams(addWidget(), "nba", "RIV", "HAR");
        PreferenceFragmentCompat screen = openGlobal(SpeechFragment.class);
        screen.findPreference(str(R.string.speechEnabledKey)).performClick();
        assertTrue(pm().getSpeechEnabled(context));
        // Ticking item 1 of the multi-choice list stores RIV as the only speech team.
        pick(screen.findPreference("SpeechTeams"), 1);
        assertEquals(List.of("RIV"), pm().getSpeechTeamIDs(context));

        Preference test = screen.findPreference(str(R.string.speechTestKey));
        test.performClick();
        // The init callback is invoked directly with SUCCESS, and only then is the test phrase
        // spoken.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(str(R.string.testSpeechString), tts.getLastSpokenText());
        // With notification policy access granted and the priority filter on, a second tap shows
        // the do-not-disturb toast.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        test.performClick();
        assertEquals(str(R.string.testSpeechDndEnabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logging() {
        setIgnoringBatteryOptimizations(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        factory.getPersistentData(context).setInstallID(context, 42);
        PreferenceFragmentCompat screen = openGlobal(LoggingFragment.class);
        Preference view = screen.findPreference("ViewLogFile");
        view.performClick();
        // Before logging is enabled and an update has run, the view entry reports that no log file
        // exists.
        assertEquals(str(R.string.logFileDoesNotExist), ShadowToast.getTextOfLatestToast());
        // Logging is enabled and then one update runs through the intent service, which writes the
        // log file.
        screen.findPreference("LogFileEnabled").performClick();
        factory.getScoresServiceManager().updateNow(context, "Test");
        runStartedIntentService();
        view.performClick();
        Intent show = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The log is handed out as a content URI from the app's file provider under its logs path,
        // not as a raw file path.
        assertEquals("content://com.sytezo.scoreswidget.fileProvider/logs/ScoresWidgetLog.txt", show.getDataString());
        screen.findPreference(str(R.string.emailLogFileKey)).performClick();
        Intent send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent attaches the same URI that the view intent showed as its stream.
        assertEquals(show.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void additionalInfoAsksTheServerAgain() {
        factory.getPersistentData(context).setInstallID(context, 42);
        // The client id entry shows the stored install id, and the server starts out unverified.
        Preference id = openGlobal(AdditionalInfoFragment.class).findPreference("ClientID");
        assertEquals("42", id.getSummary());
        assertFalse(factory.getPersistentData(context).getIsScoresWidgetServerVerified());
        // A tap sets the loading text at once; the answer from the background then restores 42 and
        // marks the server as verified.
        id.performClick();
        assertEquals(str(R.string.loading), id.getSummary());
        waitFor(() -> "42".equals(String.valueOf(id.getSummary())));
        assertTrue(factory.getPersistentData(context).getIsScoresWidgetServerVerified());
        // the stand-in gives no id: with none stored, the answer shows an error, and asks no more
        factory.getPersistentData(context).setInstallID(context, null);
        id.performClick();
        waitFor(() -> str(R.string.error).equals(String.valueOf(id.getSummary())));
    }

    @Test
    public void debugBaseUrl() {
        // Ten taps on the next-update entry reveal the debug entry, and open then taps it to reach
        // the debug screen.
        PreferenceFragmentCompat screen = open(tapNextUpdate(shown(Robolectric.buildActivity(ConfigurationActivity.class).setup().get()), 10), DebugFragment.class);
        // Before any change, the games URL is the server's base URL followed by games.
        assertEquals(server.baseUrl() + "games", factory.getScoresWidgetServerUrl(context, R.string.gamesUrl));
        Preference url = screen.findPreference(str(R.string.customWebServiceBaseUrlKey));
        // A bare host typed into the field is shown exactly as typed, while the URLs built from it
        // gain an http scheme and the path after a slash.
        type(screen, url, "Scores.Example");
        assertEquals("Scores.Example", url.getSummary());
        assertEquals("http://Scores.Example/games", factory.getScoresWidgetServerUrl(context, R.string.gamesUrl));
    }
}
