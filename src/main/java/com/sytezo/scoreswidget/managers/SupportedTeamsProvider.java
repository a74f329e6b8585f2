package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.text.format.DateUtils;

import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.xml.SupportedTeamsXMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The supported sports and teams. The sports-only list and the full teams list are cached in two
 * files; the teams list is kept in memory once set or read back from its file.
 */
public class SupportedTeamsProvider {
	private static final String SPORTS_CACHE_FILE = "SupportedSports.xml";
	private static final String TEAMS_CACHE_FILE = "SupportedTeams.xml";

	private final IScoresFactory factory;
	private SupportedSports supportedSports = null;

	public SupportedTeamsProvider(IScoresFactory factory) {
		this.factory = factory;
	}

	public String getCacheFileName(boolean sportsOnly) {
		return sportsOnly ? SPORTS_CACHE_FILE : TEAMS_CACHE_FILE;
	}

	/**
	 * Returns the cache file when it is younger than maxAgeHours, else null.
	 */
	public File getCacheFile(Context context, boolean sportsOnly, int maxAgeHours) {
		File file = new File(context.getFilesDir(), getCacheFileName(sportsOnly));
		long age = System.currentTimeMillis() - file.lastModified();
		if (file.exists() && age < maxAgeHours * DateUtils.HOUR_IN_MILLIS)
			return file;
		return null;
	}

	public SupportedSports parseFile(Context context, File file) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		// don't resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SupportedTeamsXMLHandler handler = new SupportedTeamsXMLHandler();
		xr.setContentHandler(handler);
		try (InputStream inputStream = new FileInputStream(file)) {
			xr.parse(new InputSource(inputStream));
		}
		return handler.supportedSports;
	}

	public void setSupportedSports(SupportedSports supportedSports) {
		this.supportedSports = supportedSports;
	}

	/**
	 * Null when the teams list was neither set nor cached.
	 */
	public SupportedSports getSupportedSports(Context context) {
		if (supportedSports == null) {
			File file = new File(context.getFilesDir(), getCacheFileName(false));
			if (file.exists()) {
				try {
					supportedSports = parseFile(context, file);
				} catch (Exception e) {
					factory.getLogManager().logToFile(context, "Failed to read the teams cache file:\n" + StackTraceUtil.getStackTrace(e));
				}
			}
		}
		return supportedSports;
	}
}
