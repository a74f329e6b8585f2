/*
 * Reads once, at construction, whether the update-overlay button is enabled from the factory's
 * preferences manager, so later preference changes do not reach an existing instance.
 */
package com.sytezo.scoreswidget.model;

import android.content.Context;

import com.sytezo.scoreswidget.IScoresFactory;

public class CurrentSettings {

    private final boolean updateOverlayButtonEnabled;

    public CurrentSettings(Context context, IScoresFactory factory) {
        updateOverlayButtonEnabled = factory.getPreferencesManager().getUpdateOverlayButtonEnabled(context);
    }

    public boolean getUpdateOverlayButtonEnabled() {
        return updateOverlayButtonEnabled;
    }
}
