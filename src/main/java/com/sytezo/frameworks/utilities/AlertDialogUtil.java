package com.sytezo.frameworks.utilities;

import android.app.AlertDialog;
import android.content.Context;

import com.sytezo.frameworks.R;

public class AlertDialogUtil {
    /**
     * Shows a message with a single OK button that just closes it.
     */
    public static void showOkAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
