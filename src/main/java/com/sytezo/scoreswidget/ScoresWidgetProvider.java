/*
 * Handles home-screen widget lifecycle broadcasts, logging every event to logcat and the log file.
 * Update and option-change events redraw the affected widgets through the display manager and then
 * schedule an update alarm ten seconds later. Deleting widgets refreshes the stored widget ids,
 * and disabling removes the update service. All work goes through the factory taken from
 * ScoresFactory when the provider is constructed.
 */
package com.sytezo.scoreswidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public abstract class ScoresWidgetProvider extends AppWidgetProvider {

    private static final String TAG = ScoresWidgetProvider.class.getName();
    /**
     * Delay in seconds passed to setNextUpdateAlarm after a redraw.
     */
    private static final int SCHEDULED_UPDATE_WAIT_SECONDS = 10;

    private final IScoresFactory factory;

    public ScoresWidgetProvider() {
        super();

        factory = ScoresFactory.getInstance();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        logMessage(context, "onUpdate event received");
        // Widget ids are refreshed before redrawing so the stored list includes the ids being
        // drawn.
        factory.updateWidgetIds(context);

        for (int appWidgetId : appWidgetIds) {
            factory.getWidgetDisplayManager().redrawWidget(context, appWidgetManager, appWidgetId);
        }

        // A single alarm follows all the redraws rather than one per widget.
        scheduleUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        logMessage(context, "onAppWidgetOptionsChanged event received");

        factory.getWidgetDisplayManager().redrawWidget(context, appWidgetManager, appWidgetId);

        scheduleUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive dispatches to the matching callback first, so that callback's log line
        // precedes this one.
        logMessage(context, "onReceive event received: " + intent.getAction());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        try {
            logMessage(context, "onDisabled event received");
            // Failures are caught and logged so a cleanup error does not escape the broadcast.
            factory.getNextUpdateManager().removeService(context);
        } catch (Exception ex) {
            factory.getLogManager().logToFile(context, "onDisabled exception:\n" + StackTraceUtil.getStackTrace(ex));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        logMessage(context, "onDeleted event received");
        // Refreshes the stored ids so the deleted widgets drop out.
        factory.updateWidgetIds(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        logMessage(context, "onRestored event received");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        logMessage(context, "onEnabled event received");
    }

    /**
     * The flag is set and the persistent data cached before the alarm is armed, so the saved state
     * is in place when the alarm fires.
     */
    private void scheduleUpdate(Context context) {

        factory.getPersistentData(context).setDoSecondInitialize(context, true, false);
        factory.getPersistentData(context).cache(context);

        factory.getNextUpdateManager().setNextUpdateAlarm(context, SCHEDULED_UPDATE_WAIT_SECONDS, ScoresWidgetConstants.REASON_INITIALIZING_WIDGET);
    }

    /**
     * Each message goes both to logcat under the class name and to the app's log file.
     */
    private void logMessage(Context context, String message) {
        Log.d(TAG, message);
        factory.getLogManager().logToFile(context, message);
    }
}
