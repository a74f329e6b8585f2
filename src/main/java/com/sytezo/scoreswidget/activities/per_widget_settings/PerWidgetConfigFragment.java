/*
 * Builds the settings screen for one widget, storing its values in a SharedPreferences file named
 * after the widget id. onCreatePreferences trims the screen by launch mode and fills a default
 * name. It also routes button clicks to onPreferenceClick, which dispatches to delete, import and
 * export handlers. File import and export pick a document through two activity-result launchers
 * and hand the chosen Uri to ExportSettingsManager; a successful import triggers successCallback,
 * which asks the hosting activity to rebuild the fragment. The teams summary is refreshed on
 * resume and from DownloadTeamsTask callbacks, guided by the loadingTeams and loadTeamsFailed
 * flags.
 */
package com.sytezo.scoreswidget.activities.per_widget_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;
import com.sytezo.scoreswidget.activities.DownloadTeamsTask;
import com.sytezo.scoreswidget.activities.ICanReload;
import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.managers.ExportSettingsManager;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Objects;

public class PerWidgetConfigFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, DownloadTeamsTask.ICallbacks {

	/**
	 * Fixed at construction; the no-argument constructor gives INVALID_APPWIDGET_ID, in which case
	 * onCreatePreferences builds nothing.
	 */
	private final int appWidgetId;
	private final boolean launchedByActiveWidgetsSetting;
	private EditTextPreference widgetNamePref;
	private String createWidgetKey;
	private String deleteWidgetKey;
	private String importAutoBackupKey;
	private String importSettingsKey;
	private String exportSettingsKey;
	private String deleteAutoBackupKey;

	private Preference selectTeamsPreference;
	/**
	 * Together with loadTeamsFailed this picks the teams summary while supported sports are not
	 * yet stored: loading, failed, or start a download.
	 */
	private boolean loadingTeams = false;
	private boolean loadTeamsFailed = false;
	private final ExportSettingsManager.ISuccessCallback successCallback;
	private ExportSettingsManager exportSettingsManager;

	public PerWidgetConfigFragment(int appWidgetId, boolean launchedByActiveWidgetsSetting) {
		this.appWidgetId = appWidgetId;
		this.launchedByActiveWidgetsSetting = launchedByActiveWidgetsSetting;
		// The callback looks up the activity at call time and does nothing if it does not
		// implement ICanReload.
		this.successCallback = () -> {
			if (getActivity() instanceof ICanReload) {
				((ICanReload)getActivity()).reload();
			}
		};
	}

