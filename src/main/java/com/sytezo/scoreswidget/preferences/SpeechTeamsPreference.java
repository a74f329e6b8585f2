/*
 * Builds the speech-teams choice list from the team selections of every widget, and reads its
 * stored value from the app's default shared preferences. On each click it collects the distinct
 * team IDs across all widget IDs and sorts them. It labels them with sport and team names where
 * the catalogue knows them, then hands the arrays to the multi-select base class before it opens.
 */
package com.sytezo.scoreswidget.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;

import com.sytezo.frameworks.preferences.ListPreferenceMultiSelect;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.ArrayList;
import java.util.List;

public class SpeechTeamsPreference extends ListPreferenceMultiSelect {

    private final IScoresFactory factory = ScoresFactory.getInstance();

    public SpeechTeamsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // get all teams in all widgets in order to populate speech teams prefs
        List<String> displayTeamIDs = new ArrayList<>();
        int[] widgetIDs = factory.getWidgetIds(getContext());
        for(int wID : widgetIDs) {
            String[] wTeamIDs = factory.getPreferencesManager().getSelectedTeamIDs(getContext(), wID);
            for(String id : wTeamIDs) {
                // IDs containing .aptop25 or .trending are never offered for speech.
                if(id.contains(".aptop25")) { continue; }
                if(id.contains(".trending")) { continue; }
                // An ID selected in several widgets is kept once, in first-seen order until the
                // sort below.
                if(!displayTeamIDs.contains(id)) {
                    displayTeamIDs.add(id);
                }
            }
        }

        // Plain lexicographic order on the raw IDs; a null ID sorts as an empty string.
        displayTeamIDs.sort((s1,s2) ->
        {
            String s1Modded = s1;
            if(s1Modded == null) { s1Modded = ""; }
            String s2Modded = s2;
            if(s2Modded == null) { s2Modded = ""; }
            return s1Modded.compareTo(s2Modded);
        });

        CharSequence[] entries;
        CharSequence[] entryValues;
        // A single blank ID yields an empty list. An empty collection also gives zero-length
        // arrays, through the else branch.
        if (displayTeamIDs.size() == 1 && displayTeamIDs.get(0).trim().equals("")) {
            entries = new CharSequence[0];
            entryValues = new CharSequence[0];
        } else {

            entries = new CharSequence[displayTeamIDs.size()];
            entryValues = new CharSequence[displayTeamIDs.size()];

            SupportedSports supportedSports = factory.getSupportedTeamsProvider().getSupportedSports(getContext());
            int i = 0;
            for (String id : displayTeamIDs) {
                // If the catalogue is unavailable, or a team is not in it, the raw ID is shown as
                // the label; the stored value is always the ID.
                if(supportedSports != null) {
                    SupportedTeam team = supportedSports.findTeam(id);
                    if (team != null) {
                        entries[i] = team.supportedSport.displayName + " - " + team.displayName;
                    } else {
                        entries[i] = id;
                    }
                } else {
                    entries[i] = id;
                }
                entryValues[i] = id;
                i++;
            }
        }

        setEntries(entries);
        setEntryValues(entryValues);

        super.onClick();
    }
    @Override
    public String getValue()
    {
        // Reads the global speech-teams setting rather than any widget-scoped value.
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getString(ScoresWidgetConstants.PREFKEY_SPEECHTEAMS,"");
    }


}
