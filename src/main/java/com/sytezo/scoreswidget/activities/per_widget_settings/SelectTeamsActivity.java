package com.sytezo.scoreswidget.activities.per_widget_settings;

import android.os.Bundle;

import com.sytezo.scoreswidget.activities.BasePreferenceActivity;

/**
 * Hosts the team picker of one widget. SelectTeamsFragment reads the widget id and the
 * UPDATE_ON_CLOSE flag from this activity's intent.
 */
public class SelectTeamsActivity extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new SelectTeamsFragment())
				.commit();
	}
}
