/*
 * Builds the behavior settings screen and wires its one button to open the quick preview activity,
 * bringing an existing instance to the front.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;

public class BehaviorFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
	private String updateOverlayButtonQuickPreview;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Read before wiring so the click handler has a key to compare against.
		updateOverlayButtonQuickPreview = getString(R.string.updateOverlayButtonQuickPreviewKey);

		addPreferencesFromResource(R.xml.preferences_behavior);

		prepareButton(updateOverlayButtonQuickPreview);
	}

	private void prepareButton(String key) {
		Preference pref = findPreference(key);
		if (pref != null)
			pref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(updateOverlayButtonQuickPreview)) {
			Intent intent = new Intent(getContext(), QuickPreviewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

		// Returning false leaves the preference's own click handling to run as well.
		return false;
	}
}
