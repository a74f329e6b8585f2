/*
 * Builds the home-screen widget views and pushes them to AppWidgetManager. updateRemoteView fills
 * one RemoteViews from preferences, the widget's games, a status text and an optional message. Its
 * finally block then sends the view as a partial update for BEFORE_UPDATE or a full update for
 * AFTER_UPDATE, and sends nothing for a preview. redrawWidget rebuilds one widget from stored
 * state, while updateAllWidgets walks every widget id; both hold the games list's lock while
 * reading games. currentStatus is shared state: updateAllWidgets stores a non-blank value as the
 * global last-update text, which redrawWidget falls back on when the field is null.
 */
package com.sytezo.scoreswidget.managers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sytezo.frameworks.utilities.ColorUtil;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.ScoresRemoteViewsService;
import com.sytezo.scoreswidget.activities.global_settings.ConfigurationActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.PerWidgetConfigActivity;
import com.sytezo.scoreswidget.activities.per_widget_settings.SelectTeamsActivity;
import com.sytezo.scoreswidget.model.CurrentSettings;
import com.sytezo.scoreswidget.model.Games;
import com.sytezo.scoreswidget.model.UpdateAvailable;
import com.sytezo.scoreswidget.receivers.GameClickedReceiver;
import com.sytezo.scoreswidget.receivers.UpdateNowReceiver;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

public class WidgetDisplayManager
{
	public static final String TAG = WidgetDisplayManager.class.getName();
	
	/**
	 * Source of the preferences, games list, log, license and next-update managers; they are
	 * fetched from it at each use, not kept in fields.
	 */
	protected final IScoresFactory factory;
	public WidgetDisplayManager(IScoresFactory factory)
	{
		this.factory = factory;
	}
	
	/**
	 * Null until set from outside; redrawWidget then falls back to the stored last-update text,
	 * and updateAllWidgets passes the null through so the status view keeps its layout text.
	 */
	private String currentStatus = null;

	public String getCurrentStatus() {
		return currentStatus;
	}
	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	/**
	 * BEFORE_UPDATE marks an update in progress: the three-dots box is shown, only title, status
	 * and dots are set unless forced, and the widget is partially updated. AFTER_UPDATE builds the
	 * full view and replaces the widget.
	 */
	public enum UpdateWidgetType
	{
		BEFORE_UPDATE, AFTER_UPDATE;
	}
	
	/**
	 * Overridable hook; both redrawWidget and updateAllWidgets inflate their RemoteViews from this
	 * id, so a subclass layout must contain every view id set below.
	 */
	protected int getWidgetLayoutId() {
		return R.layout.scores_widget_layout_v2;
	}

