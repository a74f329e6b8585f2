package com.sytezo.scoreswidget.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;

/**
 * Base of the settings activities. Subclasses host their preference fragment in
 * android.R.id.content; entries with a fragment attribute open their screens through the
 * preference library.
 */
public abstract class BasePreferenceActivity extends AppCompatActivity {
	protected final IScoresFactory factory = ScoresFactory.getInstance();
}
