/*
 * A list preference whose choices are the installed apps, gathered again each time the dialog is
 * built. App labels become the shown entries and package names the stored values.
 */
package com.sytezo.frameworks.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.sytezo.frameworks.utilities.InstalledApps;

public class AppSelectorPreference extends ListPreference {
  private static final String TAG = AppSelectorPreference.class.getName();

  private static final String DEFAULT_VALUE = "";

  public AppSelectorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    InstalledApps installedApps = new InstalledApps();
    installedApps.populate(getContext());

    CharSequence[] packages = new CharSequence[installedApps.size()];
    CharSequence[] names = new CharSequence[installedApps.size()];

    // One index fills both arrays, so entry i and value i describe the same app.
    int index = 0;
    for (InstalledApps.InstalledApp app: installedApps) {
      packages[index] = app.getPackageName();
      names[index] = app.getLabel();
      index++;
    }

    setDefaultValue(DEFAULT_VALUE);
    setEntries(names);
    setEntryValues(packages);

    // Reads the stored package name directly. An empty string means nothing has been chosen, so
    // setValue is skipped and no entry is preselected.
    String value = getSharedPreferences().getString(getKey(), DEFAULT_VALUE);
    if (value.length() > 0) {
      setValue(value);
    }

    Log.d(TAG, "onPrepareDialogBuilder: currentValue=" + value);
    super.onPrepareDialogBuilder(builder);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    String value = getSharedPreferences().getString(getKey(), DEFAULT_VALUE);
    Log.d(TAG, "onDialogClosed: currentValue=" + value);
  }
}
