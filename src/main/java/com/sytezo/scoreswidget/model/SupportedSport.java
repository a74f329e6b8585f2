/*
 * A sport entry that is itself the list of its supported teams, plus display name, id, visibility,
 * feature flags and its source sports.
 */
package com.sytezo.scoreswidget.model;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SupportedSport extends SupportedTeams {

    private static final long serialVersionUID = 2095433933984372662L;
    public String displayName;
    public String sportID;
    public boolean visible = true;
    public boolean hasTrending = false;
    public boolean hasAPTop25 = false;
    public final ArrayList<SourceSport> sourceSports = new ArrayList<SourceSport>();
}
