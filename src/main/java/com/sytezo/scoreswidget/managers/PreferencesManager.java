/*
 * Reads and writes the widget app's settings in two kinds of SharedPreferences store: the app-wide
 * default preferences, cached after first use, and one private file per widget id. Most getters
 * take a key and a default from app resources and return the stored value. Numbers stored as
 * strings are parsed back to ints, and a bad value falls back to the default. Some per-widget
 * flags sit on top of an app-wide value, which sits on top of the resource default. Team and
 * source selections are kept per widget and per sport, and are joined into comma-separated strings
 * over the sport list saved by setSupportedSports.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.sytezo.frameworks.common.FrameworkConstants;
import com.sytezo.frameworks.preferences.ListPreferenceMultiSelect;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.model.SupportedSport;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PreferencesManager {

    /**
     * Supplies the log manager, the widget ids, the supported-teams provider and the preferences
     * manager that several methods route their calls back through.
     */
    private final IScoresFactory factory;

    /**
     * Formats one int into the pattern with the default locale, e.g. ("%d teams", 3) gives "3
     * teams".
     */
    public String get(String format, int count)
    {
        return  String.format(format, count);
    }
    public PreferencesManager(IScoresFactory scoresFactory) {
        factory = scoresFactory;
    }

    /**
     * In-memory copy of the log-to-file setting; it starts false and changes only in
     * updateLogFileEnabled, when the stored value differs from it.
     */
    public  boolean logFileEnabled = false;
    /**
     * Holds the default preferences once they are first requested; null until then.
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Lazily loads the app-wide default preferences. Once the cache is set, later calls get the
     * same store whatever context they pass.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null)
            sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences;
    }

    /**
     * The interval is stored as a string, so it is parsed. A non-numeric text, or a value stored
     * under another type (getString then throws ClassCastException), yields the resource default.
     * Zero passes through unchanged, and negatives are raised like 1: "1" or "-5" gives 2, "0"
     * gives 0.
     */
    public int getUpdateInterval(Context context) {
        int defValue = context.getResources().getInteger(R.integer.updateIntervalDefault);
        try {
            String storedIntervalString = getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_UPDATEINTERVAL, String.valueOf(defValue));
            int interval = Integer.parseInt(storedIntervalString);
            //a non-zero interval below 2 is raised to 2
            if(interval != 0 && interval < 2)
                interval = 2;
            return interval;
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Builds a comma-separated list of one widget's selected team ids across all supported sports,
     * in stored sport order. The AtomicInteger is shared with every per-sport call, so the limit
     * counts teams across all sports. Each part starts with a comma, which is dropped at the end.
     * Example: sports "a,b", aTeamIDs holding x,y and bTeamIDs holding z, limit 2: the first sport
     * gives ",x,y", the count reaches 2 and the loop stops, so the result is "x,y". On any
     * exception the trace is printed and the text built so far is returned.
     */
    public String getTeamsQueryString(Context context, int limitSize, boolean encode, int appWidgetId) {
        StringBuilder teamQuery = new StringBuilder();
        try {
            final String supportedSports = getSupportedSportIDs(context);
            // An empty sport list yields ""; splitting "" would instead give one empty sport id.
            if (supportedSports.length() > 0) {
                AtomicInteger count = new AtomicInteger();
                for (String sportID : supportedSports.split(",")) {
                    teamQuery.append(getSelectedTeamIDs(context, getSelectedTeamIDsPreferenceKey(sportID), count, limitSize, encode, appWidgetId));
                    // Stops visiting further sports once the shared count has reached the limit.
                    if (count.get() >= limitSize) {
                        break;
                    }
                }
                if (teamQuery.length() > 0) {
                    teamQuery = new StringBuilder(teamQuery.substring(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return teamQuery.toString();
    }

    //returns a list ids with leading , as follows: (,3000,3678,3908)
    //no more teams are added once count reaches limitSize
    private String getSelectedTeamIDs(Context context, String preferenceName, AtomicInteger count, int limitSize, boolean encode, int appWidgetId) {
        // The ids come from the widget's own preferences file, not the global store. Each id is
        // counted and checked against the limit only after it has been appended.
        final StringBuilder teamQuery = new StringBuilder();
        final SharedPreferences prefs = getPerWidgetPreferences(context, appWidgetId);
        final String storedValue = prefs.getString(preferenceName, "");
        if (storedValue.length() > 0) {
            for (String id : ListPreferenceMultiSelect.parseStoredValue(storedValue)) {
                teamQuery.append(String.format(",%s", encode ? encodeTeamID(id) : id));
                if (count.incrementAndGet() >= limitSize) {
                    break;
                }
            }
        }
        return teamQuery.toString();
    }

    /**
     * Replaces every ampersand and leaves all other characters alone, e.g. "a&m" becomes
     * "a26amp26m"; it is applied only when the caller passes encode.
     */
    private String encodeTeamID(String id) {
        return id.replace("&", "26amp26");
    }

    /**
     * commit writes synchronously; its success flag is ignored here.
     */
    public void setSupportedSportIDs(Context context, String sportIDCSV) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(ScoresWidgetConstants.PREFKEY_SUPPORTEDSPORTS, sportIDCSV);
        editor.commit();
    }

    /**
     * Joins each sport's id with commas and strips the leading one, e.g. ids nfl and nba give
     * "nfl,nba"; an empty collection stores "". This list drives the per-sport loops in
     * getTeamsQueryString and getSourceSportsFilter.
     */
    public void setSupportedSports(Context context, SupportedSports supportedSports) {
        StringBuilder supportedSportIDs = new StringBuilder();
        for (SupportedSport sport : supportedSports) {
            supportedSportIDs.append(",").append(sport.sportID);
        }
        if (supportedSportIDs.length() > 0) {
            supportedSportIDs = new StringBuilder(supportedSportIDs.substring(1));
        }
        factory.getPreferencesManager().setSupportedSportIDs(context, supportedSportIDs.toString());
    }

    /**
     * Returns "" when no sport list has been saved.
     */
    public String getSupportedSportIDs(Context context) {
        return getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_SUPPORTEDSPORTS, "");
    }


    public boolean getSpeechEnabled(Context context) {
        String speechKey = context.getResources().getString(R.string.speechEnabledKey);
        boolean speechDefault = context.getResources().getBoolean(R.bool.speechEnabledDefault);
        return getSharedPreferences(context).getBoolean(speechKey, speechDefault);
    }

    /**
     * The widget's own value wins when set; otherwise the app-wide value is used, and failing that
     * the resource default.
     */
    public boolean getWidgetHeaderEnabled(Context context, int appWidgetId) {
        String widgetHeaderKey = context.getResources().getString(R.string.showWidgetHeaderKey);
        boolean widgetTextDefault = context.getResources().getBoolean(R.bool.showWidgetHeaderDefault);
        boolean widgetTextAllWidgets = getSharedPreferences(context).getBoolean(widgetHeaderKey, widgetTextDefault);
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        return perWidgetPrefs.getBoolean(widgetHeaderKey, widgetTextAllWidgets);
    }

    /**
     * Syncs the in-memory flag with the stored setting and acts only on a change. When logging is
     * switched off it writes a last notice to the log file. In both directions it marks the log
     * manager's logger as not initialized.
     */
    public void updateLogFileEnabled(Context context) {
        String logFileEnabledKey = ScoresWidgetConstants.PREFKEY_LOGFILEENABLED;
        boolean logFileEnabledDefault = context.getResources().getBoolean(R.bool.logFileEnabledDefault);
        boolean isLogFileEnabled = getSharedPreferences(context).getBoolean(logFileEnabledKey, logFileEnabledDefault);
        if (logFileEnabled != isLogFileEnabled) {
            logFileEnabled = isLogFileEnabled;
            if (!isLogFileEnabled) {
                factory.getLogManager().logToFile(context, "Logging to file has been disabled");
            }
            factory.getLogManager().setLoggerInitialize(false);
        }
    }

    /**
     * Writes to the app-wide store synchronously through commit.
     */
    public void setGlobalStringSetting(Context context, String keyName, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(keyName, value);
        edit.commit();
    }

    /**
     * The third argument is the value returned when the key is absent.
     */
    public String getGlobalStringSetting(Context context, String keyName, String value) {
        return getSharedPreferences(context).getString(keyName, value);
    }

    public String getGlobalStringSetting(Context context, String keyName) {
        return getGlobalStringSetting(context, keyName, "");
    }

    /**
     * Splits the stored multi-select value into ids. When nothing is stored it returns null rather
     * than an empty list, so callers must check. The list from Arrays.asList is fixed-size.
     */
    public List<String> getSpeechTeamIDs(Context context) {
        String storedIDs = getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_SPEECHTEAMS, "");
        if (storedIDs.length() > 0)
            return Arrays.asList(ListPreferenceMultiSelect.parseStoredValue(storedIDs));
        else
            return null;
    }

    /**
     * Fetches all of the widget's team ids, unencoded and with no practical limit, then splits
     * them. The blank check is needed because splitting "" returns one empty element rather than
     * none.
     */
    public String[] getSelectedTeamIDs(Context context, int appWidgetId) {
        String tquery = getTeamsQueryString(context, Integer.MAX_VALUE, false, appWidgetId);
        if (tquery == null || tquery.trim().length() <= 0) {
            return new String[0];
        } else {
            return tquery.split(",");
        }
    }

    /**
     * Concatenates each widget's selections in the order of the returned widget ids; an id
     * selected on two widgets appears twice.
     */
    public List<String> getAllSelectedTeamIDs(Context context) {
        List<String> selectedTeamIDs = new ArrayList<>();

        final int[] appWidgetIds = factory.getWidgetIds(context);

        for (int appWidgetID : appWidgetIds) {
            Collections.addAll(selectedTeamIDs, factory.getPreferencesManager().getSelectedTeamIDs(context, appWidgetID));
        }
        return selectedTeamIDs;
    }

    public boolean getTemporarilyDisabled(Context context) {
        String temporarilyDisableKey = context.getResources().getString(R.string.temporarilyDisableKey);
        boolean temporarilyDisableDefault = context.getResources().getBoolean(R.bool.temporarilyDisableDefault);
        return getSharedPreferences(context).getBoolean(temporarilyDisableKey, temporarilyDisableDefault);
    }

    /**
     * Parsed from a string like the update interval; bad or wrongly typed values give the resource
     * default, and no range is enforced.
     */
    public int getBackgroundTransparency(Context context) {

        int defValue = context.getResources().getInteger(R.integer.backgroundTransparencyDefault);
        try {
            String transp = getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_TRANSPARENCY, String.valueOf(defValue));
            return Integer.parseInt(transp);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Scales the base size in sp by the stored factor divided by ONE_HUNDRED. This factor is read
     * with getInt, unlike the transparencies, which are stored as strings.
     */
    public float getGameTextSize(Context context) {

        String gameTextSizeKey = context.getResources().getString(R.string.gameTextSizeFactorKey);
        int gameTextSizeFactorDefault = context.getResources().getInteger(R.integer.gameTextSizeFactorDefault);
        int sizeFactor = getSharedPreferences(context).getInt(gameTextSizeKey, gameTextSizeFactorDefault);

        float sizeInSp = context.getResources().getInteger(R.integer.baseGameTextSizeInSp);
        return sizeInSp * (sizeFactor / ScoresWidgetConstants.ONE_HUNDRED);
    }

    /**
     * Joins the ids with the framework separator and cuts off the trailing one, so [a, b] becomes
     * a, separator, b; an empty list stores "". fixSpeechTeams saves the speech list this way, and
     * getSpeechTeamIDs reads it back with parseStoredValue.
     */
    public void setGlobalListSetting(Context context, String key, List<String> ids) {
        String separator = FrameworkConstants.SEPARATOR;
        StringBuilder teamsStringBuilt = new StringBuilder();
        for (String id : ids)
            teamsStringBuilt.append(id).append(separator);
        String teamsString = teamsStringBuilt.toString();
        if (teamsString.length() > 0) {
            teamsString = teamsString.substring(0, teamsString.length() - separator.length());
        }
        setGlobalStringSetting(context, key, teamsString);
    }

    public boolean getBorderVisible(Context context) {
        String key = ScoresWidgetConstants.PREFKEY_BORDERVISIBLE;
        boolean defaultValue = context.getResources().getBoolean(R.bool.showWidgetBorderDefault);
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Key of a widget's team selection for one sport, with the id's case kept, e.g. "nfl" gives
     * "nflTeamIDs".
     */
    public String getSelectedTeamIDsPreferenceKey(String sportID) {
        return String.format("%sTeamIDs", sportID);
    }

    public int getTeamLogoSizeFactor(Context context) {
        return getSharedPreferences(context).getInt(ScoresWidgetConstants.PREFKEY_TEAMLOGOSIZE, context.getResources().getInteger(R.integer.teamLogoSizeDefault));
    }

    /**
     * Converts the base logo size from dp to pixels: base dp times screen density times the stored
     * factor over ONE_HUNDRED, rounded to the nearest int. At density 2 the result is twice that
     * at density 1.
     */
    public int getLogoSizeInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float factor = getTeamLogoSizeFactor(context) / ScoresWidgetConstants.ONE_HUNDRED;
        return Math.round(context.getResources().getInteger(R.integer.baseLogoSizeInDp) * density * factor);
    }

    /**
     * Each listed game state has its own key and resource default ARGB colour. Any other state,
     * scheduled games included, takes the default branch. Some keys come from constants and some
     * from string resources.
     */
    public int getGameTextColor(Context context, ScoresWidgetConstants.GameStateColor gameStateColor) {
        SharedPreferences colorPrefs = getSharedPreferences(context);
        int textColor;

        switch (gameStateColor) {
            case IN_PROGRESS:
                textColor = colorPrefs.
                        getInt(ScoresWidgetConstants.PREFKEY_INPROGRESSGAMECOLOR,
                                context.getResources().getColor(R.color.inProgressGameTextColor, null));
                break;
            case FINISHED:
                textColor = colorPrefs.
                        getInt(ScoresWidgetConstants.PREFKEY_FINISHEDGAMECOLOR,
                                context.getResources().getColor(R.color.finishedGameTextColor, null));

                break;
            case LATER_TODAY:
                textColor = colorPrefs.
                        getInt(context.getResources().getString(R.string.gameLaterTodayColorKey),
                                context.getResources().getColor(R.color.gameLaterTodayTextColor, null));

                break;
            case WINNING_TEAM:
                textColor = colorPrefs.
                        getInt(context.getResources().getString(R.string.winningTeamTextColorKey),
                                context.getResources().getColor(R.color.winningTeamTextColorDefault, null));

                break;
            default:
                textColor = colorPrefs.
                        getInt(ScoresWidgetConstants.PREFKEY_SCHEDULEDGAMECOLOR,
                                context.getResources().getColor(R.color.scheduledGameTextColor, null));
                break;
        }
        return textColor;
    }

    public String getGameTextColorAsString(Context context, ScoresWidgetConstants.GameStateColor gameStateColor) {
        int textColor = getGameTextColor(context, gameStateColor);
        return getColorAsStringNoAlpha(textColor);
    }

    /**
     * Builds an uppercase #RRGGBB string with alpha dropped. Each channel is padded to two hex
     * digits, so 0xFF0A0B0C gives "#0A0B0C" rather than "#abc".
     */
    private String getColorAsStringNoAlpha(int textColor) {
        String textColorStringRed = Integer.toHexString(Color.red(textColor));
        String textColorStringGreen = Integer.toHexString(Color.green(textColor));
        String textColorStringBlue = Integer.toHexString(Color.blue(textColor));
        String textColorString = "#" + (textColorStringRed.length() < 2 ? "0" : "") + textColorStringRed;
        textColorString += (textColorStringGreen.length() < 2 ? "0" : "") + textColorStringGreen;
        textColorString += (textColorStringBlue.length() < 2 ? "0" : "") + textColorStringBlue;
        textColorString = textColorString.toUpperCase(Locale.ROOT);
        return textColorString;
    }

    /**
     * Same string parsing and fallback as getBackgroundTransparency, with its own key and default.
     */
    public int getHeaderTransparency(Context context) {
        int defValue = context.getResources().getInteger(R.integer.headerTransparencyDefault);
        try {
            String transp = getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_HEADER_TRANSPARENCY, String.valueOf(defValue));
            return Integer.parseInt(transp);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Same string parsing and fallback as getBackgroundTransparency, with its own key and default.
     */
    public int getBorderTransparency(Context context) {
        int defValue = context.getResources().getInteger(R.integer.borderTransparencyDefault);
        try {
            String transp = getSharedPreferences(context).getString(ScoresWidgetConstants.PREFKEY_BORDER_TRANSPARENCY, String.valueOf(defValue));
            return Integer.parseInt(transp);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Returns the stored percentage over ONE_HUNDRED as a multiplier, not as a text size.
     */
    public float getHeaderTextSizeFactor(Context context) {
        String headerTextSizeKey = context.getResources().getString(R.string.headerTextSizeKey);
        int headerTextSizeDefault = context.getResources().getInteger(R.integer.headerTextSizeDefault);
        int headerTextSizePercent = getSharedPreferences(context).getInt(headerTextSizeKey, headerTextSizeDefault);
        return headerTextSizePercent / ScoresWidgetConstants.ONE_HUNDRED;
    }

    public boolean getOverrideDefaultColors(Context context) {
        String overrideDefaultColorsKey = context.getResources().getString(R.string.overrideDefaultColorsKey);
        boolean defaultOverrideDefaultColors = context.getResources().getBoolean(R.bool.overrideDefaultColorsDefault);
        return getSharedPreferences(context).getBoolean(overrideDefaultColorsKey, defaultOverrideDefaultColors);
    }

    public int getBackgroundColor(Context context) {
        String backgroundColorKey = context.getResources().getString(R.string.backgroundColorKey);
        int defaultBackgroundColor = context.getResources().getColor(R.color.widgetbackground020, null);
        return getSharedPreferences(context).getInt(backgroundColorKey, defaultBackgroundColor);
    }

    public int getHeaderBackgroundColor(Context context) {
        String headerBackgroundColorKey = context.getResources().getString(R.string.headerBackgroundColorKey);
        int defaultHeaderBackgroundColor = context.getResources().getColor(R.color.widgetheader000, null);
        return getSharedPreferences(context).getInt(headerBackgroundColorKey, defaultHeaderBackgroundColor);
    }

    public int getHeaderTextColor(Context context) {
        String headerTextColorKey = context.getResources().getString(R.string.headerTextColorKey);
        int defaultTextColor = context.getResources().getColor(R.color.normalHeaderText, null);
        return getSharedPreferences(context).getInt(headerTextColorKey, defaultTextColor);
    }

    /**
     * Same layering as getWidgetHeaderEnabled: the widget value, then the app-wide value, then the
     * resource default.
     */
    public boolean getShowSingleLogo(Context context, int appWidgetId) {
        String showSingleLogoKey = context.getResources().getString(R.string.showSingleLogoKey);
        boolean showSingleLogoDefault = context.getResources().getBoolean(R.bool.showSingleLogoDefault);
        boolean showSingleLogoAllWidgets = getSharedPreferences(context).getBoolean(showSingleLogoKey, showSingleLogoDefault);
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        return perWidgetPrefs.getBoolean(showSingleLogoKey, showSingleLogoAllWidgets);
    }

    /**
     * Click action used when neither the sport key nor the app-wide default key holds a value.
     */
    private final String DEFAULT_APP_ID = ScoresWidgetConstants.GAME_CLICK_ACTION_OPEN_YAHOO_PAGE;

    /**
     * Reads the sport's own action first. A missing, empty or USE_DEFAULT value falls through to
     * the app-wide default action, and to DEFAULT_APP_ID if that is unset.
     */
    public String getGameClickAction(Context context, String sportID) {

        final String gameClickAppKey = factory.getPreferencesManager().getSportGameClickActionKey(sportID);
        String appId = getSharedPreferences(context).getString(gameClickAppKey, ScoresWidgetConstants.GAME_CLICK_ACTION_USE_DEFAULT);
        if (TextUtils.isEmpty(appId) || TextUtils.equals(appId, ScoresWidgetConstants.GAME_CLICK_ACTION_USE_DEFAULT)) {
            String defaultGameClickAppKey = context.getResources().getString(R.string.defaultGameClickActionKey);
            appId = getSharedPreferences(context).getString(defaultGameClickAppKey, DEFAULT_APP_ID);
        }
        return appId;
    }

    public int getGamesPerTeam(Context context) {
        String gamesPerTeamKey = context.getResources().getString(R.string.gamesPerTeamKey);
        int gamesPerTeamDefault = context.getResources().getInteger(R.integer.gamesPerTeamDefault);
        return getSharedPreferences(context).getInt(gamesPerTeamKey, gamesPerTeamDefault);
    }

    public boolean getUpdateOverlayButtonEnabled(Context context) {
        String updateOverlayButtonEnabledKey = context.getResources().getString(R.string.updateOverlayButtonEnabledKey);
        boolean updateOverlayButtonEnabledDefault = context.getResources().getBoolean(R.bool.updateOverlayButtonEnabledDefault);
        return getSharedPreferences(context).getBoolean(updateOverlayButtonEnabledKey, updateOverlayButtonEnabledDefault);
    }

    public boolean getUpdateOverlayButtonVisible(Context context) {
        String updateOverlayButtonVisibleKey = context.getResources().getString(R.string.updateOverlayButtonVisibleKey);
        boolean updateOverlayButtonVisibleDefault = context.getResources().getBoolean(R.bool.updateOverlayButtonVisibleDefault);
        return getSharedPreferences(context).getBoolean(updateOverlayButtonVisibleKey, updateOverlayButtonVisibleDefault);
    }

    /**
     * Same dp-to-pixel conversion as getLogoSizeInPixels, using the overlay button's base size and
     * stored factor.
     */
    public int getUpdateOverlayButtonSize(Context context) {
        String updateOverlayButtonSizeKey = context.getResources().getString(R.string.updateOverlayButtonSizeKey);
        int updateOverlayButtonSizeDefault = context.getResources().getInteger(R.integer.updateOverlayButtonSizeDefault);
        float sizeFactor = getSharedPreferences(context).getInt(updateOverlayButtonSizeKey, updateOverlayButtonSizeDefault) / ScoresWidgetConstants.ONE_HUNDRED;
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(context.getResources().getInteger(R.integer.baseUpdateOverlayButtonSizeInDp) * density * sizeFactor);
    }

    /**
     * Uppercases with the root locale so the key does not vary with the device language, e.g.
     * "nfl" gives "SportGameClickApp_NFL".
     */
    public String getSportGameClickActionKey(String sportID) {
        return String.format("SportGameClickApp_%s", sportID.toUpperCase(Locale.ROOT));
    }

    public boolean getBasketballSpeakAllScoreChanges(Context context) {
        String speakAllBasketballScoreChangesKey = context.getResources().getString(R.string.speakAllBasketballScoreChangesKey);
        boolean speakAllBasketballScoreChangesDefault = context.getResources().getBoolean(R.bool.speakAllBasketballScoreChangesDefault);
        return getSharedPreferences(context).getBoolean(speakAllBasketballScoreChangesKey, speakAllBasketballScoreChangesDefault);
    }

    public SharedPreferences getPerWidgetPreferences(Context context, int appWidgetID) {
        // One private preferences file per widget, named by the decimal id, so widget 42 uses file
        // "42".
        return context.getSharedPreferences(String.valueOf(appWidgetID), Context.MODE_PRIVATE);
    }

    /**
     * Falls back to defaultName when no name is stored or the stored one is empty after trimming.
     */
    public String getWidgetName(Context context, int appWidgetId, String defaultName) {
        String widgetNameKey = context.getString(R.string.widgetNameKey);

        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        String widgetName = perWidgetPrefs.getString(widgetNameKey, defaultName);
        if (widgetName != null && widgetName.trim().length() != 0)
            return widgetName;
        return defaultName;
    }

    /**
     * The widget's own display flag chooses between its custom name and the caller's default; no
     * app-wide layer is read here.
     */
    public String getWidgetHeaderText(Context context, int appWidgetId, String defaultName) {
        String displayWidgetNameKey = context.getResources().getString(R.string.displayWidgetNameKey);
        boolean displayWidgetNameDefault = context.getResources().getBoolean(R.bool.displayWidgetNameDefault);
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        boolean displayWidgetName = perWidgetPrefs.getBoolean(displayWidgetNameKey, displayWidgetNameDefault);
        if (displayWidgetName)
            return getWidgetName(context, appWidgetId, defaultName);
        else
            return defaultName;
    }

    /**
     * Writes into the widget's own file, not the global store, synchronously through commit.
     */
    public void setStringSetting(Context context, int appWidgetID, String key, String newValue) {
        SharedPreferences.Editor edit = getPerWidgetPreferences(context, appWidgetID).edit();
        edit.putString(key, newValue);
        edit.commit();
    }

    /**
     * The widget id comes last here, unlike in setStringSetting where it is second.
     */
    public String getStringSetting(Context context, String key, String defaultValue, int widgetID) {
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, widgetID);
        return perWidgetPrefs.getString(key, defaultValue);
    }

    /**
     * Trims the speech-team list to ids that are still selected on at least one widget. It returns
     * at once when no speech list is stored. The kept ids go into a new list, since the one from
     * Arrays.asList is fixed-size. The list is saved only when at least one id was dropped, so an
     * unchanged list causes no write.
     */
    public void fixSpeechTeams(Context context) {
        List<String> speechTeamIDs = factory.getPreferencesManager().getSpeechTeamIDs(context);
        if (speechTeamIDs == null) return;

        List<String> selectedTeamIDs = factory.getPreferencesManager().getAllSelectedTeamIDs(context);

        boolean teamRemoved = false;
        List<String> speakTeamsToSave = new ArrayList<>();

        for (String speechTeamID : speechTeamIDs) {
            if (selectedTeamIDs.contains(speechTeamID)) {
                speakTeamsToSave.add(speechTeamID);
            } else {
                if (!teamRemoved) teamRemoved = true;
            }

        }
        if (teamRemoved) factory.getPreferencesManager().setGlobalListSetting(context, ScoresWidgetConstants.PREFKEY_SPEECHTEAMS, speakTeamsToSave);
    }

    /**
     * Builds a readable summary of one widget's selected teams. Ids found in the provider's sports
     * data are grouped by sport, and every id, found or not, adds to the count. The count,
     * together with whether any names were gathered, picks one of five string resources. Sports
     * sit in a HashMap, so their order in the message is not fixed. Example: two ids found under a
     * sport S with names A and B give "S: A, B. " in the multiple-teams format with count 2.
     */
    public String getSelectedTeamsUserFriendlyString(Context context, int appWidgetID) {
        SupportedSports sportsInDatastore = factory.getSupportedTeamsProvider().getSupportedSports(context);

        Map<SupportedSport, StringBuffer> teamNamesBySport = new HashMap<>();

        StringBuffer unsupportedTeamNames = new StringBuffer();
        String[] selectedTeamIDs = getSelectedTeamIDs(context, appWidgetID);
        int selectedTeamsCount = 0;
        for (String selectedTeamID : selectedTeamIDs) {
            StringBuffer sportNames = null;
            String selectedTeamDisplayName = "";
            // With no sports data, the ids are still counted, which leads to an ids-only message.
            if (sportsInDatastore != null) {
                SupportedTeam team = sportsInDatastore.findTeam(selectedTeamID);
                if (team != null) {
                    // Reuses the sport's buffer so all names of one sport land together, separated
                    // by commas.
                    if (teamNamesBySport.containsKey(team.supportedSport)) {
                        sportNames = teamNamesBySport.get(team.supportedSport);
                    } else {
                        sportNames = new StringBuffer();
                        teamNamesBySport.put(team.supportedSport, sportNames);
                    }
                    selectedTeamDisplayName = team.displayName;
                } else {
                    sportNames = unsupportedTeamNames;
                }
                if (sportNames != null && selectedTeamDisplayName.length() > 0) {
                    if (sportNames.length() > 0) {
                        sportNames.append(", ");
                    }
                    sportNames.append(selectedTeamDisplayName);
                }
            }
            selectedTeamsCount++;
        }
        StringBuilder message = new StringBuilder();
        for (SupportedSport sport : teamNamesBySport.keySet()) {
            message.append(sport.displayName).append(": ").append(teamNamesBySport.get(sport)).append(". ");
        }
        if (unsupportedTeamNames.length() > 0) {
            message.append(unsupportedTeamNames).append(". ");
        }

        String teamsString = message.toString();

        // Zero ids use the none message. One id and many ids each have a variant with names and an
        // ids-only variant for when no name was gathered.
        if (selectedTeamsCount == 0) {
            return context.getString(R.string.teamsSelectedNone);
        } else if (selectedTeamsCount == 1) {
            if (teamsString.length() > 0) {
                return String.format(context.getString(R.string.teamsSelectedOne), selectedTeamsCount, teamsString);
            } else {
                return String.format(context.getString(R.string.teamsSelectedOneIdsOnly), selectedTeamsCount);
            }
        } else {
            if (teamsString.length() > 0) {
                return String.format(context.getString(R.string.teamsSelectedMultiple), selectedTeamsCount, teamsString);
            } else {
                return String.format(context.getString(R.string.teamsSelectedMultipleIdsOnly), selectedTeamsCount);
            }
        }
    }

    /**
     * Both flags read false for a widget whose file has never been written.
     */
    public boolean getWidgetConfigured(Context context, int appWidgetID) {
        String widgetConfiguredKey = context.getString(R.string.widgetConfiguredKey);
        return getPerWidgetPreferences(context, appWidgetID).getBoolean(widgetConfiguredKey, false);
    }

    public boolean getWidgetCreated(Context context, int appWidgetID) {
        String widgetCreatedKey = context.getString(R.string.widgetCreatedKey);
        return getPerWidgetPreferences(context, appWidgetID).getBoolean(widgetCreatedKey, false);
    }

    /**
     * Sets configured and, in the same commit, created. It returns true only on the call that
     * turns configured from false to true; later calls write nothing and return false.
     */
    public boolean setWidgetConfigured(Context context, int appWidgetID) {
        String widgetConfiguredKey = context.getString(R.string.widgetConfiguredKey);
        SharedPreferences prefs = getPerWidgetPreferences(context, appWidgetID);
        if (!prefs.getBoolean(widgetConfiguredKey, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(widgetConfiguredKey, true);
            editor.putBoolean(context.getString(R.string.widgetCreatedKey), true);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Sets only the created flag; true means it was just set, false means it was already set.
     */
    public boolean setWidgetCreated(Context context, int appWidgetID) {
        String widgetCreatedKey = context.getString(R.string.widgetCreatedKey);
        SharedPreferences prefs = getPerWidgetPreferences(context, appWidgetID);
        if (!prefs.getBoolean(widgetCreatedKey, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(widgetCreatedKey, true);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Stored in the widget's own file as a list-preference string that getListItemValue parses.
     */
    public int getTeamNameType(Context context, int appWidgetId) {
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        return getListItemValue(context, perWidgetPrefs, R.string.teamNameTypeKey, R.integer.teamNameTypeDefault);

    }

    /**
     * Has its own key but shares its default with getTeamNameType.
     */
    public int getCollegeTeamNameType(Context context, int appWidgetId) {
        SharedPreferences perWidgetPrefs = getPerWidgetPreferences(context, appWidgetId);
        return getListItemValue(context, perWidgetPrefs, R.string.collegeTeamNameTypeKey, R.integer.teamNameTypeDefault);
    }

    /**
     * Unlike the other colour getters, returns the hex text form with alpha dropped.
     */
    public String getTeamRankTextColor(Context context) {
        String teamRankTextColorKey = context.getResources().getString(R.string.teamRankTextColorKey);
        int defaultTeamRankTextColor = context.getResources().getColor(R.color.teamRankTextColorDefault, null);
        return getColorAsStringNoAlpha(getSharedPreferences(context).getInt(teamRankTextColorKey, defaultTeamRankTextColor));
    }

    public int getTeamRankBackgroundColor(Context context) {
        String teamRankBackgroundColorKey = context.getResources().getString(R.string.teamRankBackgroundColorKey);
        int defaultTeamRankBackgroundColor = context.getResources().getColor(R.color.teamRankBackgroundColorDefault, null);
        return getSharedPreferences(context).getInt(teamRankBackgroundColorKey, defaultTeamRankBackgroundColor);
    }

    /**
     * Read from the app-wide store, unlike the team name types.
     */
    public int getTeamRankDisplayType(Context context) {
        SharedPreferences globalPrefs = getSharedPreferences(context);
        return getListItemValue(context, globalPrefs, R.string.teamRankDisplayTypeKey, R.integer.teamRankDisplayTypeDefault);

    }

    /**
     * List preferences hold their value as a string, so the stored text is parsed. The resource
     * default serves both as the missing-key fallback and as the result of any parse or type
     * error, e.g. stored "3" gives 3 and stored "x" gives the default.
     */
    private int getListItemValue(Context cxt, SharedPreferences prefs, int valuesFieldKey, int defValueRef) {
        int defaultValue = cxt.getResources().getInteger(defValueRef);
        String defaultValueString = String.valueOf(defaultValue);
        String valuesFieldName = cxt.getString(valuesFieldKey);
        try {
            String storedValueString = prefs.getString(valuesFieldName, defaultValueString);
            return Integer.parseInt(storedValueString);

        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getDisplayTeamRecords(Context context) {
        String displayTeamRecordsKey = context.getResources().getString(R.string.displayTeamRecordsKey);
        boolean displayTeamRecordsDefault = context.getResources().getBoolean(R.bool.displayTeamRecordsDefault);
        return getSharedPreferences(context).getBoolean(displayTeamRecordsKey, displayTeamRecordsDefault);
    }

    public float getRankRecordTextSize(Context context) {

        String rankRecordTextSizeKey = context.getResources().getString(R.string.rankRecordTextSizeKey);
        int rankRecordTextSizeDefault = context.getResources().getInteger(R.integer.rankRecordTextSizeDefault);
        int sizeFactor = getSharedPreferences(context).getInt(rankRecordTextSizeKey, rankRecordTextSizeDefault);
        float sizeInSp = context.getResources().getInteger(R.integer.baseRecordRankTextSizeInSp);
        return sizeInSp * (sizeFactor / ScoresWidgetConstants.ONE_HUNDRED);
    }

    public int getRecordTextColor(Context context) {
        String recordTextColorKey = context.getResources().getString(R.string.recordTextColorKey);
        int defaultRecordTextColor = context.getResources().getColor(R.color.recordTextColorDefault, null);
        return getSharedPreferences(context).getInt(recordTextColorKey, defaultRecordTextColor);
    }

    /**
     * Generic app-wide boolean getter taking resource ids for both the key and the default.
     */
    public boolean getBooleanSetting(Context context, int keyID, int defaultBoolID) {
        String key = context.getResources().getString(keyID);
        boolean defaultValue = context.getResources().getBoolean(defaultBoolID);
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Builds a comma-separated list of sport.source pairs for one widget over every supported
     * sport, with no limit, e.g. sport nfl with sources 1 and 2 gives "nfl.1,nfl.2". Each part
     * starts with a comma, so the first character is dropped. On an exception the trace is printed
     * and the text built so far is returned.
     */
    public String getSourceSportsFilter(Context context, int appWidgetID) {
        StringBuilder sourcesQuery = new StringBuilder();
        try {
            String supportedSports = getSupportedSportIDs(context);
            if(supportedSports.length() > 0)
            {
                for(String sportID : supportedSports.split(","))
                {
                    sourcesQuery.append(getSelectedSourceSportIDs(context, sportID, getSelectedSourceSportIDsPreferenceKey(sportID),  appWidgetID));
                }
                if (sourcesQuery.length() > 0) {
                    sourcesQuery = new StringBuilder(sourcesQuery.substring(1));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sourcesQuery.toString();
    }

    /**
     * Reads the multi-select value from the widget's own file and prefixes each source id with the
     * sport id and a dot, each pair led by a comma.
     */
    private String getSelectedSourceSportIDs(Context context, String sportID, String preferenceName, int appWidgetId
    ) {
        final StringBuilder sourceSportIDs = new StringBuilder();
        final SharedPreferences prefs = getPerWidgetPreferences(context, appWidgetId);
        final String storedValue = prefs.getString(preferenceName, "");
        if (storedValue.length() > 0) {
            for (String sourceID : ListPreferenceMultiSelect.parseStoredValue(storedValue)) {
                sourceSportIDs.append(String.format(",%s.%s", sportID, sourceID));
            }
        }
        return sourceSportIDs.toString();
    }

    public String getSelectedSourceSportIDsPreferenceKey(String sportID) {
        return String.format("%SourceSportIDs", sportID);
    }

    /**
     * Static, so no instance is needed: asks the PowerManager whether battery optimizations are
     * disabled for this app's package.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    public boolean getAllowSpeechDnd(Context context) {
        return getBooleanSetting(context, R.string.allowSpeechDndKey, R.bool.allowSpeechDndDefault);
    }

    /**
     * Saves the token in the app-wide store, then logs a line that does not contain the token.
     */
    public void setFirebaseToken(Context context, String token) {
        setGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_FIREBASE_TOKEN, token);
        factory.getLogManager().logToFile (context, "Firebase token updated");
    }

    /**
     * Returns "" when no token has been saved.
     */
    public String getFirebaseToken(Context context) {
        return getGlobalStringSetting(context, ScoresWidgetConstants.PREFKEY_FIREBASE_TOKEN);
    }
}
