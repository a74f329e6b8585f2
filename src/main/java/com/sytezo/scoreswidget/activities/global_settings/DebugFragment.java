/*
 * Inflates the debug settings screen. When the custom web service base URL changes, it clears the
 * base URL cached by the factory so the new value is used.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;

import java.util.Objects;

public class DebugFragment extends BasePreferenceFragment {
    private Preference prefCustomWebServiceBaseUrl;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_debug);
        // A missing entry fails here, at creation.
        prefCustomWebServiceBaseUrl = Objects.requireNonNull(findPreference(getString(R.string.customWebServiceBaseUrlKey)));

        Preference.OnPreferenceChangeListener onPreferenceChangeListener = (preference, newValue) -> {
            if (preference.equals(prefCustomWebServiceBaseUrl)) {
                factory.clearBaseUrl();
                // Returning true lets the preference store the new value.
                return true;
            }
            return false;
        };

        prefCustomWebServiceBaseUrl.setOnPreferenceChangeListener(onPreferenceChangeListener);
    }
}
