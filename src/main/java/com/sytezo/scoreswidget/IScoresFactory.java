/*
 * Defines the single access point through which the widget's code obtains its managers, the shared
 * game list, persisted data, preferences and helpers. Besides plain getters it carries a little
 * shared state: the current update task, the app widget ids (read with getWidgetIds, refreshed
 * with updateWidgetIds) and a server base URL that clearBaseUrl discards so the next URL request
 * rebuilds it.
 */
package com.sytezo.scoreswidget;

import android.content.Context;
import android.graphics.Bitmap;

import com.sytezo.frameworks.services.FuryJobServiceHelper;
import com.sytezo.scoreswidget.managers.ConnectionManager;
import com.sytezo.scoreswidget.managers.GamesList;
import com.sytezo.scoreswidget.managers.LogManager;
import com.sytezo.scoreswidget.managers.LogoManager;
import com.sytezo.scoreswidget.managers.NextUpdateManager;
import com.sytezo.scoreswidget.managers.PreferencesManager;
import com.sytezo.scoreswidget.managers.ScoresServiceManager;
import com.sytezo.scoreswidget.managers.SpeechManager;
import com.sytezo.scoreswidget.managers.SupportedTeamsProvider;
import com.sytezo.scoreswidget.managers.VerifyLicenseManager;
import com.sytezo.scoreswidget.managers.WidgetDisplayManager;
import com.sytezo.scoreswidget.model.PersistentData;
import com.sytezo.scoreswidget.tasks.UpdateTask;

import java.io.File;

public interface IScoresFactory {

	GamesList getGamesList();
	LogManager getLogManager();
	NextUpdateManager getNextUpdateManager();
	SpeechManager getSpeechManager();
	WidgetDisplayManager getWidgetDisplayManager();
	VerifyLicenseManager getVerifyLicenseManager();
	ConnectionManager getConnectionManager();
	
	void setUpdateTask(UpdateTask task);
	UpdateTask getUpdateTask();

	PersistentData getPersistentData(Context context);
	PreferencesManager getPreferencesManager();

	Bitmap getEmptyLogo(int size);
	int[] getWidgetIds(Context context);
	int[] updateWidgetIds(Context context);

	/**
	 * page is a string resource id whose text is appended to the base URL.
	 */
	String getScoresWidgetServerUrl(Context context, int page);
	void clearBaseUrl();
	
	LogoManager getLogoManager();
	
	/**
	 * Reports failure by returning the exception rather than throwing it, so a null result means
	 * the object was written.
	 */
	Exception writeObjectToFile(Context context, File path, Object object);
	
	SupportedTeamsProvider getSupportedTeamsProvider();
	
	ScoresServiceManager getScoresServiceManager();
	
	FuryJobServiceHelper getJobServiceHelper();
	
}
