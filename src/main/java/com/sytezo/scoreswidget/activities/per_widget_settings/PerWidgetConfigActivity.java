/*
 * Configures one home-screen widget, whose id comes from the launch intent's extras. onCreate
 * takes one of three paths: with no id it finishes with RESULT_CANCELED; for a widget never marked
 * created and not opened from a settings button it marks the widget created and finishes with
 * RESULT_OK; otherwise it shows PerWidgetConfigFragment and sets RESULT_OK up front. onPause skips
 * all work after either early finish. Otherwise it refreshes the widgets and backs up this
 * widget's settings. reload rebuilds the fragment so it re-reads stored values.
 */
package com.sytezo.scoreswidget.activities.per_widget_settings;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sytezo.scoreswidget.activities.BasePreferenceActivity;
import com.sytezo.scoreswidget.activities.ICanReload;
import com.sytezo.scoreswidget.managers.ExportSettingsManager;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

/**
 * The configuration screen for a single widget.
 */
public class PerWidgetConfigActivity extends BasePreferenceActivity implements ICanReload {
	public static final String EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING = "EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING";
	public static final String EXTRA_LAUNCHED_BY_WIDGET = "EXTRA_LAUNCHED_BY_WIDGET";

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Fragment fragmentInstance;
	private boolean launchedByActiveWidgetsSetting = false;
	private boolean launchedByWidget = false;
	/**
	 * Set only when onCreate finishes without showing the screen; onPause checks it so that no
	 * update or backup runs for a screen the user never saw.
	 */
	private boolean autoClosed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			launchedByActiveWidgetsSetting = extras.getBoolean(EXTRA_LAUNCHED_BY_ACTIVE_WIDGETS_SETTING, false);
			launchedByWidget = extras.getBoolean(EXTRA_LAUNCHED_BY_WIDGET, false);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Toast.makeText(this, "appWidgetId is missing.", Toast.LENGTH_LONG).show();
			// The invalid id is still put into the result intent, so the host gets the same extra
			// key on every path.
			setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
			autoClosed = true;
			finish();
		} else {
			// first time auto create without showing settings screen on the first widget unless it was launched from widget or active widgets settings screen
			boolean launchedByAnySettingsButton = launchedByActiveWidgetsSetting || launchedByWidget;
			// For example, a newly placed widget that was never marked created and was launched by
			// the host with neither extra finishes at once. A tap from the widget itself sets
			// launchedByWidget, which skips this branch and shows the screen.
			if (!factory.getPreferencesManager().getWidgetCreated(this, appWidgetId) && !launchedByAnySettingsButton ) {
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
				// Marking the widget created means any later launch for this id falls through to
				// the settings screen.
				factory.getPreferencesManager().setWidgetCreated(this, appWidgetId);
				autoClosed = true;
				finish();
			} else {
				fragmentInstance = new PerWidgetConfigFragment(appWidgetId, launchedByActiveWidgetsSetting);
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragmentInstance).commit();
				// RESULT_OK is set before the user does anything, so leaving with back still
				// reports success for this widget.
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (autoClosed) {
			return;
		}
		// if not launched by active widgets settings update this widget, for an existing widget, with new changes
		if (!launchedByActiveWidgetsSetting) {
			// Widgets opened from the active widgets list are not refreshed here.
			factory.getScoresServiceManager().updateNow(this, ScoresWidgetConstants.REASON_PREFSCREENCLOSED);
		}
		// backup the settings
		ExportSettingsManager exportSettingsManager = new ExportSettingsManager(factory);
		// Runs on every pause of a shown screen, whatever the launch mode.
		exportSettingsManager.autoBackup(this, appWidgetId);
	}

	@Override
	public void reload() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(fragmentInstance);
		// The new fragment is stored back into fragmentInstance, so the next reload removes this
		// one.
		fragmentTransaction.replace(android.R.id.content, fragmentInstance = new PerWidgetConfigFragment(appWidgetId, launchedByActiveWidgetsSetting));
		fragmentTransaction.commit();
	}

}