	/**
	 * Requires non-null view and updateType; updateType is read again in finally, so a null one
	 * fails after the view is built. A preview is treated as configured with its header enabled,
	 * gets no click handlers or list adapter, and is never pushed. If the try block throws,
	 * finally still pushes whatever was set so far, then the exception propagates.
	 */
	public void updateRemoteView(RemoteViews view,
			Context context,
			AppWidgetManager manager,
			Games games, int widgetId, String status, UpdateWidgetType updateType,
			String message, boolean isPreview, CurrentSettings settings, boolean hasSelectedTeams,  
			UpdateAvailable updateAvailable, boolean forceUpdate)
	{
		PreferencesManager preferencesManager = factory.getPreferencesManager();
		try
		{
			// A preview counts as configured, so it shows the real status and message instead of
			// the configure prompt.
			boolean widgetConfigured = isPreview || preferencesManager.getWidgetConfigured(context, widgetId);
			view.setTextViewText(R.id.txtTitle, preferencesManager.getWidgetHeaderText(context, widgetId, context.getString(R.string.widgetTitle))); // title
			
			// A null or blank status sets nothing, leaving the layout's own text on this fresh
			// view; an unconfigured widget gets an empty status.
			if (status != null && status.trim().length() > 0) {
				view.setTextViewText(R.id.txtLastUpdate, widgetConfigured ? status : ""); // lastUpdate
			}
			
			boolean threeDotsVisible = updateType.equals(UpdateWidgetType.BEFORE_UPDATE);
			// Stored per widget so redrawWidget can rebuild the same state later: "1" makes it
			// redraw as BEFORE_UPDATE, anything else as AFTER_UPDATE.
			preferencesManager.setStringSetting(context, widgetId, "threeDotsVisible", threeDotsVisible ? "1" : "0");
			
			view.setViewVisibility(R.id.frmlytThreeDots, threeDotsVisible ? View.VISIBLE : View.GONE); // three dots box visibility
			
			if (threeDotsVisible) {
				int color = preferencesManager.getGameTextColor(context, ScoresWidgetConstants.GameStateColor.LATER_TODAY);
				
				// The dots reuse the later-today game color with its alpha changed to 176, so they
				// match the game text but stand out less.
				color = ColorUtil.updateAlpha(color, 176);
				
				view.setTextColor(R.id.threeDots, color);
			}
			
			// An unforced BEFORE_UPDATE stops here after the title, status and dots; finally sends
			// only these as a partial update, so the list and colors on screen stay as they were.
			if (updateType.equals(UpdateWidgetType.BEFORE_UPDATE) && !forceUpdate)
				return;
				
			// header
			boolean headerEnabled = isPreview || preferencesManager.getWidgetHeaderEnabled(context, widgetId);
			
			boolean borderVisible = preferencesManager.getBorderVisible(context);
			
			// The separator needs both header and border on; its color is set later by
			// handleBorderTransparency.
			view.setViewVisibility(R.id.widgetHeaderSeparator, headerEnabled && borderVisible ? View.VISIBLE : View.GONE);
			view.setViewVisibility(R.id.header, headerEnabled ? View.VISIBLE : View.GONE);
			
			// top right widget
			view.setViewVisibility(R.id.topRightOverlayButton, settings.getUpdateOverlayButtonEnabled() ? View.VISIBLE : View.GONE);
			
			// When enabled, the button is always VISIBLE and only its background changes between a
			// visible color and transparent, so an "invisible" button still takes the clicks set
			// in handleRefreshButton and handleEditButton.
			if (settings.getUpdateOverlayButtonEnabled()) {
				view.setImageViewBitmap(R.id.topRightOverlayButton, getUpdateOverlayButtonBitmap(context));
				
				int overlayButtonBackgroundColor = preferencesManager.getUpdateOverlayButtonVisible(context) ? 
						context.getResources().getColor(R.color.updateOverlayButtonVisible, null) :
						context.getResources().getColor(R.color.transparent, null);
						
				view.setInt(R.id.topRightOverlayButton, "setBackgroundColor", overlayButtonBackgroundColor);
			}
			
			// background color
			handleBackgroundColor(context, view, headerEnabled);
			
			// header color
			handleHeaderColor(context, view, headerEnabled);
			
			// border transparency (visibility happens above)
			handleBorderTransparency(context, view);
			
			// sizes
			float headerTextSizeFactor = preferencesManager.getHeaderTextSizeFactor(context);
			
			// Base sp value times the header factor; for example a base of 16 with factor 1.25
			// gives 20sp. The update-available footer reuses the title size.
			float titleTextSize = context.getResources().getInteger(R.integer.baseTitleTextSizeInSp) * headerTextSizeFactor;
			float lastUpdateTextSize = context.getResources().getInteger(R.integer.baseLastUpdateTextSizeInSp) * headerTextSizeFactor;
			float gameTextSize = preferencesManager.getGameTextSize(context);
			
			view.setFloat(R.id.txtTitle, "setTextSize", titleTextSize);
			// Game size 12 gives a 14sp message, 16 gives 16sp.
			view.setFloat(R.id.txtMsg, "setTextSize", gameTextSize > 14 ? gameTextSize : 14); // minimum void message text size is 14sp
			view.setFloat(R.id.txtLastUpdate, "setTextSize", lastUpdateTextSize);
			view.setFloat(R.id.txtUpdateAvailable, "setTextSize", titleTextSize);
			
			// colors
			view.setTextColor(R.id.txtMsg, preferencesManager.getGameTextColor(context, ScoresWidgetConstants.GameStateColor.LATER_TODAY));
			view.setTextColor(R.id.txtTitle, preferencesManager.getHeaderTextColor(context));
			view.setTextColor(R.id.txtLastUpdate, preferencesManager.getHeaderTextColor(context));
			view.setTextColor(R.id.txtUpdateAvailable, preferencesManager.getHeaderTextColor(context));
			
			// Order matters: handleRefreshButton sets the refresh broadcast on header, status,
			// background and overlay button, and handleEditButton then overwrites those same views
			// for unconfigured, disabled or team-less widgets. Swapping the calls would let
			// refresh win.
			if (!isPreview) {
				handleRefreshButton(context, view);
				
				handleEditButton(context, widgetId, view, hasSelectedTeams, widgetConfigured);

				handleListView(context, widgetId, view);
			}
				
			// message (optional)
			int size = games != null ? games.size() : 0;
			// An unconfigured widget always shows the configure prompt, whatever message was
			// passed.
			String shownMessage = widgetConfigured ? message : context.getString(R.string.clickToConfigureWidget);
			boolean hasShownMessage = shownMessage != null && shownMessage.trim().length() > 0;
			// Priority: a non-blank passed message, else for zero games a "no games found" or "no
			// teams selected" text, else the list. Example: configured, message null, 0 games,
			// hasSelectedTeams false gives "no teams selected".
			if (!hasShownMessage)
			{
				// With no message but games present, shownMessage stays blank, so the list is shown
				// instead.
				if (size == 0)
					shownMessage = hasSelectedTeams ? context.getString(R.string.noGamesFound) : context.getString(R.string.noTeamsSelected);
				hasShownMessage = shownMessage != null && shownMessage.trim().length() > 0;
			}
			
			view.setTextViewText(R.id.txtMsg, hasShownMessage ? shownMessage : ""); 
			view.setViewVisibility(R.id.txtMsg, hasShownMessage ? View.VISIBLE : View.GONE); 
			
			// Message and list are exclusive; a message hiding a non-empty list is logged, as
			// happens for an unconfigured widget that already has games.
			if (hasShownMessage) {
				view.setViewVisibility(R.id.listViewWrapper, View.GONE); // listView
				
				if (size > 0)
					factory.getLogManager().logToFile(context, String.format("Attempting to display message \"%s\" when the games list is not empty.", shownMessage));
			} else {
				view.setViewVisibility(R.id.listViewWrapper, View.VISIBLE);
			}
			
			// Runs for previews too, so the footer state is always set.
			handleUpdateAvailable(context, view, updateAvailable);
		}
		finally
		{
			// updateAllWidgets passes a null manager, so one is fetched here.
			if (!isPreview) {
				if (manager == null)
					manager = AppWidgetManager.getInstance(context);
			
				// A partial update merges into what the host already shows; a full update replaces
				// it, which is why the early return above must pair with the partial call.
				if (updateType.equals(UpdateWidgetType.BEFORE_UPDATE)) {
					manager.partiallyUpdateAppWidget(widgetId, view);
				} else {
					manager.updateAppWidget(widgetId, view);
				}
			}
		}
	}
	
