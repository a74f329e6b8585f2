/*
 * Lists each current widget instance as a preference row that opens that widget's own settings,
 * rebuilding the list on every resume so renames and team changes appear.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;

public class ActiveWidgetsFragment extends BasePreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Starts empty; rows are added in code.
		addPreferencesFromResource(R.xml.preferences_empty);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActiveWidgets();
	}

	public void updateActiveWidgets() {
		// Cleared first so repeated resumes do not stack duplicate rows.
		getPreferenceScreen().removeAll();

		// An empty array leads to the single placeholder row below.
		int[] widgetIds = factory.updateWidgetIds(getContext());

		if (widgetIds.length > 0) {
			for (int widgetId : widgetIds) {
				// Falls back to a default title built from the widget id, so widget 12 gets the
				// template with 12 filled in.
				String title = factory.getPreferencesManager().getWidgetName(getContext(), widgetId, String.format(getString(R.string.widgetInstanceDefaultTitle), widgetId));
				String summary = factory.getPreferencesManager().getSelectedTeamsUserFriendlyString(getContext(), widgetId);

				Intent intent = new Intent(getContext(), PerWidgetConfigActivity.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// Tells the per-widget screen it was opened from this list.
				intent.putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING, true);

				Preference pref = new Preference(getContext());
				pref.setTitle(title);
				pref.setSummary(summary);
				pref.setIntent(intent);
				getPreferenceScreen().addPreference(pref);
			}
		}
		else {
			// This row has no intent, so tapping it opens nothing.
			String title = getString(R.string.noActiveWidgetsFound);
			Preference pref = new Preference(getContext());
			pref.setTitle(title);
			getPreferenceScreen().addPreference(pref);
		}
	}
}
