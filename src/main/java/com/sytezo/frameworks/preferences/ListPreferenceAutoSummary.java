/*
 * Keeps the summary equal to the label of the selected entry. It is set before each row bind and
 * again after every successful write, and notifyChanged redraws the row.
 */
package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * The summary of this preference will change whenever the value/data that it stores is changed.
 */
public class ListPreferenceAutoSummary extends ListPreference {

  public ListPreferenceAutoSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    // Must come before the super call, which draws the summary into the row.
    setSummary(getEntry());
    super.onBindViewHolder(holder);
  }

  @Override
  protected boolean persistString(String value) {
    if (super.persistString(value)) {
      setSummary(getEntry());
      notifyChanged();

      return true;
    } else {
      return false;
    }
  }
}