	/**
	 * The overlay button's image is the factory's empty logo at the user-chosen size.
	 */
	private Bitmap getUpdateOverlayButtonBitmap(Context context) {
		int size = factory.getPreferencesManager().getUpdateOverlayButtonSize(context);
		
		return factory.getEmptyLogo(size);
	}

	/**
	 * Each widget's list rows come from ScoresRemoteViewsService with the widget id as an extra.
	 * Setting the intent's own URI as its data makes intents for different widget ids unequal,
	 * because Intent equality ignores extras; otherwise widgets could share one adapter.
	 */
	private void handleListView(Context context, int widgetId, RemoteViews view) {
		// activity
		Intent listViewIntent = new Intent(context, ScoresRemoteViewsService.class);
		listViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		listViewIntent.setData(Uri.parse(listViewIntent.toUri(Intent.URI_INTENT_SCHEME)));
		view.setRemoteAdapter(R.id.listView, listViewIntent);
		
		// receiver
		Intent updateIntent = new Intent(context, GameClickedReceiver.class);
        updateIntent.setAction(String.valueOf(ScoresWidgetConstants.COMMAND_GAMECLICKED));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
        // Mutable because the list's template is completed with each row's fill-in intent. Request
        // code 0 is shared by all widgets, which are told apart by the data URI;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        view.setPendingIntentTemplate(R.id.listView, updatePendingIntent);
	}
	
