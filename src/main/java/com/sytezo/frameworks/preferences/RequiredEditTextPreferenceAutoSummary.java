package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * This Preference uses a modified EditTextPreference that ensures that the new value is not empty,
 * empty being a varying definition from null to just whitespace as it makes sense for the variation of usages.
 */
public class RequiredEditTextPreferenceAutoSummary extends EditTextPreferenceAutoSummary {

  public RequiredEditTextPreferenceAutoSummary(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected boolean persistString(String value) {
    // Null, empty and whitespace-only values are rejected, and nothing is written.
    if (value == null || value.trim().length() <= 0) {
      value = getPersistedString(null);

      // If an earlier value exists, the user is told and the field is put back to it.
      if (value != null && value.length() > 0) {
        Toast.makeText(
          getContext(),
          String.format("%s was not saved because the new value was empty.", getTitle()),
          Toast.LENGTH_LONG)
          .show();

        setText(value);
      }

      return false;
    } else {
      return super.persistString(value);
    }
  }
}
