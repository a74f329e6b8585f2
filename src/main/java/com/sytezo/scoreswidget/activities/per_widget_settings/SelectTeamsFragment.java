/*
 * Builds the per-widget team selection screen. It reads the widget ID from the launching intent
 * and closes the activity if the ID is missing. Otherwise it stores this widget's choices in a
 * shared preferences file named after the ID and starts a team download. The download callbacks
 * first show a disabled loading row. They then build either one multi-select row per visible
 * sport, plus an optional league filter, or an error row that restarts the download when clicked.
 * While resumed, the fragment listens for preference changes to refresh summaries and to enable
 * the selected-teams row.
 */
package com.sytezo.scoreswidget.activities.per_widget_settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.sytezo.frameworks.preferences.ListPreferenceMultiSelectAutoSummary;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.activities.DownloadTeamsTask;
import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.model.SourceSport;
import com.sytezo.scoreswidget.model.SupportedSport;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;
import com.sytezo.scoreswidget.model.SupportedTeams;
import com.sytezo.scoreswidget.preferences.CurrentTeamsPreference;
import com.sytezo.scoreswidget.preferences.DisplayTeamsPreference;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Comparator;
import java.util.Objects;

public class SelectTeamsFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, DownloadTeamsTask.ICallbacks {

    /**
     * Read from the launching intent; when true, onPause asks the scores service for an immediate
     * update as the screen closes.
     */
    private boolean updateOnClose = false;
    /**
     * Stays null until a download succeeds, so handleEnablingPreferences does nothing while
     * loading or after an error.
     */
    private CurrentTeamsPreference selectedTeamsPref = null;

