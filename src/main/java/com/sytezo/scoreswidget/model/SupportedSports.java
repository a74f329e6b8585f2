/*
 * List of supported sports with the web service version that supplied it. It offers lookups across
 * all sports for a team id or a source sport id. Both lookups compare case-insensitively and
 * return the first match in list order, or null.
 */
package com.sytezo.scoreswidget.model;

import java.util.ArrayList;

public class SupportedSports extends ArrayList<SupportedSport> {

    private static final long serialVersionUID = 8589883303188205537L;

    public int webServiceVersion;

    /**
     * Searches every sport's teams in order; a team id repeated across sports resolves to the
     * first sport's team.
     */
    public SupportedTeam findTeam(String teamId) {
        for (SupportedSport sport : this) {
            for (SupportedTeam team : sport) {
                if (team.teamID.equalsIgnoreCase(teamId)) {
                    return team;
                }
            }
        }

        return null;
    }

    /**
     * Searches each sport's sourceSports list rather than its teams.
     */
    public SourceSport findSourceSport(String sourceSportId) {
        for (SupportedSport sport : this) {
            for (SourceSport sourceSport : sport.sourceSports) {
                if (sourceSport.sourceSportID.equalsIgnoreCase(sourceSportId)) {
                    return sourceSport;
                }
            }
        }
        return null;
    }
}
