/*
 * Serializable team entry with an id, a display name, visibility, and a reference to its sport.
 */
package com.sytezo.scoreswidget.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SupportedTeam implements Serializable {

    private static final long serialVersionUID = 1L;
    public String teamID;
    public String displayName;
    public SupportedSport supportedSport;
    public boolean visible = true;
}
