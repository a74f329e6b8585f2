/*
 * Loads the supported sports, or sports with their teams, on a background thread and reports the
 * outcome through callbacks. executeAsync calls onLoadingTeams first, runs doInBackground through
 * a TaskRunner, then hands the SupportedSports result to onTeamsDownloaded, or null after an error
 * or when offline with no cache. getSupportedSports parses a cache file when the teams provider
 * returns one for the age limit; otherwise it downloads into the files directory and parses that
 * file. The sportsOnly flag picks both the URL and the cache file name.
 */
package com.sytezo.scoreswidget.activities;

import android.content.Context;
import android.util.Log;

import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.TaskRunner;
import com.sytezo.frameworks.utilities.WebUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.model.SupportedSports;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class DownloadTeamsTask {
	private static final String TAG = DownloadTeamsTask.class.getName();
	/**
	 * Age limit in hours passed to the provider when asking for a reusable cache file.
	 */
	private static final int MAX_CACHE_AGE_HOURS = 1;
	private static final int DOWNLOAD_TIMEOUT_MILLISECONDS = 10000;

	public interface ICallbacks {
		void onLoadingTeams();
		void onTeamsDownloaded(SupportedSports supportedSports);
	}

	private final IScoresFactory factory;
	private final ICallbacks callbacks;
	/**
	 * Written by doInBackground and read by onPostExecute; null when loading failed.
	 */
	private SupportedSports supportedSports = null;
	/**
	 * True fetches only sports; false fetches teams as well and also stores the result in the
	 * provider.
	 */
	private final boolean sportsOnly;

	public DownloadTeamsTask(IScoresFactory factory, ICallbacks callbacks, boolean sportsOnly) {
		this.factory = factory;
		this.callbacks = callbacks;
		this.sportsOnly = sportsOnly;
	}

	public void executeAsync(Context context) {
		TaskRunner taskRunner = new TaskRunner();
		onPreExecute();
		// The background lambda's return value is unused; the result travels through the
		// supportedSports field.
		taskRunner.execute(
				() -> { doInBackground(context); return null; },
				o -> onPostExecute()
		);
	}

	protected void onPreExecute() {
		callbacks.onLoadingTeams();
	}

	protected void doInBackground(Context context) {
		try {
			String url = sportsOnly
					? factory.getScoresWidgetServerUrl(context, R.string.supportedSportsXmlUrl)
					: factory.getScoresWidgetServerUrl(context, R.string.supportedTeamsXmlUrl);
			supportedSports = getSupportedSports(context, new URL(url), sportsOnly);
		}
		catch (Exception e) {
			// Reset so a failed run reports null rather than a value left from an earlier run.
			supportedSports = null;
			factory.getLogManager().logToFile(context, String.format("Error retrieving %s:\n%s", sportsOnly ? "sports" : "teams", StackTraceUtil.getStackTrace(e)));
		}
	}

	protected void onPostExecute() {
		callbacks.onTeamsDownloaded(supportedSports);
	}

	public SupportedSports getSupportedSports(Context context, URL supportedSportsUrl, boolean sportsOnly) throws Exception {
		File cacheFile = factory.getSupportedTeamsProvider().getCacheFile(context, sportsOnly, MAX_CACHE_AGE_HOURS);
		// A null file means no usable cache; when offline this yields null without an error, which
		// the callback sees like a failure.
		if (cacheFile == null) {
			try {
				if (factory.getConnectionManager().getOnline())
					downloadAndCacheSupportedSports(context, supportedSportsUrl);
				else
					return null;
			} catch (Exception e) {
				Log.d(TAG, "Error downloading and caching " + getCacheFileName());
				throw e;
			}
			// The download wrote to this name in the files directory; if it is absent,
			// FileNotFoundException reaches the caller.
			cacheFile = new File(context.getFilesDir(), getCacheFileName());
			try {
				if (!cacheFile.exists())
					throw new FileNotFoundException();
			} catch (FileNotFoundException e) {
				Log.d(TAG, getCacheFileName() + " cache file not found");
				boolean success = cacheFile.delete();
				if (!success) {
					Log.d(TAG, "Error deleting " + cacheFile.getAbsolutePath());
				}
				throw e;
			}
		}

		SupportedSports supportedSports = factory.getSupportedTeamsProvider().parseFile(context, cacheFile);
		// Only the full team list is stored in the provider; a sports-only result is just
		// returned.
		if (!sportsOnly)
			factory.getSupportedTeamsProvider().setSupportedSports(supportedSports);
		return supportedSports;
	}

	public void downloadAndCacheSupportedSports(Context context, URL supportedSportsUrl) throws Exception {
		Log.d(TAG, "Caching " + getCacheFileName());
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		BufferedInputStream is = null;

		int responseCode;
		URI uri = supportedSportsUrl.toURI();
		String userAgent = context.getString(R.string.userAgent);
		HttpURLConnection conn = WebUtil.sendWebRequest(uri, 10, userAgent, null);
		responseCode = conn.getResponseCode();

		// Any status other than 200 fails before the cache file is opened, so an existing cached
		// file is left untouched.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new Exception(String.format("The server did not return a valid response: url=%s, responseCode=%s", supportedSportsUrl, responseCode));
		}
		try {
			File cacheFile = new File(context.getFilesDir(), getCacheFileName());
			is = new BufferedInputStream(conn.getInputStream());
			// Opening with append set to false truncates any earlier cache file.
			fos = new FileOutputStream(cacheFile, false);
			bos = new BufferedOutputStream(fos);
			int b = is.read();
			while (b != -1) {
				bos.write(b);
				b = is.read();
			}
			bos.flush();
		} finally {
			// Each close is guarded separately so one failure does not skip the others, and the
			// connection is released in every case.
			try {
				if (bos != null)
					bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			conn.disconnect();
		}
	}

	private String getCacheFileName() {
		return factory.getSupportedTeamsProvider().getCacheFileName(sportsOnly);
	}
}
