/*
 * Shows the install ID in a single preference and fetches it from the server when none is stored
 * or when the user taps the row. loadViewData shows a stored id directly; otherwise it shows a
 * loading text, removes the tap listener and starts AdditionalInfoTask. The task verifies the
 * license on the server when online, then either reloads the view or shows an error that can be
 * tapped to retry.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

import com.sytezo.frameworks.utilities.TaskRunner;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;

import java.util.Objects;

public class AdditionalInfoFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String TAG = "com.sytezo.scoreswidget.activities.global_settings.AdditionalInfoFragment";

    private static final String KEY_CLIENTID = "ClientID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_additionalinfo);
        loadViewData(false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the client id row triggers a refresh; returning false leaves the preference's
        // default click handling in place.
        if (preference.getKey().equals(KEY_CLIENTID)) {
            loadViewData(true);
        }
        return false;
    }

    private void loadViewData(boolean refresh) {
        Integer install_id = factory.getVerifyLicenseManager().getInstallID(getContext());

        // A refresh always goes to the server, even when an id is already stored.
        if (!refresh && install_id != null) {
            updateView(String.valueOf(install_id), true);
        }
        else {
            updateView(getString(R.string.loading), false);
            startTask();
        }
    }

    private void startTask() {
        new AdditionalInfoTask().executeAsync(getContext());
    }

    private void updateView(String summary, boolean doorsOpen) {
        Preference pref_clientID = Objects.requireNonNull(getPreferenceScreen().findPreference(KEY_CLIENTID));
        pref_clientID.setSummary(summary);
        pref_clientID.setKey(KEY_CLIENTID);
        // Removing the listener while loading keeps taps from starting a second task before the
        // first ends.
        if (doorsOpen)
            pref_clientID.setOnPreferenceClickListener(this);
        else
            pref_clientID.setOnPreferenceClickListener(null);
    }

    class AdditionalInfoTask {

        public void executeAsync(Context context) {
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.execute(
                    () -> { doInBackground(context); return null; },
                    o -> onPostExecute()
            );
        }

        protected void doInBackground(Context context) {
            // When offline nothing is fetched, so onPostExecute finds no id and shows the error.
            if (factory.getConnectionManager().getOnline()) {
                try {
                    factory.getVerifyLicenseManager().verifyOnScoresWidgetServer(context, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPostExecute() {
            // The fragment may have been detached while the task ran, and getContext would then
            // throw.
            if (AdditionalInfoFragment.this.isAdded()) {
                // With no id after the task, the error shows and a tap asks again; reloading
                // would start the task once more, and so on without end.
                if (factory.getVerifyLicenseManager().getInstallID(getContext()) == null)
                    updateView(getString(R.string.error), true);
                else
                    loadViewData(false);
            }
        }
    }
}