	/**
	 * The footer shows only when the installed version code is lower than the available one:
	 * installed 41 with 42 available shows it, while 42 and 42, or a null updateAvailable, hide
	 * it. Clicking it opens the global settings.
	 */
	private void handleUpdateAvailable(Context context, RemoteViews view, UpdateAvailable updateAvailable) {
		if (updateAvailable != null && factory.getVerifyLicenseManager().getVersionCode(context) < updateAvailable.versionCode) {
			// visible
			view.setViewVisibility(R.id.footer, View.VISIBLE);
			
			// text
			String text = String.format(context.getString(R.string.updateAvailableWidgetMsg), updateAvailable.versionName);
			view.setTextViewText(R.id.txtUpdateAvailable, text); 
			
			// activity
			view.setOnClickPendingIntent(R.id.footer, getGlobalSettingsPendingIntent(context));
		}
		else
		{
			view.setViewVisibility(R.id.footer, View.GONE);
		}
	}
	
	/**
	 * With override colors on, the whole background is one solid color and the header flag is not
	 * used. Otherwise a drawable is picked by transparency in steps of 10 from 0 to 100, with a
	 * header or no-header variant. Any other value, for example 35, throws, is caught, and leaves
	 * the layout's default background.
	 */
	private void handleBackgroundColor(Context context, RemoteViews view, boolean headerEnabled) {
		try {
			if (factory.getPreferencesManager().getOverrideDefaultColors(context))
				view.setInt(R.id.widgetBackgroundLayout, "setBackgroundColor", factory.getPreferencesManager().getBackgroundColor(context));
			else {
				int backgroundId;
				switch (factory.getPreferencesManager().getBackgroundTransparency(context)) {
					case 0:
						backgroundId = headerEnabled ? R.drawable.widgetbackground000_header : R.drawable.widgetbackground000_noheader;
						break;
					case 10:
						backgroundId = headerEnabled ? R.drawable.widgetbackground010_header : R.drawable.widgetbackground010_noheader;
						break;
					case 20:
						backgroundId = headerEnabled ? R.drawable.widgetbackground020_header : R.drawable.widgetbackground020_noheader;
						break;
					case 30:
						backgroundId = headerEnabled ? R.drawable.widgetbackground030_header : R.drawable.widgetbackground030_noheader;
						break;
					case 40:
						backgroundId = headerEnabled ? R.drawable.widgetbackground040_header : R.drawable.widgetbackground040_noheader;
						break;
					case 50:
						backgroundId = headerEnabled ? R.drawable.widgetbackground050_header : R.drawable.widgetbackground050_noheader;
						break;
					case 60:
						backgroundId = headerEnabled ? R.drawable.widgetbackground060_header : R.drawable.widgetbackground060_noheader;
						break;
					case 70:
						backgroundId = headerEnabled ? R.drawable.widgetbackground070_header : R.drawable.widgetbackground070_noheader;
						break;
					case 80:
						backgroundId = headerEnabled ? R.drawable.widgetbackground080_header : R.drawable.widgetbackground080_noheader;
						break;
					case 90:
						backgroundId = headerEnabled ? R.drawable.widgetbackground090_header : R.drawable.widgetbackground090_noheader;
						break;
					case 100:
						backgroundId = headerEnabled ? R.drawable.widgetbackground100_header : R.drawable.widgetbackground100_noheader;
						break;
					default: throw new IllegalArgumentException();
				}
				
				view.setInt(R.id.widgetBackgroundLayout, "setBackgroundResource", backgroundId);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "setBackgroundResource failed to set background for widget.");
		}
	}
	
