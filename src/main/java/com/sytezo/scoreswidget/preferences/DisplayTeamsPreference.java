/*
 * Backs a per-widget multi-select team list whose summary shows how many known teams are chosen
 * and their names. Its current value is read from the widget-specific settings under this
 * preference's key. Confirming the dialog forces a refresh, runs fixSpeechTeams and warns when the
 * selection exceeds the team limit.
 */
package com.sytezo.scoreswidget.preferences;

import android.content.Context;

import com.sytezo.frameworks.preferences.ListPreferenceMultiSelectAutoSummary;
import com.sytezo.frameworks.utilities.AlertDialogUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class DisplayTeamsPreference extends ListPreferenceMultiSelectAutoSummary {
    private final IScoresFactory factory = ScoresFactory.getInstance();
    private final int appWidgetId;

    public DisplayTeamsPreference(Context context, int appWidgetId) {
        super(context);
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected String getLatestValue() {
        // Reads the setting stored for this appWidgetId under this preference's key, giving an
        // empty string when none is saved.
        return factory.getPreferencesManager().getStringSetting(getContext(), getKey(), "", appWidgetId);
    }

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if(result) {
            factory.getPersistentData(getContext()).setForceRefresh(getContext(), true, true);
            factory.getPreferencesManager().fixSpeechTeams(getContext());

            // Warn if more than 100 teams have been selected
            String[] displayTeamIDs = factory.getPreferencesManager().getSelectedTeamIDs(getContext(), appWidgetId);
            final int maxTeamIDs = ScoresWidgetConstants.MAX_TEAMS;
            // Only a warning is shown; nothing here trims or rejects the selection.
            if(displayTeamIDs.length > maxTeamIDs) {
                AlertDialogUtil.showOkAlertDialog(getContext(),
                        getContext().getString(R.string.tooManyTeamsTitle),
                        String.format(getContext().getString(R.string.tooManyTeamsWarning),
                                displayTeamIDs.length, maxTeamIDs, maxTeamIDs));
            }
        }
    }

    @Override
    public void setValue(String value) {
        // Stores the value directly and notifies listeners so the summary is redrawn.
        persistString(value);
        notifyChanged();
    }
    @Override
    protected String getSummaryText() {
        String[] teamIDs = parseStoredValue(this.getLatestValue());
        return getSummaryText(getContext(), teamIDs);
    }
    /**
     * Counts only the IDs found in the supported-sports catalogue and joins their display names
     * with commas. For example, IDs [x, y, z] where z is unknown give count 2 and names "X, Y",
     * formatted with the multiple-teams string. Zero matches, a null array or a missing catalogue
     * return an empty summary.
     */
    public String getSummaryText(Context context, String[] teamIDs) {
        StringBuilder teamNamesDelim = new StringBuilder();
        int teamsMatchedToList = 0;
        if(teamIDs != null) {
            SupportedSports supportedSports = factory.getSupportedTeamsProvider().getSupportedSports(context);
            if (supportedSports != null) {
                for (String id : teamIDs) {
                    SupportedTeam team = supportedSports.findTeam(id);
                    if (team != null) {
                        if (teamNamesDelim.length() > 0) {
                            teamNamesDelim.append(", ");
                        }
                        teamNamesDelim.append(team.displayName);
                        teamsMatchedToList++;
                    }
                }
            }
        }

        if(teamsMatchedToList == 0) {
            return "";
        }
        if(teamsMatchedToList == 1) {
            return String.format(context.getString(R.string.teamsSelectedOne), teamsMatchedToList, teamNamesDelim);
        }
        return String.format(context.getString(R.string.teamsSelectedMultiple), teamsMatchedToList, teamNamesDelim);
    }


}
