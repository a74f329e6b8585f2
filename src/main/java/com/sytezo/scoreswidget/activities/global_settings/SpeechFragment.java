/*
 * Speech settings screen with a test button that speaks a sample string through the speech
 * manager, using a TtsWorker owned by this fragment. The outcome is reported by toast, and the
 * worker is shut down both when the fragment pauses and when it is destroyed.
 */
package com.sytezo.scoreswidget.activities.global_settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.sytezo.frameworks.tts.TtsWorker;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.activities.BasePreferenceFragment;

public class SpeechFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private String speechTestKey;
    /**
     * Created with the fragment and passed to every test call, so each test reuses this instance.
     */
    private final TtsWorker ttsWorker = new TtsWorker();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        speechTestKey = getString(R.string.speechTestKey);
        addPreferencesFromResource(R.xml.preferences_speech);
        prepareButton(speechTestKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shut down on pause as well as in onDestroy, so the worker is released even when the
        // screen only leaves the foreground.
        ttsWorker.shutdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ttsWorker.shutdown();
    }

    private void prepareButton(String key) {
        Preference btn = findPreference(key);
        if (btn == null) {
            return;
        }
        btn.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        var key = preference.getKey();
        if (key.equals(speechTestKey)) {
            speechTest();
        }
        return false;
    }

    private void speechTest() {
        Toast.makeText(getContext(), getString(R.string.runningSpeechTest), Toast.LENGTH_SHORT).show();
        final var testSpeechString = getString(R.string.testSpeechString);
        // When speak returns false, the toast shows the do-not-disturb message instead of the
        // spoken text.
        if (factory.getSpeechManager().speak(getContext(), testSpeechString, ttsWorker)) {
            Toast.makeText(getContext(), String.format(getString(R.string.speakingText), testSpeechString), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.testSpeechDndEnabled), Toast.LENGTH_LONG).show();
        }
    }
}