	/**
	 * Header and footer always get the same background so the footer matches the header. With the
	 * header disabled nothing is set. Transparency follows the same 0-to-100 steps of 10, and
	 * other values only log.
	 */
	private void handleHeaderColor(Context context, RemoteViews view, boolean headerEnabled) {
		try {
			if (headerEnabled) {
				if (factory.getPreferencesManager().getOverrideDefaultColors(context)) {
					view.setInt(R.id.header, "setBackgroundColor", factory.getPreferencesManager().getHeaderBackgroundColor(context));
					view.setInt(R.id.footer, "setBackgroundColor", factory.getPreferencesManager().getHeaderBackgroundColor(context));
				}
				else {
					int backgroundId;
					switch (factory.getPreferencesManager().getHeaderTransparency(context))
					{
						case 0:
							backgroundId = R.drawable.widgetheader000;
							break;
						case 10:
							backgroundId = R.drawable.widgetheader010;
							break;
						case 20:
							backgroundId = R.drawable.widgetheader020;
							break;
						case 30:
							backgroundId = R.drawable.widgetheader030;
							break;
						case 40:
							backgroundId = R.drawable.widgetheader040;
							break;
						case 50:
							backgroundId = R.drawable.widgetheader050;
							break;
						case 60:
							backgroundId = R.drawable.widgetheader060;
							break;
						case 70:
							backgroundId = R.drawable.widgetheader070;
							break;
						case 80:
							backgroundId = R.drawable.widgetheader080;
							break;
						case 90:
							backgroundId = R.drawable.widgetheader090;
							break;
						case 100:
							backgroundId = R.drawable.widgetheader100;
							break;
							default: throw new IllegalArgumentException();
					}
					
					view.setInt(R.id.header, "setBackgroundResource", backgroundId);
					view.setInt(R.id.footer, "setBackgroundResource", backgroundId);
				}
			}
		}
		catch (Exception e) {
			Log.d(TAG, "setBackgroundResource failed to set header for widget.");
		}
	}
	
	/**
	 * Colors the separator only when the border is on. The transparency value picks a color
	 * resource in steps of 10, and values off those steps log and leave the layout default.
	 */
	private void handleBorderTransparency(Context context, RemoteViews view) {
		if (factory.getPreferencesManager().getBorderVisible(context)) {
			try {
				int borderColorResource;
				switch (factory.getPreferencesManager().getBorderTransparency(context)) {
					case 0:
						borderColorResource = R.color.widgetborder000;
						break;
					case 10:
						borderColorResource = R.color.widgetborder010;
						break;
					case 20:
						borderColorResource = R.color.widgetborder020;
						break;
					case 30:
						borderColorResource = R.color.widgetborder030;
						break;
					case 40:
						borderColorResource = R.color.widgetborder040;
						break;
					case 50:
						borderColorResource = R.color.widgetborder050;
						break;
					case 60:
						borderColorResource = R.color.widgetborder060;
						break;
					case 70:
						borderColorResource = R.color.widgetborder070;
						break;
					case 80:
						borderColorResource = R.color.widgetborder080;
						break;
					case 90:
						borderColorResource = R.color.widgetborder090;
						break;
					case 100:
						borderColorResource = R.color.widgetborder100;
						break;
					default: throw new IllegalArgumentException();
				}
				
				view.setInt(R.id.widgetHeaderSeparator, "setBackgroundResource", borderColorResource);
			}
			catch (Exception e) {
				Log.d(TAG, "setBackgroundResource failed to set border for widget.");
			}
		}
	}
	
