/*
 * Turns a broadcast into an immediate scores update, passing along the reason string carried in
 * the intent.
 */
package com.sytezo.scoreswidget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class UpdateNowReceiver extends BroadcastReceiver {
    private final IScoresFactory factory = ScoresFactory.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra(ScoresWidgetConstants.EXTRA_REASON);
        // The reason is passed on unchanged; it is null when the intent has no reason extra.
        factory.getScoresServiceManager().updateNow(context, reason);
    }
}