    /**
     * Starts as the invalid sentinel, so a missing extra or a missing bundle both end in the
     * finish branch below.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Find the widget ID from the intent.
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            updateOnClose = extras.getBoolean(ConfigurationActivity.EXTRA_UPDATE_ON_CLOSE, updateOnClose);
        }
        // The return stops the fragment from loading preferences or starting a download for an
        // activity that is already finishing.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(getContext(), "appWidgetId is missing.", Toast.LENGTH_LONG).show();
            requireActivity().finish();
            return;
        }
        addPreferencesFromResource(R.xml.preferences_empty);

        // Use a shared preferences file of this widget.
        getPreferenceManager().setSharedPreferencesName(Integer.toString(appWidgetId));

        startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration is paired with the unregister in onPause, so changes are only handled
        // while the screen is in front.
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);

        if (updateOnClose) {
            factory.getScoresServiceManager().updateNow(getContext(), ScoresWidgetConstants.REASON_PREFSCREENCLOSED);
        }
    }

    private void startTask() {
        (new DownloadTeamsTask(factory, this, false))
                .executeAsync(getContext());
    }

    @Override
    public void onLoadingTeams() {
        // Clearing first keeps a retried download from stacking a second loading row or leftover
        // rows from an earlier error.
        clear();

        PreferenceScreen screen = getPreferenceScreen();
        Preference loadingPref = new Preference(getContext());
        loadingPref.setTitle(getString(R.string.loadingTeams));
        // Together with setEnabled(false), the row cannot be clicked but is still drawn normally
        // rather than greyed out.
        loadingPref.setShouldDisableView(false);
        loadingPref.setEnabled(false);
        screen.addPreference(loadingPref);
    }

    private void clear() {
        getPreferenceScreen().removeAll();
    }

    @Override
    public void onTeamsDownloaded(SupportedSports sports) {
        // The download can finish after the fragment has been detached, when the context and
        // preference screen are no longer usable.
        if (!isAdded()) return;

        PreferenceScreen screen = getPreferenceScreen();
        try {
            clear();

            // A null result is turned into an exception so that it takes the same error-row path
            // as any other failure below.
            if (sports == null) {
                throw new Exception("DownloadTeamsAsyncTask failed to download teams.");
            }

            selectedTeamsPref = new CurrentTeamsPreference(getContext(), appWidgetId);
            selectedTeamsPref.setKey("selectedTeamsPref");
            selectedTeamsPref.setTitle(R.string.yourSelectedTeams);
            selectedTeamsPref.setSummary(R.string.yourSelectedTeamsSummary);
            selectedTeamsPref.setSupportedSports(sports);
            screen.addPreference(selectedTeamsPref);

            factory.getPreferencesManager().setSupportedSports(getContext(), sports);

            for (SupportedSport sport : sports) {
                // Sports flagged as not visible get no row and no league filter.
                if (!sport.visible) continue;

                DisplayTeamsPreference displayTeamsPreference = new DisplayTeamsPreference(getContext(), appWidgetId);
                displayTeamsPreference.setKey(factory.getPreferencesManager().getSelectedTeamIDsPreferenceKey(sport.sportID));
                displayTeamsPreference.setTitle(String.format("%s", sport.displayName));

                // Sorts the sport's teams in place by name, ignoring case, so the visible subset
                // built next keeps that order.
                sport.sort(new SupportedTeamsComparator());
                SupportedTeams visibleTeams = new SupportedTeams();
                for(SupportedTeam team : sport) {
                    if (team.visible) {
                        visibleTeams.add(team);
                    }
                }

                // Names and IDs go into parallel arrays, so the entry at index i is shown for the
                // value stored at the same index.
                int teamCount = visibleTeams.size();
                CharSequence[] teamNames = new CharSequence[teamCount];
                CharSequence[] teamIDs = new CharSequence[teamCount];
                int i = 0;
                for (SupportedTeam team : visibleTeams) {
                    teamNames[i] = team.displayName;
                    teamIDs[i] = team.teamID;

                    i++;
                }
                displayTeamsPreference.setEntries(teamNames);
                displayTeamsPreference.setEntryValues(teamIDs);

                screen.addPreference(displayTeamsPreference);

                // The league filter, when there is one, appears directly under its sport's team
                // row.
                AddLeaguesPreference(screen, sport);
            }

            // Sets the selected-teams row's enabled state from the IDs already stored for this
            // widget.
            handleEnablingPreferences();
        } catch (Exception ignored) {
            clear();
            Preference error = new Preference(getContext());
            error.setKey(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS);
            error.setTitle(getString(R.string.errorLoadingTeamsTitle));
            error.setSummary(getString(R.string.errorLoadingTeamsSummary));
            screen.addPreference(error);
            // This must run after the error row is added, because it looks that row up by key.
            prepareButton();
        }
    }

    private void AddLeaguesPreference(PreferenceGroup preferenceGroup, SupportedSport sport) {
        // A sport with fewer than two source sports gets no filter row.
        if (sport.sourceSports.size() < 2) return;

        LeagueFilterPreference leagueFilterPreference = new LeagueFilterPreference(getContext());
        leagueFilterPreference.setKey(factory.getPreferencesManager().getSelectedSourceSportIDsPreferenceKey(sport.sportID));
        leagueFilterPreference.setTitle(String.format(getString(R.string.leagueFilterTitle), sport.displayName));
        preferenceGroup.addPreference(leagueFilterPreference);

        int leagueCount = sport.sourceSports.size();
        CharSequence[] leagueNames = new CharSequence[leagueCount];
        CharSequence[] sourceSportIDs = new CharSequence[leagueCount];
        int i = 0;
        for (SourceSport sourceSport : sport.sourceSports) {
            leagueNames[i] = sourceSport.name;
            sourceSportIDs[i] = sourceSport.sourceSportID;

            i++;
        }
        leagueFilterPreference.setEntries(leagueNames);
        leagueFilterPreference.setEntryValues(sourceSportIDs);
    }

    private void prepareButton() {
        // Finding the row by key returns null if no error row is on screen, in which case no
        // listener is attached.
        Preference buttonClicker = findPreference(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS);
        if (buttonClicker != null) {
            buttonClicker.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(ScoresWidgetConstants.PREFKEY_ERRORLOADINGTEAMS)) {
            startTask();
        }
        // Returning false leaves the click to any default handling after the retry starts.
        return false;
    }

    static private class SupportedTeamsComparator implements Comparator<SupportedTeam> {
        @Override
        public int compare(SupportedTeam lhs, SupportedTeam rhs) {
            // Compares names ignoring case; for example, "arsenal" before "Brighton" gives a
            // negative result.
            return lhs.displayName.compareToIgnoreCase(rhs.displayName);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any key, so selecting or clearing teams in any sport row updates the
        // selected-teams row.
        handleEnablingPreferences();

        Preference pref = getPreferenceScreen().findPreference(key);
        if (pref instanceof ListPreferenceMultiSelectAutoSummary)
        {
            ((ListPreferenceMultiSelectAutoSummary) pref).updateSummary();
        }
    }

    private void handleEnablingPreferences() {
        if (selectedTeamsPref == null) return;
        String[] selectedTeamIDs = factory.getPreferencesManager().getSelectedTeamIDs(getContext(), appWidgetId);
        // An empty array and an array holding one blank string both count as no selection; for
        // example, [" "] disables the row.
        boolean noTeamsSelected = selectedTeamIDs.length == 0 || (selectedTeamIDs.length == 1 && selectedTeamIDs[0].trim().equals(""));
        selectedTeamsPref.setEnabled(!noTeamsSelected);
    }

    /**
     * An inner class, so that it can reach the fragment's factory to look up league names.
     */
    class LeagueFilterPreference extends ListPreferenceMultiSelectAutoSummary {
        public LeagueFilterPreference(Context context) {
            super(context);
        }

        @Override
        protected String getSummaryText()
        {
            String[] leagueIDs = parseStoredValue(getLatestValue());
            return getSummaryText(getContext(), leagueIDs);
        }

        /**
         * Joins the names of the IDs found in the supported sports and silently skips unknown IDs,
         * which are also left out of the count. For example, the IDs ["a","x"] with only "a" known
         * give a count of 1 and the single-league format with that league's name.
         */
        public String getSummaryText(Context context, String[] leagueIDs) {
            StringBuilder summary = new StringBuilder();
            int count = 0;
            if (leagueIDs != null) {
                SupportedSports supportedSports = factory.getSupportedTeamsProvider().getSupportedSports(context);
                if (supportedSports != null) {
                    for (String leagueID : leagueIDs) {
                        SourceSport sport = supportedSports.findSourceSport(leagueID);
                        if (sport != null) {
                            if (summary.length() > 0) summary.append(", ");
                            summary.append(sport.name);
                            count++;
                        }
                    }
                }
            }

            // Null IDs, missing sports data, or only unknown IDs all produce the "none" text.
            if (count == 0) {
                return context.getString(R.string.leagueFilterNone);
            } else if (count == 1) {
                return String.format(context.getString(R.string.leagueFilterOne), summary);
            } else {
                return String.format(context.getString(R.string.leagueFilterMultiple), count, summary);
            }
        }
    }
}
