package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * The summary of this preference will change whenever the value/data that it stores is changed.
 */
public class EditTextPreferenceAutoSummary extends EditTextPreference {

  public EditTextPreferenceAutoSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onAttached() {
    // Shows the persisted text, falling back to the current summary text, or to an empty string
    // when there is none. Set once attached, not while the list binds its rows, where a changed
    // summary throws.
    super.onAttached();

    // Set the summary to the persisted string, either the summary or the value.
    setSummary(
      getPersistedString(
        getSummary() == null || getSummary().length() <= 0 ? "" : getSummary().toString()));
  }

  @Override
  protected boolean persistString(String value) {
    // The summary only changes when the write succeeded, and notifyChanged makes the row rebind
    // with it.
    if (super.persistString(value)) {
      setSummary(value);
      notifyChanged();

      return true;
    } else {
      return false;
    }
  }
}
