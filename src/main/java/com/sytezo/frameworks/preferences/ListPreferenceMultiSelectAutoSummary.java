/*
 * Adds a summary that lists the selected values separated by commas. It is set on attach and
 * refreshed after each successful write.
 */
package com.sytezo.frameworks.preferences;

import android.content.Context;

public class ListPreferenceMultiSelectAutoSummary extends ListPreferenceMultiSelect {

  public ListPreferenceMultiSelectAutoSummary(Context context) {
    super(context);
  }

  @Override
  public void onAttached() {
    super.onAttached();
    setSummary(getSummaryText());
  }

  @Override
  protected boolean persistString(String value) {
    if (super.persistString(value)) {
      updateSummary();
      notifyChanged();

      return true;
    } else {
      return false;
    }
  }

  public void updateSummary() {
    setSummary(getSummaryText());
  }

  protected String getSummaryText() {
    // Retrieve the currently stored values.
    String[] valueList = parseStoredValue(getLatestValue());

    // For example, stored values a and b show as "a,b", and nothing stored leaves the summary
    // empty.
    String summary = "";

    if (valueList != null) {
      for (String val : valueList) {
        if (summary.length() > 0) {
          summary += ",";
        }

        summary += val;
      }
    }

    return summary;
  }
}
