/*
 * Acts as the widget setup step: it sends the widget id back to the caller, finishes at once, then
 * asks the service manager for an update tagged as a new-widget reason.
 */
package com.sytezo.scoreswidget.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

/**
 * Confirms the creation of a new scores widget and triggers an immediate update.
 */
public class CreateWidgetActivity extends AppCompatActivity {
	private final IScoresFactory factory = ScoresFactory.getInstance();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		Intent resultValue = new Intent();

		if (bundle != null) {
			// Returning the id with RESULT_OK lets the widget host keep the widget; when the extra
			// is absent, INVALID_APPWIDGET_ID is sent on instead.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
			setResult(RESULT_OK, resultValue);
		} else
			setResult(RESULT_CANCELED, resultValue);
		finish();

		// finish() only schedules the end of the activity, so onCreate still reaches this call.
		factory.getScoresServiceManager().updateNow(this, ScoresWidgetConstants.REASON_NEW_WIDGET);
	}
}
