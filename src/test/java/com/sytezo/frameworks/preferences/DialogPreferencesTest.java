/*
 * Hosts the android.preference dialog preferences in a bare PreferenceActivity. Each test puts one
 * preference alone on a screen, taps list row 0 to open its dialog, works the dialog, and reads
 * back what landed in the activity's shared preferences. TimePreference is checked for its stored
 * seconds, its cancel path and its summary. AppSelectorPreference is checked for the installed
 * apps it offers and the package it stores.
 */
package com.sytezo.frameworks.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The android.preference ones, tapped in a PreferenceActivity's list. */
@RunWith(RobolectricTestRunner.class)
public class DialogPreferencesTest {
    public static class Host extends PreferenceActivity {
    }

    private final Host activity = Robolectric.buildActivity(Host.class).setup().get();
    /**
     * This is the same store the preferences write to, so tests can seed it before show() and read
     * it afterwards.
     */
    private final SharedPreferences prefs = activity.getPreferenceManager().getSharedPreferences();

    private void show(Preference preference) {
        // The preference is the screen's only entry, so it is the list row 0 that tap() clicks.
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        screen.addPreference(preference);
        activity.setPreferenceScreen(screen);
        idle();
    }

    private AlertDialog tap() {
        activity.getListView().performItemClick(null, 0, 0);
        idle();
        // The tapped preference's dialog is the latest one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setSevenThirty(int button) {
        AlertDialog dialog = tap();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        // the picker opens at the stored time
        assertEquals(18, picker.getHour());
        assertEquals(15, picker.getMinute());
        picker.setHour(7);
        picker.setMinute(30);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void timeIsStoredAsSecondsAfterMidnight() {
        // 18 × 3600 + 15 × 60 = 65,700 seconds after midnight.
        prefs.edit().putInt("t", 18 * 3600 + 15 * 60).commit();
        TimePreference p = new TimePreference(activity, null);
        p.setKey("t");
        show(p);

        setSevenThirty(AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the stored value as it was.
        assertEquals(65700, prefs.getInt("t", 0));
        setSevenThirty(AlertDialog.BUTTON_POSITIVE);
        // OK stores 7 × 3600 + 30 × 60 = 27,000.
        assertEquals(27000, prefs.getInt("t", 0));
        assertTrue(p.getSummary().toString().startsWith("7:30"));
    }

    @Test
    public void appSelectorOffersTheInstalledAppsAndStoresOne() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // com.b has two launcher activities: listed once
        for (String name : new String[] {"com.b.Main", "com.b.Other", "com.a.Main"}) {
            // The first five characters of each name are the package, "com.a" or "com.b".
            ComponentName component = new ComponentName(name.substring(0, 5), name);
            ActivityInfo info = pm.addActivityIfNotPresent(component);
            info.nonLocalizedLabel = name.startsWith("com.a") ? "Alpha" : "beta";
            pm.addOrUpdateActivity(info);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(component, filter);
        }
        AppSelectorPreference p = new AppSelectorPreference(activity, null);
        p.setKey("app");
        show(p);

        // Dialog row 1 is "beta", so com.b is stored.
        tap().getListView().performItemClick(null, 1, 1);
        idle();
        // The app's own package is offered too, and "beta" comes before "Scores Widget", so the
        // order ignores case.
        assertArrayEquals(new CharSequence[] {"Alpha", "beta", "Scores Widget"}, p.getEntries());
        assertArrayEquals(new CharSequence[] {"com.a", "com.b", "com.sytezo.scoreswidget"}, p.getEntryValues());
        assertEquals("com.b", prefs.getString("app", null));
    }
}
