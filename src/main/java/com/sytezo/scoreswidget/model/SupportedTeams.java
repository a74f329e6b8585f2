package com.sytezo.scoreswidget.model;

import java.util.ArrayList;

/*
 * simply a basic ArrayList of SupportedTeam objects.
 */
@SuppressWarnings("serial")
public class SupportedTeams extends ArrayList<SupportedTeam> {

    /**
     * A fixed serialVersionUID keeps serialized team lists compatible across class changes.
     */
    private static final long serialVersionUID = -2839431047888295234L;
}
