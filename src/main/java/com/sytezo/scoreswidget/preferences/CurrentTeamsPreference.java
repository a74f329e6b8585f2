/*
 * Provides a per-widget multi-select dialog that lists the teams already chosen for one widget and
 * lets the user untick teams to drop them. Opening the dialog turns the widget's selected IDs into
 * entries labelled by sport and team name. Confirming regroups the still-checked IDs by sport,
 * writes one separator-joined string per sport to that widget's settings, and forces a refresh.
 * setSupportedSports must be called before the dialog is used, because both paths look teams up in
 * that catalogue.
 */
package com.sytezo.scoreswidget.preferences;

import android.content.Context;
import android.util.Log;

import com.sytezo.frameworks.preferences.ListPreferenceMultiSelect;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;

import java.util.HashMap;

public class CurrentTeamsPreference extends ListPreferenceMultiSelect {
    private final IScoresFactory factory = ScoresFactory.getInstance();

    private static final String TAG = CurrentTeamsPreference.class.getName();
    /**
     * Delimiter placed between team IDs in each per-sport setting string; its length is used to
     * strip the trailing copy.
     */
    private static final String OV_SEPARATOR = "OV=I=XseparatorX=I=VO";
    private final int appWidgetId;

    public CurrentTeamsPreference(Context context, int appWidgetId) {
        super(context, null);
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected void onClick() {
        String[] displayTeamIDs = factory.getPreferencesManager().getSelectedTeamIDs(getContext(), appWidgetId);

        CharSequence[] entries = null;
        CharSequence[] entryValues = null;
        // A lone blank ID counts as no selection, so both [] and [""] give an empty list instead
        // of one empty row.
        if (displayTeamIDs.length != 0 && (displayTeamIDs.length != 1 || !displayTeamIDs[0].trim().equals("")))
        {
            entries = new CharSequence[displayTeamIDs.length];
            entryValues = new CharSequence[displayTeamIDs.length];
            int i = 0;

            for (String displayTeamID : displayTeamIDs) {
                entries[i] = displayTeamID;
                entryValues[i] = displayTeamID;

                // Unknown IDs stay listed under their raw ID, so they can still be kept or
                // unticked.
                SupportedTeam team = supportedSports.findTeam(displayTeamID);
                if (team != null) {
                    entries[i] = String.format("%s - %s",
                            team.supportedSport.displayName,
                            team.displayName);
                } else {
                    entries[i] = String.format("%s", displayTeamID);
                }
                i++;
            }
        } else {
            entries = new CharSequence[0];
            entryValues = new CharSequence[0];
        }

        setEntries(entries);
        setEntryValues(entryValues);

        super.onClick();
    }

    /**
     * Every listed team is already selected for this widget, so the dialog opens with all boxes
     * ticked and the user can only remove teams.
     */
    @Override
    protected void restoreCheckedEntries() {
        // Mark every entry as checked
        for (int i = 0; i <= getEntrySelectedValues().length - 1; i++) {
            getEntrySelectedValues()[i] = true;
        }
    }

    private SupportedSports supportedSports;
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();

        if (positiveResult && entryValues != null) {
            // Maps each supported sport ID to the buffer that collects its checked team IDs.
            // Seeding every sport up front means a sport with nothing checked is still written, as
            // an empty string, which clears its earlier selection.
            HashMap<String, StringBuffer> sportIDTeamIDsMap = new HashMap<>();
            String sportIDsCSV = factory.getPreferencesManager().getSupportedSportIDs(getContext());
            // With no supported sports configured, nothing is saved and no refresh is forced.
            if (sportIDsCSV.length() > 0) {
                String[] sportIDs = sportIDsCSV.split(",");
                for (String sportID : sportIDs) {
                    sportIDTeamIDsMap.put(sportID, new StringBuffer());
                }

                for (int i = 0; i < entryValues.length; i++) {
                    if (getEntrySelectedValues()[i]) {
                        String teamId = entryValues[i].toString();
                        SupportedTeam team = supportedSports.findTeam(teamId);
                        if(team != null) {
                            // Teams that cannot be found, or whose sport is not in the supported
                            // list, are dropped from the saved selection.
                            StringBuffer buffer = sportIDTeamIDsMap.get(team.supportedSport.sportID);
                            if(buffer != null) {
                                buffer.append(team.teamID).append(OV_SEPARATOR);
                            }
                        }
                    }
                }

                for(String sportID : sportIDs) {
                    StringBuffer buffer = sportIDTeamIDsMap.get(sportID);
                    if(buffer != null) {
                        String csvString = buffer.toString();
                        if(csvString.length() > 0) {
                            // Removes the trailing separator. For example, checked teams a and b
                            // of one sport build a+SEP+b+SEP and are stored as a+SEP+b.
                            csvString = csvString.substring(0, csvString.length() - OV_SEPARATOR.length());
                        }
                        String key = factory.getPreferencesManager().getSelectedTeamIDsPreferenceKey(sportID);
                        factory.getPreferencesManager().setStringSetting(getContext(), appWidgetId, key, csvString);
                        Log.d(TAG, "Save teams for sport " + sportID + " to '" + key + "': " + csvString);
                    }
                }

                // After all sports are saved, the widget is forced to refresh and fixSpeechTeams
                // runs against the new selections.
                factory.getPersistentData(getContext()).setForceRefresh(getContext(), true, true);
                factory.getPreferencesManager().fixSpeechTeams(getContext());
            }
        }
    }

    public void setSupportedSports(SupportedSports supportedSportEntities) {
        this.supportedSports = supportedSportEntities;
    }


}
