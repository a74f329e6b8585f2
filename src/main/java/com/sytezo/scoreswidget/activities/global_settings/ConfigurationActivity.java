/*
 * Hosts the global settings fragment and decides, when the screen pauses, whether to request a
 * widget update. Extras choose whether closing updates and whether the fragment was opened from
 * per-widget settings. An update is forced, after removing the scheduled service, when the battery
 * optimization exemption was lost while the screen was open; otherwise it runs only if
 * update-on-close is set and at least one second has passed since onStart.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.sytezo.scoreswidget.activities.BasePreferenceActivity;
import com.sytezo.scoreswidget.managers.PreferencesManager;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Date;
import java.util.Objects;

public class ConfigurationActivity extends BasePreferenceActivity {
	public static final String EXTRA_UPDATE_ON_CLOSE = "UPDATE_ON_CLOSE";
	public static final String EXTRA_LAUNCHED_BY_PER_WIDGET_SETTINGS = "EXTRA_LAUNCHED_BY_PER_WIDGET_SETTINGS";
	private static final String TAG = ConfigurationActivity.class.getName();
	private static final int NEXT_ALLOWED_UPDATE_TIME_FROM_NOW_MILLISECONDS = 1000;
	private boolean updateOnClose = true;
	private boolean launchedByPerWidgetSettings = false;
	/**
	 * Set in onStart; a pause before this time skips the update, e.g. a pause 400 ms after start
	 * with the 1000 ms gap.
	 */
	private long nextAllowedUpdateTime = 0;
	/**
	 * Snapshot from onCreate, compared in onPause to detect a change.
	 */
	private boolean isIgnoringBatteryOptimizations = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stays true when the extra is missing.
			this.updateOnClose = extras.getBoolean(EXTRA_UPDATE_ON_CLOSE, updateOnClose);
			this.launchedByPerWidgetSettings = extras.getBoolean(EXTRA_LAUNCHED_BY_PER_WIDGET_SETTINGS, false);
		}
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new ConfigurationFragment(launchedByPerWidgetSettings))
				.commit();
		isIgnoringBatteryOptimizations = PreferencesManager.isIgnoringBatteryOptimizations(this);
	}

	private String getVersionName() {
		try {
			PackageManager pm = getPackageManager();
			return pm.getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, Objects.requireNonNull(e.getMessage()));
			return "";
		}
	}

	@Override
	protected void onStart() {
		nextAllowedUpdateTime = new Date().getTime() + NEXT_ALLOWED_UPDATE_TIME_FROM_NOW_MILLISECONDS;
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean isIgnoringBatteryOptimizationsNow = PreferencesManager.isIgnoringBatteryOptimizations(this);
		// Only a change from exempt to not exempt takes this path; gaining the exemption falls
		// through to the normal update check.
		if (isIgnoringBatteryOptimizationsNow != isIgnoringBatteryOptimizations && !isIgnoringBatteryOptimizationsNow) {
			factory.getNextUpdateManager().removeService(ConfigurationActivity.this);
			factory.getScoresServiceManager().updateNow(this, ScoresWidgetConstants.REASON_PREFSCREENCLOSED);
		}
		else if (updateOnClose) {
			if (new Date().getTime() >= nextAllowedUpdateTime)
				factory.getScoresServiceManager().updateNow(this, ScoresWidgetConstants.REASON_PREFSCREENCLOSED);
			else
				Log.d(TAG, "Did not update because of nextAllowedUpdateTime.");
		}
	}
}