	public PerWidgetConfigFragment() {
		this(AppWidgetManager.INVALID_APPWIDGET_ID, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Toast was already shown in the PerWidgetConfigActivity, just return
			return;
		}
		exportSettingsManager = new ExportSettingsManager(factory);

		try {
			// set up widget preferences file name
			boolean firstWidgetConfiguration = factory.getPreferencesManager().setWidgetConfigured(getContext(), appWidgetId);
			// Must precede addPreferencesFromResource so every preference reads and writes the
			// per-widget file, for example a file named "42" for widget id 42.
			getPreferenceManager().setSharedPreferencesName(String.valueOf(appWidgetId));

			addPreferencesFromResource(R.xml.preferences_perwidget);
			showWithoutSaving(R.string.showWidgetHeaderKey, factory.getPreferencesManager().getWidgetHeaderEnabled(getContext(), appWidgetId));
			showWithoutSaving(R.string.showSingleLogoKey, factory.getPreferencesManager().getShowSingleLogo(getContext(), appWidgetId));

			// get buttons keys
			createWidgetKey = getString(R.string.createWidgetKey);
			deleteWidgetKey = getString(R.string.deleteWidgetKey);
			widgetNamePref = findPreference(getString(R.string.widgetNameKey));
			importAutoBackupKey = getString(R.string.importAutoBackupKey);
			importSettingsKey = getString(R.string.importSettingsKey);
			exportSettingsKey = getString(R.string.exportSettingsKey);
			deleteAutoBackupKey = getString(R.string.deleteAutoBackupKey);

			// remove create button
			getPreferenceScreen().removePreference(Objects.requireNonNull(findPreference(createWidgetKey)));

			// set default name if empty and not launching from active widgets setting
			if ((!launchedByActiveWidgetsSetting || firstWidgetConfiguration) && StringUtil.isNullOrEmpty(factory.getPreferencesManager().getWidgetName(getContext(), appWidgetId, null))) {
				String defaultWidgetName = getNextAvailableWidgetName();
				widgetNamePref.setText(defaultWidgetName);
			}

			// The delete button is only wired when the tools category stays on screen.
			if (!launchedByActiveWidgetsSetting) { // first time creation flow
				// remove the tools category
				getPreferenceScreen().removePreference(Objects.requireNonNull(findPreference(getString(R.string.toolsKey))));
			} else {
				prepareButton(deleteWidgetKey);
			}

			prepareButton(importSettingsKey);
			prepareButton(importAutoBackupKey);
			prepareButton(exportSettingsKey);
			prepareButton(deleteAutoBackupKey);
			// prepareButton ignores keys with no matching preference, so listing a key here is
			// harmless when it is absent from the XML.
			prepareButton("importExportPermissionNeededKey");

			// remove global settings in view/modify from active widgets mode
			Preference globalSettings = Objects.requireNonNull(findPreference(getString(R.string.globalSettingsKey)));
			// Otherwise the preference opens ConfigurationActivity via its intent, telling it not
			// to update on close and that it came from this screen.
			if (launchedByActiveWidgetsSetting || firstWidgetConfiguration) {
				getPreferenceScreen().removePreference(globalSettings);
			} else {
				globalSettings.setIntent(new Intent(getContext(), com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity.class)
						.putExtra(ConfigurationActivity.EXTRA_UPDATE_ON_CLOSE, false)
						.putExtra(ConfigurationActivity.EXTRA_LAUNCHED_BY_PER_WIDGET_SETTINGS, true));
			}

			// show the widget id
			((Preference) Objects.requireNonNull(findPreference(getString(R.string.widgetIdKey)))).setSummary(String.valueOf(appWidgetId));

			// prepare selected teams selector
			selectTeamsPreference = findPreference(ScoresWidgetConstants.PREFKEY_TEAMSCATEGORY);
			// Called here as well as in onResume because selectTeamsPreference is only assigned
			// now.
			updateSelectedTeams();
		} catch (Exception ex) {
			// Any failure while building the screen shows the message and closes the whole
			// activity.
			Toast.makeText(getContext(), String.format(getString(R.string.anErrorOccurred), ex.getMessage()), Toast.LENGTH_LONG).show();
			requireActivity().finish();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(createWidgetKey)) {
			String widgetName = widgetNamePref.getText();
			// don't create a widget without a name
			if (widgetName == null || widgetName.length() == 0) {
				Toast.makeText(getContext(), getString(R.string.widgetNameRequiredToCreate), Toast.LENGTH_LONG).show();
			} else {
				// return OK
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				requireActivity().setResult(Activity.RESULT_OK, resultValue);
				requireActivity().finish();
			}
		} else if (key.equals(deleteWidgetKey)) {
			deleteWidget();
		} else if (key.equals(importSettingsKey)) {
			selectImportFile();
		} else if (key.equals(importAutoBackupKey)) {
			onImportAutoBackupClicked();
		} else if (key.equals(exportSettingsKey)) {
			onExportSettingsClicked();
		} else if (key.equals(deleteAutoBackupKey)) {
			onDeleteAutoBackupClicked();
		}

		// Returning false leaves the click unconsumed, so a preference's own intent, such as the
		// global settings one, still launches.
		return false;
	}

