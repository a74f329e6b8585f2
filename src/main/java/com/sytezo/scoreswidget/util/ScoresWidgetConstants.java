/*
 * Holds shared constants: plain-sentence reason strings, intent extra and preference key names,
 * int command and rank-display codes, game-click action identifiers, numeric limits, and two enums
 * for update mode and game-state colour. Every member is static final or an enum, so the class
 * keeps no state and is only read. Any code that matches against these uses the values, so
 * changing a value (unlike renaming a constant) changes what matches.
 */
package com.sytezo.scoreswidget.util;

public class ScoresWidgetConstants {
    // Reasons
    public static final String REASON_NEW_WIDGET = "New Widget";
    public static final String REASON_REDRAW_WIDGET = "Redrawing widget";
    public static final String REASON_INITIALIZING_WIDGET = "Initializing widget";
    public static final String REASON_BACKUP_UPDATE = "Backup update in case of failure";
    public static final String REASON_ALARMFIRED = "Alarm fired";
    public static final String REASON_PREFSCREENCLOSED = "Preferences screen closed";
    public static final String REASON_CONNECTIVITY = "Connectivity";
    public static final String REASON_PUSH_NOTIFICATION = "Push notification";
    public static final String REASON_MIN_WAIT_TIME = "Update postponed: Minimum wait time not met";
    public static final String REASON_FIREBASE_TOKEN_CHANGED = "Firebase token changed";

    /**
     * The unit is not stated here; the value is a bare int, so whatever code reads it decides what
     * 30 measures.
     */
    public static final int MIN_WAIT_TIME_BETWEEN_UPDATES = 30; // Minimum wait time between updates

    // Intent Extras
    public static final String EXTRA_WHATTOSPEAK = "EXTRA_WHATTOSPEAK";
    public static final String EXTRA_GAMEINDEX = "EXTRA_GAMEINDEX";
    public static final String EXTRA_REASON = "EXTRA_REASON";

    // Commands
    public static final int COMMAND_UPDATE = 0;
    public static final int COMMAND_RETRYSPEECH = 1;
    public static final int COMMAND_GAMECLICKED = 2;

    // Game Click Action
    public static final String GAME_CLICK_ACTION_USE_DEFAULT = "A97E67EA-0AB5-11E2-B68F-1CC46188709B";

    /**
     * Equals the number of action constants on the four lines that follow and leaves USE_DEFAULT
     * out of the count; adding or removing one of those actions means changing this number too.
     */
    public static final int GAME_CLICK_ACTION_COUNT = 4;
    /**
     * Unlike the other action values, this one is a dotted, package-style name rather than a
     * hyphenated identifier, so code handling actions cannot assume one format.
     */
    public static final String GAME_CLICK_ACTION_YAHOO_SPORTS_APP = "com.yahoo.mobile.client.android.sportacular";
    public static final String GAME_CLICK_ACTION_OPEN_YAHOO_PAGE = "A13B2824-EB7D-4455-AC2D-1C9481B5011B";
    public static final String GAME_CLICK_ACTION_PERFORM_REFRESH = "0B9A619B-4EFC-4603-BE26-34C5B78FFE00";
    public static final String GAME_CLICK_ACTION_DO_NOTHING = "43CFF4A4-AD17-46A1-BC55-A54FAC7A5A8D";


    // constants
    public static final String PREFKEY_NEXTUPDATE = "NextScheduledUpdate";
    public static final String PREFKEY_UPDATEINTERVAL = "UpdateInterval";
    public static final String PREFKEY_TRANSPARENCY = "Transparency";
    public static final String PREFKEY_HEADER_TRANSPARENCY = "headerTransparency";

    public static final String PREFKEY_BORDERVISIBLE = "BorderVisible";
    public static final String PREFKEY_BORDER_TRANSPARENCY = "borderTransparency";
    public static final String PREFKEY_INPROGRESSGAMECOLOR = "inProgressGameColor";
    public static final String PREFKEY_SCHEDULEDGAMECOLOR = "scheduledGameColor";
    public static final String PREFKEY_FINISHEDGAMECOLOR = "finishedGameColor";
    public static final String PREFKEY_TEAMSCATEGORY = "TeamsCategory";
    public static final String PREFKEY_LASTSUCCESSFULUPDATE = "LastSuccessfulUpdate";
    public static final String PREFKEY_LASTUPDATEATTEMPT = "LastUpdateAttempt";
    public static final String PREFKEY_LASTUPDATETEXT= "lastUpdateText";
    public static final String PREFKEY_LOGFILEENABLED = "LogFileEnabled";
    public static final String PREFKEY_SUPPORTEDSPORTS = "SupportedSports";
    public static final String PREFKEY_FIREBASE_TOKEN = "firebaseToken";

    public static final String PREFKEY_SPEECHTEAMS = "SpeechTeams";
    public static final String PREFKEY_ERRORLOADINGTEAMS = "ErrorLoadingTeams";

    // -- Advanced
    public static final String PREFKEY_TEAMLOGOSIZE = "teamLogoSize";

    public static final String BUTTONKEY_VIEWLOGFILE = "ViewLogFile";
    /**
     * MAX_TEAMS and ONE_HUNDRED both equal 100 but differ in type, int versus float.
     */
    public static final int MAX_TEAMS = 100;
    /**
     * Being a float, dividing an int by it keeps the fraction: 75 / ONE_HUNDRED gives 0.75,
     * whereas 75 / 100 in int arithmetic gives 0.
     */
    public static final float ONE_HUNDRED = 100f;

    public static final String USER_FRIENDLY_TEAMS_SEPARATOR = ", ";

    // Enum for UPDATE_MODE setting if we use JobService for widget updates or IntentService
    public enum UpdateMode {
        JOB_SERVICE,
        INTENT_SERVICE,
    }

    /**
     * Rank display choices are plain int codes 1 and 2, not an enum, so any other int matches
     * neither.
     */
    public static final int TEAMRANKDISPLAY_ONTOPOFTEAMLOGO = 1;
    public static final int TEAMRANKDISPLAY_NEXTTOTEAMNAME = 2;

    // Enum for game state color
    public enum GameStateColor {
        SCHEDULED,
        IN_PROGRESS,
        FINISHED,
        LATER_TODAY,
        WINNING_TEAM
    }
}
