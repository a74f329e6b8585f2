/*
 * Builds the game-click settings screen at runtime. It starts from an empty layout and runs
 * DownloadTeamsTask, showing a disabled loading row while sports load. It then replaces that row
 * with one list preference for the default action plus one per supported sport. Each list offers
 * fixed actions followed by every installed app, with the package name stored as the value. When
 * loading fails the screen shows a single error row, and tapping that row runs the task again.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.frameworks.preferences.ListPreferenceAutoSummary;
import com.sytezo.frameworks.utilities.InstalledApps;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.activities.DownloadTeamsTask;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class GameClickAppsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, DownloadTeamsTask.ICallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_empty);
        // Every load, retries included, goes through startTask, whose callbacks rebuild the whole
        // screen.
        startTask();
    }

    private void startTask() {
        var task = new DownloadTeamsTask(factory, this, true);
        task.executeAsync(getContext());
    }

    @Override
    public void onLoadingTeams() {
        // Clearing first means a retry replaces the error row instead of appending below it.
        clear();

        var prefScreen = getPreferenceScreen();

        final var loadingPref = new Preference(getContext());
        loadingPref.setTitle(getString(R.string.loadingSports));
        // Disabled but not drawn as disabled, so the row reads normally yet cannot be tapped.
        loadingPref.setShouldDisableView(false);
        loadingPref.setEnabled(false);

        prefScreen.addPreference(loadingPref);
    }

    @Override
    public void onTeamsDownloaded(SupportedSports supportedSports) {
        // The result arrives asynchronously; if the fragment is no longer attached, there is no
        // context to build preferences with, so the result is dropped.
        if (!isAdded())
            return;
        try {
            clear();

            if (supportedSports == null) {
                // A null result becomes an exception so the same catch block shows the error row.
                throw new Exception("DownloadTeamsAsyncTask failed to download teams.");
            }

            final var installedApps = new InstalledApps();
            installedApps.populate(getContext());

            // The default lists hold three fixed actions and the per-sport lists four, the extra
            // first entry being the use-default choice. With 5 installed apps the default arrays
            // have length 8 and the per-sport arrays length 9.
            final var defaultEntries = new CharSequence[3 + installedApps.size()];
            final var defaultEntryValues = new CharSequence[3 + installedApps.size()];
            final var sportsEntries = new CharSequence[4 + installedApps.size()];
            final var sportsEntryValues = new CharSequence[4 + installedApps.size()];

            // Fixed action ids come first, followed by the package names of the installed apps.
            sportsEntries[0] = getString(R.string.useDefaultGameClickAction);
            sportsEntryValues[0] = ScoresWidgetConstants.GAME_CLICK_ACTION_USE_DEFAULT;

            defaultEntries[0] = getString(R.string.doNothing);
            defaultEntryValues[0] = ScoresWidgetConstants.GAME_CLICK_ACTION_DO_NOTHING;

            sportsEntries[1] = getString(R.string.doNothing);
            sportsEntryValues[1] = ScoresWidgetConstants.GAME_CLICK_ACTION_DO_NOTHING;

            defaultEntries[1] = getString(R.string.performRefresh);
            defaultEntryValues[1] = ScoresWidgetConstants.GAME_CLICK_ACTION_PERFORM_REFRESH;

            sportsEntries[2] = getString(R.string.performRefresh);
            sportsEntryValues[2] = ScoresWidgetConstants.GAME_CLICK_ACTION_PERFORM_REFRESH;

            defaultEntries[2] = getString(R.string.openYahooPage);
            defaultEntryValues[2] = ScoresWidgetConstants.GAME_CLICK_ACTION_OPEN_YAHOO_PAGE;

            sportsEntries[3] = getString(R.string.openYahooPage);
            sportsEntryValues[3] = ScoresWidgetConstants.GAME_CLICK_ACTION_OPEN_YAHOO_PAGE;

            // i and j start at the first free slot of their arrays and advance together. App k
            // therefore lands at index 3+k in the default lists and 4+k in the per-sport lists.
            int i = 3;
            int j = 4;
            for (InstalledApps.InstalledApp app : installedApps) {
                defaultEntries[i] = app.getLabel();
                defaultEntryValues[i] = app.getPackageName();
                sportsEntries[j] = app.getLabel();
                sportsEntryValues[j] = app.getPackageName();
                i++;
                j++;
            }

            // Add the "default game action" preference.
            var prefDefaultGameClickAction = new ListPreferenceAutoSummary(getContext(), null);
            prefDefaultGameClickAction.setKey(getString(R.string.defaultGameClickActionKey));
            prefDefaultGameClickAction.setTitle(getString(R.string.defaultGameClickActionTitle));
            prefDefaultGameClickAction.setEntries(defaultEntries);
            prefDefaultGameClickAction.setEntryValues(defaultEntryValues);
            // The global list shows the open-page action until the user picks another.
            prefDefaultGameClickAction.setDefaultValue(ScoresWidgetConstants.GAME_CLICK_ACTION_OPEN_YAHOO_PAGE);
            getPreferenceScreen().addPreference(prefDefaultGameClickAction);

            for (var sport : supportedSports) {
                var prefGameClickAction = new ListPreferenceAutoSummary(getContext(), null);
                // Each sport gets its own key from the preferences manager, so choices are stored
                // per sportID. All sports share the same entry arrays and start at the use-default
                // value.
                prefGameClickAction.setKey(factory.getPreferencesManager().getSportGameClickActionKey(sport.sportID));
                prefGameClickAction.setTitle(String.format(getString(R.string.gameClickActionForSportTitle), sport.displayName));
                prefGameClickAction.setEntries(sportsEntries);
                prefGameClickAction.setEntryValues(sportsEntryValues);
                prefGameClickAction.setDefaultValue(ScoresWidgetConstants.GAME_CLICK_ACTION_USE_DEFAULT);
                getPreferenceScreen().addPreference(prefGameClickAction);
            }

        } catch (Exception e) {
            // Any exception in the block, including the null-result case, adds this error row.
            var errorPref = new Preference(getContext());
            errorPref.setKey(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS);
            errorPref.setTitle(getString(R.string.errorLoadingSportsTitle));
            errorPref.setSummary(getString(R.string.errorLoadingSportsSummary));
            getPreferenceScreen().addPreference(errorPref);
            // The listener is attached after the row is added because findPreference only finds
            // preferences already on the screen.
            prepareButton();
        }
    }

    private void clear() {
        getPreferenceScreen().removeAll();
    }

    private void prepareButton() {
        Preference btn = findPreference(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS);
        if (btn == null) {
            return;
        }
        btn.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        var key = preference.getKey();
        // Tapping the error row restarts the download; onLoadingTeams then clears the row.
        if (key.equals(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS)) { startTask(); }
        return false;
    }
}
