/*
 * Forwards a tap on a game row in a widget to the scores service manager, passing the game's index
 * and the widget ID taken from the broadcast.
 */
package com.sytezo.scoreswidget.receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class GameClickedReceiver extends BroadcastReceiver {
    private final IScoresFactory factory = ScoresFactory.getInstance();


    @Override
    public void onReceive(Context context, Intent intent) {
        int gameIndex = intent.getIntExtra(ScoresWidgetConstants.EXTRA_GAMEINDEX, -1);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Both extras default to -1 when absent, so the tap is ignored unless the intent carries a
        // non-negative index and widget ID.
        if (gameIndex >= 0 && appWidgetId >= 0) {
            factory.getScoresServiceManager().onGameClicked(context, gameIndex, appWidgetId);
        }
    }
}
