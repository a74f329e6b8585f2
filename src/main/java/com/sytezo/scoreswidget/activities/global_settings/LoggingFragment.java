/*
 * Logging settings screen with two buttons, one that opens the log file and one that emails it,
 * both carried out by the factory's log manager.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class LoggingFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private String emailLogFileKey;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The key is read before the buttons are wired because onPreferenceClick compares against
        // it.
        emailLogFileKey = getString(R.string.emailLogFileKey);
        addPreferencesFromResource(R.xml.preferences_logging);
        prepareButton(ScoresWidgetConstants.BUTTONKEY_VIEWLOGFILE);
        prepareButton(emailLogFileKey);
    }

    private void prepareButton(String key) {
        Preference btn = findPreference(key);
        // A key missing from the XML is skipped, leaving that row without a listener.
        if (btn == null) {
            return;
        }
        btn.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        var key = preference.getKey();

        if (key.equals(ScoresWidgetConstants.BUTTONKEY_VIEWLOGFILE)) {
            factory.getLogManager().viewLogFile(getContext());
        } else if (key.equals(emailLogFileKey)) {
            factory.getLogManager().emailLogFile(getContext());
        }
        return false;
    }
}
