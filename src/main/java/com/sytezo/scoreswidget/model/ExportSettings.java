/*
 * Serializable holder for a mutable map of setting values keyed by name, which callers fill and
 * read through the returned map.
 */
package com.sytezo.scoreswidget.model;

import java.io.Serializable;
import java.util.HashMap;

public class ExportSettings implements Serializable {

    private final HashMap<String, Object> settings = new HashMap<>();

    public HashMap<String, Object> getSettings() {
        return settings;
    }
}
