/*
 * Runs widget commands on a background worker thread and offers static helpers that trigger,
 * schedule and cancel that work. onHandleIntent reads the numeric command from the intent's action
 * string, along with the reason, widget id, game index and text extras, and passes them to the
 * scores service manager in INTENT_SERVICE mode. updateNow and scheduleUpdate both build the same
 * COMMAND_UPDATE intent and wrap it in a PendingIntent. The first sends it at once, and the second
 * hands it to AlarmManager. Both only log when the app is not exempt from battery optimizations.
 * cancelUpdate expects the PendingIntent that scheduleUpdate returns.
 */
package com.sytezo.scoreswidget.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.managers.PreferencesManager;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.Calendar;
import java.util.Objects;

public class ScoresIntentService extends IntentService {

    public ScoresIntentService() {
	super("ScoresIntentService");
    }

    public static final String TAG = ScoresIntentService.class.getName();


    /**
     * One factory instance per service object supplies the speech manager and the service manager
     * used below.
     */
    private final IScoresFactory factory = ScoresFactory.getInstance();

    @Override
    public void onCreate() {
	super.onCreate();
	Log.d(TAG, "Service Created");
    }

    @Override
    public void onDestroy() {
	// Any exception from disposing the speech manager is printed, so super.onDestroy still runs.
	try {factory.getSpeechManager().dispose();}catch (Exception ex) {ex.printStackTrace();}
	Log.d(TAG, "Service Destroyed");
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Objects.requireNonNull(intent);
	Log.d(TAG, "onHandleIntent");
	// The command travels as the decimal text of an int in the intent action, so a missing or
	// non-numeric action throws here before any work is done.
	int action = Integer.parseInt(Objects.requireNonNull(intent.getAction()));
	// Extras must be present even though each value read below has a default: an empty reason, -1
	// for the widget id and game index, and null text.
	Bundle extras =Objects.requireNonNull(intent.getExtras());
	String reason = extras.getString(ScoresWidgetConstants.EXTRA_REASON, "");
	int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	int gameIndex = extras.getInt(ScoresWidgetConstants.EXTRA_GAMEINDEX, -1);
	String whatToSpeak = extras.getString(ScoresWidgetConstants.EXTRA_WHATTOSPEAK, null);
	factory.getScoresServiceManager().handleAction(this, action, reason, appWidgetId, gameIndex, whatToSpeak, ScoresWidgetConstants.UpdateMode.INTENT_SERVICE, null, null);
    }

    private static PendingIntent getServicePendingIntent(Context activity, Intent intent){

	// Intents that differ only in their extras, as the ones built below do, resolve to the same
	// PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
	return PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    public static void updateNow(Context activity, String reason){
	try {
	    if (PreferencesManager.isIgnoringBatteryOptimizations(activity)) {
		Intent intent = new Intent(activity, ScoresIntentService.class);
		intent.setAction(String.valueOf(ScoresWidgetConstants.COMMAND_UPDATE));
		intent.putExtra(ScoresWidgetConstants.EXTRA_REASON, reason);

		PendingIntent servicePendingIntent = getServicePendingIntent(activity, intent);
		servicePendingIntent.send();
	    }else {
		ScoresFactory.getInstance().getLogManager().logToFile(activity, "updateNow was ignored because battery optimizations have not been disabled.");
	    }
	}catch (PendingIntent.CanceledException ex){ex.printStackTrace();}
    }

    public static PendingIntent scheduleUpdate(Context context, String reason, Calendar calendar){
	if (PreferencesManager.isIgnoringBatteryOptimizations(context)) {
	    AlarmManager AM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // From API level S on, exact alarms need permission; below that level scheduling is
	    // allowed unconditionally.
	    boolean canSchedule = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || AM.canScheduleExactAlarms();
	    if (canSchedule) {
		Intent intent = new Intent(context, ScoresIntentService.class);
		intent.setAction(String.valueOf(ScoresWidgetConstants.COMMAND_UPDATE));
		intent.putExtra(ScoresWidgetConstants.EXTRA_REASON, reason);

		PendingIntent servicePendingIntent = getServicePendingIntent(context, intent);
		// RTC_WAKEUP combined with setExactAndAllowWhileIdle fires at the calendar's wall-clock
		// time even while the device is idle.
		AM.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), servicePendingIntent);

		return servicePendingIntent;
	    }
	}
	// Reached both when battery optimizations are active and when exact alarms are not permitted;
	// in either case nothing is scheduled and the caller gets null.
	ScoresFactory.getInstance().getLogManager().logToFile(context, "scheduleUpdate was ignored because battery optimizations have not been disabled.");
	return null;
    }

    public static void stopService(Context activity){
	Intent intent= new Intent(activity, ScoresIntentService.class);
	activity.stopService(intent);
    }

    public static void cancelUpdate(Context activity, PendingIntent servicePendingIntent){
	AlarmManager AM = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	AM.cancel(servicePendingIntent);
    }

}
