/*
 * Drives the global settings screen: it inflates the preference XML, wires click handlers, fills
 * the update-status rows from stored global settings, and keeps or removes the update-available
 * group and the battery-optimization row to match the current state. The debug options group is
 * taken off the screen at start and put back by a rapid-tap gesture on the next-update row. While
 * the fragment is between onResume and onPause it listens for shared preference changes and
 * refreshes the status rows through a 500 ms debounced handler. The battery row is re-evaluated at
 * creation, on every resume, and when the system exemption dialog returns.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.managers.PreferencesManager;
import com.sytezo.scoreswidget.model.UpdateAvailable;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Objects;

public class ConfigurationFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = ConfigurationFragment.class.getName();

    /**
     * Start of the current two-second tap window; starting at 0 means the very first tap always
     * opens a new window.
     */
    private long secretSettingGestureStartTime = 0;
    /**
     * Taps counted inside the current window; reset whenever a tap arrives 2000 ms or more after
     * the window began.
     */
    private int secretSettingGestureClickCount = 0;
    private Preference lastUpdateAttemptPref, lastSuccessfulUpdatePref, nextUpdatePref;
    private Preference debugOptionsPref;
    private Preference batteryPermissionPref;
    private PreferenceGroup updateAvailablePref;
    private String updateAvailableDownloadKey, updateAvailableVisitKey;
    /**
     * Set in handlePreferences; the download click reads its apkUrl, and that button is wired only
     * when this is non-null.
     */
    private UpdateAvailable updateAvailable = null;
    private final boolean launchedByPerWidgetSettings;

    public ConfigurationFragment() {
        this.launchedByPerWidgetSettings = false;
    }

    public ConfigurationFragment(boolean launchedByPerWidgetSettings) {
        this.launchedByPerWidgetSettings = launchedByPerWidgetSettings;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both keys are read before handlePreferences because prepareButton and onPreferenceClick
        // compare against them. Any exception during inflation or setup, including a missing
        // required preference, shows a toast with its message and finishes the host activity.
        try {
            updateAvailableDownloadKey = getString(R.string.updateAvailableDownloadKey);
            updateAvailableVisitKey = getString(R.string.updateAvailableVisitKey);

            addPreferencesFromResource(R.xml.preferences);
            handlePreferences();

        } catch (Exception e) {
            Toast.makeText(getContext(), "An error occurred - " + e.getMessage(), Toast.LENGTH_LONG).show();
            requireActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        var prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Re-checked on every resume so the row reflects a change made in system settings while
        // the screen was in the background.
        handleDozeModePreference();
    }

    @Override
    public void onPause() {
        super.onPause();
        var prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Caches the rows that other methods update; it must run first in handlePreferences because
     * the later steps dereference these fields.
     */
    private void findPreferences() {
        debugOptionsPref = findPreference("DebugOptions");
        lastUpdateAttemptPref = findPreference(ScoresWidgetConstants.PREFKEY_LASTUPDATEATTEMPT);
        lastSuccessfulUpdatePref = findPreference(ScoresWidgetConstants.PREFKEY_LASTSUCCESSFULUPDATE);
        nextUpdatePref = findPreference(ScoresWidgetConstants.PREFKEY_NEXTUPDATE);
        updateAvailablePref = findPreference(getString(R.string.updateAvailableKey));
        batteryPermissionPref = findPreference(getString(R.string.batteryPermissionNeededKey));
    }

    protected void handlePreferences() {

        findPreferences();
        updateLatestStatusInfo();

        prepareButton(ScoresWidgetConstants.BUTTONKEY_VIEWLOGFILE);
        prepareButton(ScoresWidgetConstants.PREFKEY_NEXTUPDATE);
        prepareButton(getString(R.string.batteryPermissionNeededKey));

        // Used to hide this menu until the secret gesture is performed.
        getPreferenceScreen().removePreference(debugOptionsPref);

        handleDozeModePreference();

        updateAvailable = factory.getGamesList().getUpdateAvailable(getContext());

        // The group is kept only when a newer build is offered. For example, installed version
        // code 41 with 42 offered keeps it, with the offered versionName in the title. With 42
        // against 42, or no offer at all, it is removed.
        if (updateAvailable != null && factory.getVerifyLicenseManager().getVersionCode(getContext()) < updateAvailable.versionCode) {
            updateAvailablePref.setTitle(String.format(getString(R.string.updateAvailableTitle), updateAvailable.versionName));
            prepareButton(updateAvailableDownloadKey);
            prepareButton(updateAvailableVisitKey);
        } else {
            getPreferenceScreen().removePreference(updateAvailablePref);
        }

        // requireNonNull throws if either entry is missing, and that exception reaches the catch
        // in onCreatePreferences.
        if (launchedByPerWidgetSettings) {
            PreferenceCategory categoryPref = Objects.requireNonNull(findPreference(getString(R.string.generalKey)));
            Preference widgetsPref = Objects.requireNonNull(findPreference(getString(R.string.activeWidgetsKey)));
            categoryPref.removePreference(widgetsPref);
        }
    }

    private void updateLatestStatusInfo() {
        // Also runs from a delayed handler callback, which can fire after the fragment is
        // detached, when getContext would give null.
        if (!isAdded()) {
            return;
        }

        lastUpdateAttemptPref.setSummary(factory.getPreferencesManager().getGlobalStringSetting(getContext(), ScoresWidgetConstants.PREFKEY_LASTUPDATEATTEMPT));
        lastSuccessfulUpdatePref.setSummary(factory.getPreferencesManager().getGlobalStringSetting(getContext(), ScoresWidgetConstants.PREFKEY_LASTSUCCESSFULUPDATE));
        nextUpdatePref.setSummary(factory.getPreferencesManager().getGlobalStringSetting(getContext(), ScoresWidgetConstants.PREFKEY_NEXTUPDATE));
    }

    private void prepareButton(String key) {
        Preference btn = findPreference(key);
        // Keys absent from the current screen are skipped, leaving no listener.
        if (btn == null) {
            return;
        }
        btn.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        var key = preference.getKey();

        if (key.equals(ScoresWidgetConstants.BUTTONKEY_VIEWLOGFILE)) {
            factory.getLogManager().viewLogFile(getContext());
        } else if (key.equals(ScoresWidgetConstants.PREFKEY_NEXTUPDATE)) {
            // The first tap at t=0 opens a window with count 1. Further taps before t=2000 keep
            // counting, and from the tenth one on the debug group is shown. A tap at t=2000 or
            // later restarts the count at 1.
            if (System.currentTimeMillis() - secretSettingGestureStartTime >= 2_000) {
                secretSettingGestureClickCount = 0;
                secretSettingGestureStartTime = System.currentTimeMillis();
            }
            secretSettingGestureClickCount++;
            if (secretSettingGestureClickCount >= 10) {
                getPreferenceScreen().addPreference(debugOptionsPref);
                Toast.makeText(getContext(), "Debug Options Enabled.", Toast.LENGTH_SHORT).show();
            }
        } else if (key.equals(updateAvailableDownloadKey)) {
            // Reachable only when the update group was kept, so updateAvailable is non-null here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateAvailable.apkUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (key.equals(updateAvailableVisitKey)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.widgetmaker.example"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (key.equals(getString(R.string.batteryPermissionNeededKey))) {
            onDozePermissionNeededClicked();
        }

        // Returning false reports the click as not consumed, so the preference's default click
        // handling still runs.
        return false;
    }

    private final Handler updateLatestStatusInfoHandler = new Handler();

    /**
     * A single runnable instance lets removeCallbacks cancel a pending refresh.
     */
    private final Runnable updateLatestStatusInfoRunnable = () -> {
        updateLatestStatusInfo();
        Log.d(TAG, "updateLatestStatusInfo");
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Objects.equals tolerates a null key, which the framework can pass when the preferences
        // are cleared.
        if (Objects.equals(key, ScoresWidgetConstants.PREFKEY_LASTSUCCESSFULUPDATE) ||
                Objects.equals(key, ScoresWidgetConstants.PREFKEY_LASTUPDATEATTEMPT) ||
                Objects.equals(key, ScoresWidgetConstants.PREFKEY_NEXTUPDATE)) {
            // Debounce: each matching change cancels the pending refresh and schedules a new one.
            // Writes at t=0, 100 and 200 ms therefore give a single refresh near t=700 ms.
            updateLatestStatusInfoHandler.removeCallbacks(updateLatestStatusInfoRunnable);
            updateLatestStatusInfoHandler.postDelayed(updateLatestStatusInfoRunnable, 500);
            Log.d(TAG, "onSharedPreferenceChanged:" + key);
        }
    }

    private void handleDozeModePreference() {
        // When the app is already exempt the row is disabled so it cannot start another request;
        // otherwise it is enabled and a tap launches one.
        if (isIgnoringBatteryOptimizations()) {
            batteryPermissionPref.setTitle(R.string.batteryOptimizationsDisabledTitle);
            batteryPermissionPref.setSummary(R.string.batteryOptimizationsDisabledMessage);
            batteryPermissionPref.setEnabled(false);
        } else {
            batteryPermissionPref.setTitle(R.string.disableBatteryOptimizationsTitle);
            batteryPermissionPref.setSummary(R.string.disableBatteryOptimizationsMessage);
            batteryPermissionPref.setEnabled(true);
        }
    }

    private void onDozePermissionNeededClicked() {

        Context ctxt = getContext();

        // Checked again at click time; when the app is already exempt nothing is launched.
        if (!isIgnoringBatteryOptimizations()) {
            String pkg = ctxt.getPackageName();
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + pkg));
            requestDozePermissionLauncher.launch(i);
        }
    }

    /**
     * Registered in a field initializer, so registration happens at construction, before the
     * fragment is created, as the activity result API requires. The result code is ignored and the
     * row is re-read from the current exemption state.
     */
    private final ActivityResultLauncher<Intent> requestDozePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleDozeModePreference();
                    }
            );

    private boolean isIgnoringBatteryOptimizations() {
        return PreferencesManager.isIgnoringBatteryOptimizations(getContext());
    }
}
