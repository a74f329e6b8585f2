package com.sytezo.scoreswidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.managers.PreferencesManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Drives the settings screens as a user does: taps on entries, choices in their dialogs.
 */
public abstract class SettingsBase extends ScoresTestBase {

    /** FileProvider keeps the folders of the first test's files in a static cache: each test has new ones. */
    @Before
    public void clearFileProviderCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    protected PreferencesManager pm() {
        return factory.getPreferencesManager();
    }

    protected String str(int id) {
        return context.getString(id);
    }

    /** The preference screen the activity shows now. */
    protected static PreferenceFragmentCompat shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Starts the launcher activity and taps the entry that opens that screen. */
    protected PreferenceFragmentCompat openGlobal(Class<?> fragment) {
        return open(shown(Robolectric.buildActivity(ConfigurationActivity.class).setup().get()), fragment);
    }

    protected static PreferenceFragmentCompat open(PreferenceFragmentCompat from, Class<?> fragment) {
        find(from.getPreferenceScreen(), fragment.getName()).performClick();
        return shown(from.requireActivity());
    }

    private static Preference find(PreferenceGroup group, String fragment) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            Preference found = fragment.equals(p.getFragment()) ? p : p instanceof PreferenceGroup ? find((PreferenceGroup) p, fragment) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the list entry, ticks (or picks) those items in its dialog and presses OK if it is still open. */
    protected static AlertDialog pick(Preference list, int... items) {
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) dialog.getListView().performItemClick(null, item, item);
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Taps the text entry, types the text in its dialog and presses OK. */
    protected static void type(PreferenceFragmentCompat screen, Preference entry, String text) {
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).requireDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