	/**
	 * Registered in a field initializer because androidx requires launchers to be registered
	 * before the fragment is created.
	 */
	private final ActivityResultLauncher<Intent> selectImportFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent resultData = result.getData();
				if (resultData != null) {
					Uri inputFileUri = resultData.getData();
					// The chosen file is imported into this widget's own preference file; a
					// cancelled picker or missing data does nothing.
					SharedPreferences sharedPreferences = factory.getPreferencesManager().getPerWidgetPreferences(getContext(), appWidgetId);
					exportSettingsManager.importFromInputStream(getContext(), sharedPreferences, inputFileUri, successCallback);
				}
			}
		}
	});

	private void selectImportFile() {
		Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		importIntent.addCategory(Intent.CATEGORY_OPENABLE);
		importIntent.setType("application/octet-stream");
		selectImportFileLauncher.launch(importIntent);
	}

	private void onDeleteAutoBackupClicked() {
		exportSettingsManager.deleteAutoBackup(getContext());
	}

	private void onImportAutoBackupClicked() {
		SharedPreferences sharedPreferences = factory.getPreferencesManager().getPerWidgetPreferences(getContext(), appWidgetId);
		exportSettingsManager.importAutoBackup(getContext(), sharedPreferences, successCallback);
	}

	private void onExportSettingsClicked() {
		selectExportFile();
	}

	private final ActivityResultLauncher<Intent> selectExportFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent resultData = result.getData();
				if (resultData != null) {
					Uri outputFileUri = resultData.getData();
					// Writes this widget's preference file to the location the user picked.
					SharedPreferences sharedPreferences = factory.getPreferencesManager().getPerWidgetPreferences(getContext(), appWidgetId);
					exportSettingsManager.exportToFileOutputStream(getContext(), sharedPreferences, outputFileUri);
				}
			}
		}
	});

	private void selectExportFile() {
		SharedPreferences sharedPreferences = factory.getPreferencesManager().getPerWidgetPreferences(getContext(), appWidgetId);
		Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
		exportIntent.setType("application/octet-stream");
		// The suggested file name comes from the stored widget name, or an empty string if unset,
		// passed through safeFileName with ExportSettingsManager.EXTENSION appended.
		String safeWidgetName = exportSettingsManager.safeFileName(sharedPreferences.getString(getString(R.string.widgetNameKey), ""));
		exportIntent.putExtra(Intent.EXTRA_TITLE,safeWidgetName + ExportSettingsManager.EXTENSION);
		selectExportFileLauncher.launch(exportIntent);
	}

	private void deleteWidget() {
		AlertDialog.Builder adb=new AlertDialog.Builder(getContext());

		adb.setTitle(getString(R.string.deleteWidgetConfirmationTitle))
				.setMessage(getString(R.string.deleteWidgetConfirmationMsg))
				.setPositiveButton(getString(com.sytezo.frameworks.R.string.ok), (dialog, which) -> {
					// A host is created only to release this widget id; the activity then
					// finishes.
					AppWidgetHost appWidgetHost = new AppWidgetHost(requireActivity().getApplicationContext(), 0);
					appWidgetHost.deleteAppWidgetId(appWidgetId);
					requireActivity().finish();
				}).setNegativeButton(getString(com.sytezo.frameworks.R.string.cancel), null);

		adb.create().show();
	}

	/**
	 * Shows the value the widget follows now. The widget's file gets it only once the user changes
	 * it here, so until then the global setting still reaches the widget.
	 */
	private void showWithoutSaving(int keyId, boolean value) {
		CheckBoxPreference checkBox = Objects.requireNonNull(findPreference(getString(keyId)));
		checkBox.setPersistent(false);
		checkBox.setChecked(value);
		checkBox.setPersistent(true);
	}

	private void prepareButton(String key) {
		// Missing keys are skipped instead of throwing.
		Preference pref = findPreference(key);
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the summary when returning, for example from the team selection screen.
		updateSelectedTeams();
	}

	/**
	 * Order matters: stored supported sports win over the loading and failed flags, so once sports
	 * are saved the selected teams are always shown.
	 */
	private void updateSelectedTeams() {
		if (!isAdded() || selectTeamsPreference == null)
			return;

		// if already loaded the supported sports update the screen with the selected teams
		if (StringUtil.hasValue(factory.getPreferencesManager().getSupportedSportIDs(getContext())))
			selectTeamsPreference.setSummary(factory.getPreferencesManager().getSelectedTeamsUserFriendlyString(getContext(), appWidgetId));
		// if already loading teams show to notify user
		else if (loadingTeams) {
			selectTeamsPreference.setSummary(R.string.loadingTeamsSummary);
		}
		// if we were loading but failed to load teams display failure for editing
		else if (loadTeamsFailed) {
			selectTeamsPreference.setSummary(R.string.errorLoadingTeamsPerWidgetConfigSummary);
		} else {
			// else start loading
			selectTeamsPreference.setSummary(R.string.loadingTeamsSummary);
			// no supported sports yet, load them
			new DownloadTeamsTask(factory, this, false).executeAsync(getContext());
		}
	}

	/**
	 * Tries numbers 1, 2, 3 and so on until tryWidgetNumber finds a free name; for example, if
	 * active widgets already use the names for 1 and 2, it returns the name for 3. The loop ends
	 * because only a finite number of widgets can hold names.
	 */
	private String getNextAvailableWidgetName() {
		int[] widgetIds = factory.getWidgetIds(getContext());
		Integer i = 1;
		String widgetName = null;
		do {
			widgetName = tryWidgetNumber(widgetIds, i++);
		} while (widgetName == null);
		return widgetName;
	}

	private String tryWidgetNumber(int [] activeWidgetIds, Integer i) {
		// The number is formatted into the widgetInstanceDefaultTitle string resource.
		String widgetDefaultName = String.format(getString(R.string.widgetInstanceDefaultTitle), i.toString());
		for (int appWidgetId : activeWidgetIds) {
			// Names are compared ignoring case, and a widget with no stored name compares as an
			// empty string.
			if (widgetDefaultName.equalsIgnoreCase(factory.getPreferencesManager().getWidgetName(getContext(), appWidgetId, ""))) {
				return null;
			}
		}
		return widgetDefaultName;
	}

	@Override
	public void onLoadingTeams() {
		loadingTeams = true;
		updateSelectedTeams();
	}

	@Override
	public void onTeamsDownloaded(SupportedSports supportedSports) {
		loadingTeams = false;
		// A null result counts as a failed download; the flag makes updateSelectedTeams show the
		// error instead of starting another download.
		loadTeamsFailed = supportedSports == null;
		if (!loadTeamsFailed) {
			// Once stored, getSupportedSportIDs has a value, so updateSelectedTeams shows the
			// selected teams.
			factory.getPreferencesManager().setSupportedSports(getContext(), supportedSports);
		}
		updateSelectedTeams();
	}
}