	/**
	 * Clicks on status, header, background and overlay button send a broadcast to
	 * UpdateNowReceiver. The intent carries no widget id, so all widgets share one PendingIntent
	 * with request code 0. When temporarily disabled no refresh handler is set, and
	 * handleEditButton decides those clicks.
	 */
	private void handleRefreshButton(Context context, RemoteViews view) {
		// no refresh click handler while the widget is temporarily disabled
		PendingIntent updatePendingIntent;
		if (factory.getPreferencesManager().getTemporarilyDisabled(context))
		{
			updatePendingIntent = null;
		}
		else
		{
			Intent updateIntent = new Intent(context, UpdateNowReceiver.class);
			updateIntent.setAction("Update_UserClickedWidget");
			updateIntent.putExtra(ScoresWidgetConstants.EXTRA_REASON, "User clicked widget");

	        updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		if (updatePendingIntent != null) {
			view.setOnClickPendingIntent(R.id.txtLastUpdate, updatePendingIntent);
			view.setOnClickPendingIntent(R.id.header, updatePendingIntent);
			view.setOnClickPendingIntent(R.id.widgetBackgroundLayout, updatePendingIntent);
			view.setOnClickPendingIntent(R.id.topRightOverlayButton, updatePendingIntent);
		}
	}
	
	/**
	 * The title always opens this widget's settings. Using the widget id as request code gives
	 * each widget its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another
	 * widget's extras. For an unconfigured widget every clickable area opens these settings.
	 */
	private void handleEditButton(Context context, int widgetId, RemoteViews view, boolean hasSelectedTeams, boolean widgetConfigured) {
		// this activity (txtTitle) only configures a specific widget. 
		Intent launchIntent = new Intent(context, PerWidgetConfigActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		launchIntent.putExtra(PerWidgetConfigActivity.EXTRA_LAUNCHED_BY_WIDGET, true);
		
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, widgetId, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.txtTitle, launchPendingIntent);
		
		// if we're not configured yet, txtLastUpdate (and header, background, etc.) clicking would also launch the configuration.
		if (!widgetConfigured)
		{
			view.setOnClickPendingIntent(R.id.txtLastUpdate, launchPendingIntent);
			view.setOnClickPendingIntent(R.id.header, launchPendingIntent);
			view.setOnClickPendingIntent(R.id.widgetBackgroundLayout, launchPendingIntent);
			view.setOnClickPendingIntent(R.id.topRightOverlayButton, launchPendingIntent);
		}
		else
		{
			// while temporarily disabled, background and overlay button open the global settings
			if (factory.getPreferencesManager().getTemporarilyDisabled(context))
			{
				// Header and status still open this widget's settings; only the last two views
				// switch to the global settings below.
				view.setOnClickPendingIntent(R.id.txtLastUpdate, launchPendingIntent);
				view.setOnClickPendingIntent(R.id.header, launchPendingIntent);
				launchPendingIntent = getGlobalSettingsPendingIntent(context);
				view.setOnClickPendingIntent(R.id.widgetBackgroundLayout, launchPendingIntent);
				view.setOnClickPendingIntent(R.id.topRightOverlayButton, launchPendingIntent);
				
			}
			else if (!factory.getNextUpdateManager().getNoTeamsSelected() && hasSelectedTeams)
			{
				// if there are any teams selected, we won't switch
			}
			else
			{
				// no teams in widget.
				Intent selectTeamsIntent = new Intent(context, SelectTeamsActivity.class);
				selectTeamsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				selectTeamsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				selectTeamsIntent.putExtra(ConfigurationActivity.EXTRA_UPDATE_ON_CLOSE, true);
				
		        // Same request code as the settings intent, but a different activity makes it a
		        // separate PendingIntent.
		        PendingIntent selectTeamsActivityPendingIntent = PendingIntent.getActivity(context, widgetId, selectTeamsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        view.setOnClickPendingIntent(R.id.txtLastUpdate, selectTeamsActivityPendingIntent);
				view.setOnClickPendingIntent(R.id.header, selectTeamsActivityPendingIntent);
				view.setOnClickPendingIntent(R.id.widgetBackgroundLayout, selectTeamsActivityPendingIntent);
				view.setOnClickPendingIntent(R.id.topRightOverlayButton, selectTeamsActivityPendingIntent);
			}
		}
	}
	
	/**
	 * Request code -1 is shared, so every widget and the footer use one global-settings
	 * PendingIntent.
	 */
	private PendingIntent getGlobalSettingsPendingIntent(Context context) {
		Intent intent = new Intent(context, ConfigurationActivity.class).putExtra(ConfigurationActivity.EXTRA_UPDATE_ON_CLOSE, true);
		return PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Rebuilds one widget from stored state without fetching new data. Negative ids are ignored,
	 * and exceptions are logged to file, not thrown.
	 */
	public void redrawWidget(Context context, AppWidgetManager manager, int widgetId)
	{
		Log.d(TAG, "Before redrawWidget: " + widgetId);
    	try
    	{
    		Log.d(TAG, "redrawWidget: " + widgetId);
    		if (widgetId < 0)
    			return;
    		
	    	RemoteViews view = new RemoteViews(context.getPackageName(), getWidgetLayoutId());

			GamesList list = factory.getGamesList();
			synchronized (list.lock) {
				// we need an updated gameList or the views might be different.
				list = factory.getGamesList();
				
				// The "-1" default covers a widget that never stored the flag; it is not "1", so
				// such a widget redraws as AFTER_UPDATE.
				boolean threeDotsVisible = factory.getPreferencesManager().getStringSetting(context, "threeDotsVisible", "-1", widgetId).equals("1");			
				
				String statusUpdating = null;
				// Status order: currentStatus, else the stored last-update text, else "updating"
				// while the dots are shown, else null, which leaves the status text unset.
				if (this.getCurrentStatus() != null)
					statusUpdating = this.getCurrentStatus();
				else
					statusUpdating = factory.getPreferencesManager().getGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTUPDATETEXT, threeDotsVisible ? context.getString(R.string.updating) : null);

		        // forceUpdate true makes a redraw in the BEFORE_UPDATE state still set every view,
		        // though finally pushes it as a partial update.
		        updateRemoteView(
		        		view, 
		        		context,
		        		manager,
		        		list.getWidgetGames(context, widgetId),
		        		widgetId,
		        		statusUpdating,
		        		threeDotsVisible ? UpdateWidgetType.BEFORE_UPDATE : UpdateWidgetType.AFTER_UPDATE,
		        		null,
		        		false,
		        		new CurrentSettings(context, factory), 
		        		list.hasSelectedTeams(widgetId),
		        		list.getUpdateAvailable(context),
		        		true
		        		);
			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		
    		factory.getLogManager().logToFile(context, "redrawWidget Exception:\n" + StackTraceUtil.getStackTrace(e));
    	}
	}
	
    /**
     * Persists a non-blank status, then updates each widget with shared settings. After a full
     * update with no message it notifies every list.
     */
    public void updateAllWidgets(Context context, WidgetDisplayManager.UpdateWidgetType updateType, String message, boolean forceUpdate)
    {
    	String status = getCurrentStatus();
    	boolean hasVoidText = message != null && message.trim().length() > 0;
    	
    	CurrentSettings settings = new CurrentSettings(context, factory);
    	
	    // Stored so redrawWidget can show it whenever currentStatus is null.
	    if (status != null && status.trim().length() > 0)
	    {
	    	factory.getPreferencesManager().setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_LASTUPDATETEXT, status);
	    }
    	
    	// Each widget has its own try, so one failing widget is logged and the loop goes on with
    	// the rest.
    	for (int widgetId : factory.getWidgetIds(context))
    	{
    		Log.d(TAG, "beforeUpdateWidget: " + widgetId);
    		
    		if (widgetId < 0)
    			continue;
    		
    		try
    		{
    			Log.d(TAG, "updateWidget: " + widgetId);
    	    	RemoteViews view = new RemoteViews(context.getPackageName(), getWidgetLayoutId());

        		// The lock is held while reading games, team selection and update info and while
        		// pushing the view, so all of them come from one state of the list.
        		synchronized (factory.getGamesList().lock) {
	    	        updateRemoteView(
	    	        		view, 
	    	        		context,
	    	        		null,
	    	        		factory.getGamesList().getWidgetGames(context, widgetId),
	    	        		widgetId,
	    	        		status,
	    	        		updateType,
	    	        		message,
	    	        		false,
	    	        		settings,
	    	        		factory.getGamesList().hasSelectedTeams(widgetId),
	    	        		factory.getGamesList().getUpdateAvailable(context),
	    	        		forceUpdate
	    	        		);
        		}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			
    			factory.getLogManager().logToFile(context, "updateWidget Exception:\n" + StackTraceUtil.getStackTrace(e));
    		}
    	}
    	
		// List data is refreshed only after a full update without a message, since a message hides
		// the list anyway.
		if (updateType == UpdateWidgetType.AFTER_UPDATE && !hasVoidText) {
			notifyAllWidgetsModification(context);
		}
    }
    
    /**
     * One call tells every widget's list view to reload its rows. The id string is built only for
     * the log line.
     */
    private void notifyAllWidgetsModification(Context context) {
		int[] appWidgetIds = factory.getWidgetIds(context);
		
		// log
		StringBuilder sb = new StringBuilder();
		for (int i : appWidgetIds)
			if (sb.length() == 0)
				sb.append(i);
			else
				sb.append(", " ).append(i);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
		
		factory.getLogManager().logToFile(context, String.format("Widgets (%s) notified to update their listview", sb));
    }
}
