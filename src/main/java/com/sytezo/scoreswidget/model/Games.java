package com.sytezo.scoreswidget.model;

import java.util.ArrayList;

/*
 * simply a basic ArrayList of Game objects.
 */
public class Games extends ArrayList<Game> {

    /**
     * A fixed serialVersionUID keeps serialized lists compatible across class changes.
     */
    private static final long serialVersionUID = 1L;
}
