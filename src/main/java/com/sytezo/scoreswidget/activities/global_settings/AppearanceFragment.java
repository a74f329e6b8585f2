/*
 * Sets up the appearance settings screen: a quick preview button opens QuickPreviewActivity, and
 * the override-default-colors checkbox disables both transparency settings while it is checked.
 * The enabled state is applied once when the screen is built and again on each change of the
 * checkbox.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class AppearanceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
	private CheckBoxPreference prefOverrideDefaultColors;
	private Preference prefBackgroundTransparency, prefHeaderTransparency;
	/**
	 * Read from resources before the button is wired, since onPreferenceClick compares keys
	 * against it.
	 */
	private String quickPreviewKey;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		quickPreviewKey = getString(R.string.quickPreviewKey);

		addPreferencesFromResource(R.xml.preferences_appearance);

		prefOverrideDefaultColors = findPreference(getString(R.string.overrideDefaultColorsKey));
		prefBackgroundTransparency = findPreference(ScoresWidgetConstants.PREFKEY_TRANSPARENCY);
		prefHeaderTransparency = findPreference(ScoresWidgetConstants.PREFKEY_HEADER_TRANSPARENCY);

		prepareButton(quickPreviewKey);

		// Attached only to the checkbox; for any other preference it returns false, which rejects
		// the change.
		Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> {
			if (preference.equals(prefOverrideDefaultColors))
				handleEnablingPreferences((Boolean) newValue);
			else
				return false;
			return true;
		};
		prefOverrideDefaultColors.setOnPreferenceChangeListener(changeListener);

		// Null makes the method read the checkbox's saved state.
		handleEnablingPreferences(null);
	}

	private void prepareButton(String key) {
		Preference pref = findPreference(key);
		if (pref != null)
			pref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(quickPreviewKey)) {
			Intent intent = new Intent(getContext(), QuickPreviewActivity.class);
			// Brings an existing preview activity to the front instead of starting another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

		return false;
	}

	private void handleEnablingPreferences(Boolean overrideDefaultColors) {
		if (overrideDefaultColors == null)
			overrideDefaultColors = prefOverrideDefaultColors.isChecked();

		// Checked override means the transparency settings are disabled, unchecked means enabled.
		prefBackgroundTransparency.setEnabled(!overrideDefaultColors);
		prefHeaderTransparency.setEnabled(!overrideDefaultColors);
	}
}
