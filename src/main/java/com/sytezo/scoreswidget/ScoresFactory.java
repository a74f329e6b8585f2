/*
 * Implements the factory as one process-wide instance that builds each manager on first request
 * and then hands back the same object, passing itself to most of them so they can reach the other
 * managers. It also caches derived values: a blank logo bitmap for one size, the app widget ids
 * and the server base URL, each rebuilt only when missing, when the size changes or when
 * explicitly refreshed. The first getPersistentData call installs a crash handler that logs and
 * reports uncaught exceptions to the server before handing them to the handler that was in place
 * before it.
 */
package com.sytezo.scoreswidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import com.sytezo.frameworks.services.FuryJobServiceHelper;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.frameworks.utilities.WebUtil;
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
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class ScoresFactory implements IScoresFactory {
	
	private static final String TAG = ScoresFactory.class.getName(); 
	
	private GamesList gamesList = null;
	private LogManager logHandler = null;
	private NextUpdateManager nextUpdateManager = null;
	private SpeechManager speechManager = null;
	private WidgetDisplayManager widgetDisplayManager = null;
	private VerifyLicenseManager verifyLicenseManager = null;
	private ConnectionManager connectionManager = null;
	private UpdateTask updateTask = null;
	private PersistentData persistentData = null;
	private PreferencesManager preferencesManager = null;
	private LogoManager logoManager = null;
	
	private int emptyLogoSize = 0;
	private Bitmap emptyLogo;
	private int[] widgetIds = null;
	
	private String baseUrl = null;
	
	private SupportedTeamsProvider supportedTeamsProvider = null;
	
	private ScoresServiceManager scoresServiceManager = null;
	
	private FuryJobServiceHelper jobServiceHelper = null;
	
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * fields above.
	 */
	private final static IScoresFactory instance;
	
	static {
		instance = new ScoresFactory();
	}
	
	public static IScoresFactory getInstance() {
		return instance;
	}
	
	@Override
	public GamesList getGamesList() {
		// Each lazy getter here follows this pattern: build on the first call, then return that
		// same object, which this class never replaces.
		if (gamesList == null) {
			gamesList = new GamesList(this);
		}
		return gamesList;
	}
	
	@Override
	public LogManager getLogManager() {
		if (logHandler == null) {
			logHandler = new LogManager(this);
		}
		return logHandler;
	}
	
	@Override
	public NextUpdateManager getNextUpdateManager() {
		if (nextUpdateManager == null) {
			nextUpdateManager = new NextUpdateManager(this);
		}
		return nextUpdateManager;
	}
	
	@Override
	public SpeechManager getSpeechManager() {
		if (speechManager == null) {
			speechManager = new SpeechManager(this);
		}
		return speechManager;
	}
	
	@Override
	public WidgetDisplayManager getWidgetDisplayManager() {
		if (widgetDisplayManager == null) {
			widgetDisplayManager = new WidgetDisplayManager(this);
		}
		return widgetDisplayManager;
	}		
	
	@Override
	public VerifyLicenseManager getVerifyLicenseManager() {
		if (verifyLicenseManager == null) {
			verifyLicenseManager = new VerifyLicenseManager(this);
		}
		return verifyLicenseManager;		
	}
	
	@Override
	public ConnectionManager getConnectionManager() {
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}
	
	@Override
	public void setUpdateTask(UpdateTask task) {
		updateTask = task;
	}	
	
	@Override
	public UpdateTask getUpdateTask() {
		return updateTask;
	}		
	
	@Override
	public PersistentData getPersistentData(Context context) {
		// Runs only while the cache is empty. The crash handler is installed before loading and
		// holds the application context rather than the caller's. If createFromCache throws, the
		// field stays null and the next call installs another handler that wraps the first.
		if (persistentData == null) {
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(context.getApplicationContext(), this));
			persistentData = PersistentData.createFromCache(context, this);
		}
		return persistentData;
	}
	
	@Override
	public PreferencesManager getPreferencesManager() {
		if (preferencesManager == null) {
			preferencesManager = new PreferencesManager(this);
		}
		return preferencesManager;
	}
	
	@Override
	public Bitmap getEmptyLogo(int size) {
		// Only one bitmap is kept: asking for 48 then 64 then 48 creates three transparent
		// alpha-only bitmaps, while repeated calls with 48 reuse one. A size of 0 fails on the
		// first call, since createBitmap rejects non-positive dimensions.
		if (emptyLogo == null || emptyLogoSize != size) {
			emptyLogo = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
			emptyLogoSize = size;
		}
		return emptyLogo;
	}
	
	@Override
	public int[] getWidgetIds(Context context) {
		// Reads the widget list once; later changes are seen only after updateWidgetIds runs. The
		// returned array is the cached field itself.
		if (widgetIds == null) {
			updateWidgetIds(context);
		}
		return widgetIds;
	}
	
	@Override
	public int[] updateWidgetIds(Context context) {
		if (context == null) throw new IllegalArgumentException("ScoresFactory:updateWidgetIds - context is null");
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Gathers one id array per widget provider class and then flattens them; with the single
		// 4x2 class added, the result holds that provider's ids in order.
		List<int[]> widgetIds = new ArrayList<int[]>();

		widgetIds.add(appWidgetManager.getAppWidgetIds(new ComponentName(context, ScoresWidget4x2.class)));

		int count = 0;
		for (int[] arr: widgetIds) {
			count += arr.length;
		}
		
		// For example, ids [5, 9] give count 2, and the second loop copies them into a new
		// two-element array that replaces the cache.
		this.widgetIds = new int[count];
		count = 0;
		for (int[] arr: widgetIds) {
			for (int id: arr) {
				this.widgetIds[count] = id;
				count++;
			}
		}
		
		return this.widgetIds;
	}	
	
	@Override
	public String getScoresWidgetServerUrl(Context context, int page) {
		
		// Built once and reused until clearBaseUrl; an empty or missing custom setting falls back
		// to the baseUrl string resource.
		if (baseUrl == null) {
			String baseURLKey = context.getResources().getString(R.string.customWebServiceBaseUrlKey);
			String baseHostFromSettings = getPreferencesManager().getGlobalStringSetting(context, baseURLKey, "");
			if (StringUtil.isNullOrEmpty(baseHostFromSettings)) {
				baseUrl = context.getString(R.string.baseUrl);
			} else {
				baseUrl = baseHostFromSettings;
			}
			baseUrl = baseUrl.trim();
			
			if (!baseUrl.toLowerCase(Locale.US).startsWith("http")) baseUrl = "http://" + baseUrl;
			if (!baseUrl.endsWith("/")) baseUrl += "/";
			
		}
		
		return baseUrl + context.getString(page);
	}			
	
	@Override
	public void clearBaseUrl() {
		// Forces the next getScoresWidgetServerUrl call to reread the custom setting.
		baseUrl = null;
	}
	
	@Override
	public LogoManager getLogoManager() {
		if (logoManager == null) {
			logoManager = new LogoManager(this);
		}
		return logoManager;
	}
	
	// Returns the exception on failure, null on success.
	@Override
	public Exception writeObjectToFile(Context context, File path, Object object) {
		FileOutputStream stream = null;
		ObjectOutputStream os = null;
		try {
			// Passing false truncates any existing file, so each call replaces the previous
			// contents.
			stream = new FileOutputStream(path, false);
			os = new ObjectOutputStream(stream);
			os.writeObject(object);
			// Clears the stream's table of already written objects; the object itself is already
			// in the stream.
			os.reset();				
		} catch(Exception ex) {
			getLogManager().logToFile(context, String.format("Failed to write %s object to file", object.getClass().getName()));
			ex.printStackTrace();
			return ex;
		} finally {
			// The object stream is closed first so it flushes into the file stream; closing the
			// file stream afterwards is guarded separately so one failure doesn't skip the other.
			if (os != null) try { os.close(); } catch(Exception e) { e.printStackTrace(); }
			if (stream != null) try { stream.close(); } catch(Exception e) { e.printStackTrace(); }
		}
		return null;
	}
	
	@Override
	public SupportedTeamsProvider getSupportedTeamsProvider() {
		if (supportedTeamsProvider == null) {
			supportedTeamsProvider = new SupportedTeamsProvider(this);
		}
		return supportedTeamsProvider;
	}
	
	@Override
	public ScoresServiceManager getScoresServiceManager() {
		if (scoresServiceManager == null) {
			scoresServiceManager = new ScoresServiceManager(this);
		}
		return scoresServiceManager;
	}
	
	@Override
	public FuryJobServiceHelper getJobServiceHelper() {
		if (jobServiceHelper == null) {
			jobServiceHelper = new FuryJobServiceHelper(10240L, 5120L);
		}
		return jobServiceHelper;
	}
	
	// Logs unhandled exceptions and reports them to the server before passing them on to the previous handler.
	class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
		private final Context context;
		private final ScoresFactory factory;
		
		public MyUncaughtExceptionHandler(Context context, ScoresFactory factory) {
			// Captures whatever default handler exists at construction, which is the one
			// getPersistentData is about to replace, so the chain is kept.
			defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			this.context = context;
			this.factory = factory;
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// Without a context nothing can be logged to file or sent, so only the stack trace
				// is printed.
				if (context != null) {
		            String message = "Unhandled Exception:\n" + StackTraceUtil.getStackTrace(ex);
		            // getLogManager and getVerifyLicenseManager are reached through the enclosing
		            // factory, the same instance held in factory.
		            getLogManager().logToFile(context, message);
		            
		            String deviceID = Settings.Secure.getString(context.getContentResolver(),
		                    Settings.Secure.ANDROID_ID);
		            
		            if (deviceID == null) deviceID = "";
		            
		            // Missing device or install ids are sent as empty strings so each of the three
		            // form fields is always present.
		            String installID = getVerifyLicenseManager().getInstallID(context) == null ? "" : String.valueOf(getVerifyLicenseManager().getInstallID(context));
		     		
		    		Map<String, String> map = new HashMap<String, String>();
		    		map.put("DeviceID", deviceID);
		    		map.put("ErrorMessage", message);
		    		map.put("InstallID", installID);
		     		
		    		// Sent on a thread of its own, as Android refuses network calls on the main thread.
		    		// The crashing thread waits for it before the previous handler runs.
		    		FutureTask<HttpURLConnection> sending = new FutureTask<>(() -> WebUtil.sendPostRequest(factory.getScoresWidgetServerUrl(context, R.string.logErrorUrl), map, context.getString(R.string.userAgent), 10));
		    		new Thread(sending).start();
		    		sending.get();
		    		
		    		Log.d(TAG, "Error message sent.");
				}  else {
					Log.d(TAG, "Unhandled Exception");
					ex.printStackTrace();
				}
			} catch (Exception e) {
				Log.d(TAG, "MyUncaughtExceptionHandler: Exception");
				e.printStackTrace();
			} finally {
				// Runs even when logging or sending fails, so the previous handler always receives
				// the original exception.
				defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		}
	}
}
