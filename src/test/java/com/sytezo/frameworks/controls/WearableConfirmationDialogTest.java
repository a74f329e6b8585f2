/*
 * Shows a confirmation dialog fragment twice on one activity's fragment manager and presses its
 * buttons. The first dialog has only a description and a callback and is cancelled; the second has
 * only a title and an action and is confirmed. open() must follow each show so the pending
 * transaction has run. press() waits for the dismissal and checks the dialog is gone, so the next
 * open() again finds the dialog as the only fragment.
 */
package com.sytezo.frameworks.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sytezo.frameworks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class WearableConfirmationDialogTest {
    /**
     * Field initialisers run for each test method, so every test gets its own started activity and
     * fragment manager.
     */
    private final FragmentManager fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();

    private View open() {
        fm.executePendingTransactions();
        // Takes fragment 0, so exactly one dialog may be showing.
        return fm.getFragments().get(0).requireView();
    }

    private void press(View dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling the main looper lets the dismissal that the click posts finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.getFragments().isEmpty());
    }

    @Test
    public void okRunsTheActionAndCancelDoesNot() {
        StringBuilder log = new StringBuilder();
        WearableConfirmationDialog.Companion.show(fm, "", "Really?", new WearableConfirmationDialog.Callback() {
            @Override
            public void onConfirm() {
                log.append("callback");
            }
        });
        View dialog = open();
        // an empty title takes no room
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        TextView description = dialog.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Really?", description.getText().toString());
        press(dialog, R.id.btn_cancel);

        WearableConfirmationDialog.Companion.confirmAndExecuteCommand(fm, "Delete?", () -> {
            log.append("action");
            // The action is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        dialog = open();
        TextView title = dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Delete?", title.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.description).getVisibility());
        press(dialog, R.id.btn_ok);
        // The log holds only "action": the cancelled first dialog never called onConfirm.
        assertEquals("action", log.toString());
    }
}
