/*
 * Base for the app's preference screens, giving each subclass the shared scores factory and a
 * context that is always the hosting activity.
 */
package com.sytezo.scoreswidget.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
	protected final IScoresFactory factory = ScoresFactory.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@NonNull
	@Override
	public Context getContext() {
		// Throws rather than returning null once the fragment is detached.
		return requireActivity();
	}
}
