/*
 * A list preference that stores several choices as one string of the selected entry values joined
 * by the framework separator. entrySelectedValues holds one checked flag per entry. The flags are
 * rebuilt from the stored value before each dialog, flipped by the checkboxes, and read on OK to
 * build the new value.
 */
package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.sytezo.frameworks.R;
import com.sytezo.frameworks.common.FrameworkConstants;

/**
 * A {@link ListPreference} which allows toggling multiple values.
 */
public class ListPreferenceMultiSelect extends ListPreference {

  /**
   * Indexed like getEntries(). setEntries replaces it with an all-false array of the new length.
   */
  private boolean[] entrySelectedValues;

  public ListPreferenceMultiSelect(Context context) {
    this(context, null);
  }

  public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize instance vars.
    if (getEntries() != null) {
      entrySelectedValues = new boolean[getEntries().length];
    }
  }

  @Override
  public void setEntries(CharSequence[] entries) {
    super.setEntries(entries);
    this.entrySelectedValues = new boolean[entries.length];
  }

  @Override
  protected void onClick() {
    CharSequence[] entries = getEntries();
    CharSequence[] entryValues = getEntryValues();

    if (entries == null || entryValues == null || entries.length != entryValues.length) {
      throw new IllegalStateException(
          "ListPreference requires an entries array and an entryValues array which are both the same length"
      );
    }

    // Resets the checks from the stored value, so toggles made in a cancelled dialog do not carry
    // over.
    restoreCheckedEntries();
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(getTitle());
    // Each toggle is mirrored into entrySelectedValues at the same index.
    builder.setMultiChoiceItems(entries, entrySelectedValues,
      (dialog, which, val) -> entrySelectedValues[which] = val);
    builder.setPositiveButton(R.string.ok,
      (dialog, which) -> onDialogClosed(true));
    builder.setNegativeButton(R.string.cancel,
      (dialog, which) -> onDialogClosed(false));

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Null and empty both mean nothing is selected. Otherwise the string is split on the separator,
   * which String.split treats as a regular expression, so values a, b and c joined by it give
   * three items.
   */
  public static String[] parseStoredValue(CharSequence val) {
    if (val == null) {
      return null;
    } else if ("".contentEquals(val)) {
      return null;
    } else {
      return ((String) val).split(FrameworkConstants.SEPARATOR);
    }
  }

  protected void restoreCheckedEntries() {
    CharSequence[] entryValues = getEntryValues();

    String vals = getLatestValue();

    // Retrieve the values to be pre-selected.
    String[] valueList = parseStoredValue(vals);

    if (valueList != null) {
      for (int i = 0; i < entryValues.length; i++) {
        entrySelectedValues[i] = false;

        for (String val : valueList) {
          // Stored items are trimmed before comparing. A stored item that matches no entry value
          // checks nothing.
          if (entryValues[i].equals(val.trim())) {
            entrySelectedValues[i] = true;
            break;
          }
        }
      }
    } else {
      for (int i = 0; i < entryValues.length; i++) {
        entrySelectedValues[i] = false;
      }
    }
  }

  protected void onDialogClosed(boolean positiveResult) {
    CharSequence[] entryValues = getEntryValues();

    if (positiveResult && entryValues != null) {
      StringBuffer value = new StringBuffer();

      for (int i = 0; i < entryValues.length; i++) {
        if (entrySelectedValues[i]) {
          // Each selected value is followed by a separator, and the trailing one is cut below.
          // Selecting x and z gives x, separator, z, while no selection gives an empty string that
          // parseStoredValue reads as nothing selected.
          value.append(entryValues[i]).append(FrameworkConstants.SEPARATOR);
        }
      }

      String val = value.toString();

      if (val.length() > 0) {
        val = val.substring(0, val.length() - FrameworkConstants.SEPARATOR.length());
      }

      // The listener gets the value to be stored and can veto it, in which case nothing is stored.
      if (callChangeListener(val)) {
        setValue(val);
      }
    }
  }

  protected boolean[] getEntrySelectedValues() {
    return entrySelectedValues;
  }

  /**
   * Subclasses can override this to supply the value used for restoring checks and building
   * summaries.
   */
  protected String getLatestValue() {
    return getValue();
  }
}
