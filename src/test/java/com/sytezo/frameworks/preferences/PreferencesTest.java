/*
 * Checks the androidx preference classes against a PreferenceManager built in setUp. Each
 * preference joins that manager's screen, so it reads and writes the manager's shared preferences.
 * Dialog tests open the preference with performClick, fetch the latest dialog after idling the
 * main looper, and click its items or buttons. The other tests set values directly and read back
 * the stored value and the summary.
 */
package com.sytezo.frameworks.preferences;

import static com.sytezo.frameworks.common.FrameworkConstants.SEPARATOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private AppCompatActivity ctx;
    private PreferenceManager manager;
    private PreferenceScreen screen;
    private SharedPreferences prefs;

    /**
     * Runs before every test, so each test gets a fresh activity, manager, screen and store.
     */
    @Before
    public void setUp() {
        ctx = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = new PreferenceManager(ctx);
        screen = manager.createPreferenceScreen(ctx);
        prefs = manager.getSharedPreferences();
    }

    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the dialog opened by a click show up as the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void multiSelectStoresTheTickedValuesJoined() {
        // a stored value whose entry is gone is dropped
        prefs.edit().putString("m", "b" + SEPARATOR + "gone").commit();
        ListPreferenceMultiSelectAutoSummary p = new ListPreferenceMultiSelectAutoSummary(ctx);
        p.setKey("m");
        p.setEntries(new CharSequence[] {"A", "B", "C"});
        p.setEntryValues(new CharSequence[] {"a", "b", "c"});
        screen.addPreference(p);
        List<Object> offered = new ArrayList<>();
        // List.add returns true, so the listener accepts every change while recording it.
        p.setOnPreferenceChangeListener((pref, value) -> offered.add(value));

        p.performClick();
        // The stored "b" is row 1, which is ticked when the dialog opens.
        assertTrue(dialog().getListView().isItemChecked(1));
        // Each click toggles a row: "a" on, "b" off, "c" on.
        for (int i = 0; i < 3; i++) {
            dialog().getListView().performItemClick(null, i, i);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a" + SEPARATOR + "c", prefs.getString("m", null));
        assertEquals(List.of("a" + SEPARATOR + "c"), offered); // the listener sees what is stored
        // The summary joins the stored values with commas, not their labels "A" and "C".
        assertEquals("a,c", p.getSummary());

        // nothing ticked: stored empty, which parses as no selection
        p.performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        // Unticks "a" and "c", leaving nothing ticked.
        dialog().getListView().performItemClick(null, 2, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("m", null));
        assertEquals("", p.getSummary());
    }

    private SeekBar drag(Preference slider, int from, int to) {
        slider.performClick();
        // The dialog's custom view holds a layout whose child 0 is the percentage label and child
        // 1 is the bar.
        ViewGroup view = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        SeekBar bar = (SeekBar) view.getChildAt(1);
        assertEquals(from, bar.getProgress());
        bar.setProgress(to);
        // The change listener is called by hand with fromUser true, so the label updates as if the
        // bar had been dragged.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, to, true);
        // The label shows progress plus 50, this slider's minimum, so progress 100 reads "150%".
        assertEquals((to + 50) + "%", ((TextView) view.getChildAt(0)).getText().toString());
        return bar;
    }

    @Test
    public void sliderStoresAnIntBetweenMinAndMax() {
        // min 50, max 200: the bar runs 0..150 and opens at the stored value
        screen = manager.inflateFromResource(ctx, com.sytezo.scoreswidget.R.xml.preferences_behavior, null);
        // A stored 80 opens the bar at 80 − 50 = 30.
        prefs.edit().putInt("updateOverlayButtonSize", 80).commit();
        SliderDialogPreference p = screen.findPreference("updateOverlayButtonSize");

        // The bar's max is 200 − 50 = 150.
        assertEquals(150, drag(p, 30, 100).getMax());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel keeps 80 both in the preference and in the store.
        assertEquals(80, p.getValue());
        assertEquals(80, prefs.getInt("updateOverlayButtonSize", 0));

        drag(p, 30, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Progress 0 stores the minimum, 0 + 50 = 50.
        assertEquals(50, prefs.getInt("updateOverlayButtonSize", 0));
    }

    @Test
    public void summariesFollowTheValue() {
        EditTextPreferenceAutoSummary text = new EditTextPreferenceAutoSummary(ctx, null);
        ListPreferenceAutoSummary list = new ListPreferenceAutoSummary(ctx, null);
        text.setKey("t");
        list.setKey("l");
        list.setEntries(new CharSequence[] {"One", "Two"});
        list.setEntryValues(new CharSequence[] {"1", "2"});
        screen.addPreference(text);
        screen.addPreference(list);

        text.setText("http://host");
        list.setValue("2");
        // Each summary tracks its value: the text itself, and for the list, the entry label of
        // "2".
        assertEquals("http://host", text.getSummary());
        assertEquals("Two", list.getSummary());
        assertEquals("2", prefs.getString("l", null));
        list.setValue("9");
        // A value with no matching entry leaves no summary.
        assertNull(list.getSummary());
    }

    @Test
    public void requiredTextRefusesBlank() {
        RequiredEditTextPreferenceAutoSummary p = new RequiredEditTextPreferenceAutoSummary(ctx, null);
        p.setKey("r");
        p.setTitle("Name");
        screen.addPreference(p);

        p.setText(" ");
        // A blank first value is not stored and raises no toast.
        assertFalse(prefs.contains("r"));
        assertNull(ShadowToast.getTextOfLatestToast());

        p.setText("Kitchen");
        p.setText("");
        // Once "Kitchen" is stored, an empty value is refused and the old text is kept, and the
        // toast names the preference's title.
        assertEquals("Kitchen", prefs.getString("r", null));
        assertEquals("Kitchen", p.getText());
        assertEquals("Kitchen", p.getSummary());
        assertEquals("Name was not saved because the new value was empty.", ShadowToast.getTextOfLatestToast());
    }
}
