/*
 * Keeps the latest scores response from the web service in memory, mirrors it to a serialized file
 * in the app cache directory, and answers widget queries about its games. update runs
 * loadFromWebService, which builds a POST from each widget's preferences in requestData, parses
 * the XML reply with a SAX handler, and links each new in-progress or finished game to its match
 * in the previous response; cacheGamesResponse then writes the result to the file.
 * getGamesResponse restores the response from that file at most once, so readers still get data
 * after a restart and before the first update. Reads and replacements of the response are guarded
 * by the public lock.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.sytezo.frameworks.common.TimeSpan;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.StreamUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.frameworks.utilities.WebUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.exceptions.NoTeamsSelectedException;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.Games;
import com.sytezo.scoreswidget.model.GamesResponse;
import com.sytezo.scoreswidget.model.UpdateAvailable;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;
import com.sytezo.scoreswidget.xml.GetGamesResponseXMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GamesList {
    public static final String TAG = GamesList.class.getName();
    /**
     * Name of the serialized response file, resolved against the app cache directory by both the
     * reader and the writer.
     */
    private static final String GAMES_RESPONSE_CACHE_FILE = "GamesResponse";
    private final IScoresFactory factory;
    /**
     * Cleared on the first disk load attempt, successful or not, so a missing or unreadable cache
     * file is not read again by this instance.
     */
    private boolean attemptToLoadGamesFromCache = true;
    /**
     * Filled per widget id by each requestData call; ids never seen read as false in
     * hasSelectedTeams.
     */
    private final SparseBooleanArray hasTeamsSelectedByWidget = new SparseBooleanArray();
    private GamesResponse gamesResponse;
    /**
     * The response that was current before the latest web load, kept so new games can be matched
     * to their earlier records.
     */
    private GamesResponse cachedGamesResponse;
    /**
     * Public so callers can hold it across several calls; Java monitors are reentrant, so the
     * synchronized methods here can also be called while holding it.
     */
    public final Object lock = new Object();

    public GamesList(IScoresFactory factory) {
        this.factory = factory;
    }

    public GamesResponse getGamesResponse(Context context) {
        // Only reads the file while nothing is held in memory, so data from the web is never
        // replaced by older data from disk.
        if (attemptToLoadGamesFromCache && gamesResponse == null) {
            attemptToLoadGamesFromCache = false;
            GamesResponse gamesResponse = getGamesResponseFromCache(context);
            if (gamesResponse != null) {
                setGamesResponse(gamesResponse);
                Log.d(TAG, "Games cache file loaded");
            }
        }
        return this.gamesResponse;
    }

    /**
     * Returns null when the file is absent, when deserializing fails for any reason, or when the
     * stored response reports a webServiceVersion below the minWebServiceVersion resource, so such
     * data is dropped rather than shown.
     */
    public GamesResponse getGamesResponseFromCache(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File file = new File(context.getCacheDir(), GAMES_RESPONSE_CACHE_FILE);
            if (!file.exists())
                return null;
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            GamesResponse gamesResponse = (GamesResponse) ois.readObject();
            int webServiceVersion = gamesResponse.webServiceVersion;
            int minWebServiceVersion = context.getResources().getInteger(R.integer.minWebServiceVersion);
            if (webServiceVersion >= minWebServiceVersion)
                return gamesResponse;
            else return null;
        } catch (Exception e) {
            // Any failure, such as a corrupt file or a class that no longer matches, is logged and
            // treated as having no cache.
            factory.getLogManager().logToFile(context, "Failed to load games from cache file");
            e.printStackTrace();
            return null;
        } finally {
            // clean up
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setGamesResponse(GamesResponse gamesResponse) {
        synchronized (lock) {
            this.gamesResponse = gamesResponse;
        }
    }

    /**
     * Does nothing when there is no response, leaving any existing file as it was; holding the
     * lock keeps the response from being replaced while it is written.
     */
    private void cacheGamesResponse(Context context) {
        // cache the games to a file
        synchronized (lock) {
            if (hasGamesResponse(context))
                factory.writeObjectToFile(context, new File(context.getCacheDir(), GAMES_RESPONSE_CACHE_FILE), getGamesResponse(context));
        }
    }

    /**
     * If loading throws, for example with NoTeamsSelectedException or on an HTTP error, the cache
     * write is skipped and the exception reaches the caller.
     */
    public void update(Context context) throws Exception {
        // load new data from scores web service
        loadFromWebService(context);

        // cache the new data to a file
        cacheGamesResponse(context);
    }

    private void loadFromWebService(Context context) throws Exception {
        // initialize the xml parser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // don't resolve external entities
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        GetGamesResponseXMLHandler getGamesResponseHandler = new GetGamesResponseXMLHandler();
        xr.setContentHandler(getGamesResponseHandler);

        // request the data from the scores web service
        InputStream inputStream = requestData(context);

        // parse the xml; closing the stream releases the connection
        try {
            // A parse exception propagates before setGamesResponse, leaving the previous response
            // in place.
            xr.parse(new InputSource(inputStream));
        } finally {
            StreamUtil.closeStream(inputStream);
        }

        // get the previous game responses
        cachedGamesResponse = getGamesResponse(context);

        // get the new one from the web service
        setGamesResponse(getGamesResponseHandler.getGamesResponse);

        synchronized (lock) {
            if (hasGamesResponse(context)) {
                for (GamesResponse.Widget newWidget : getGamesResponse(context).widgets) {
                    GamesResponse.Widget cachedWidget = null;

                    // Without a previous response, or a previous widget with the same id, games
                    // get logos but no previousData.
                    if (cachedGamesResponse != null)
                        cachedWidget = cachedGamesResponse.widgets.find(newWidget.appWidgetId);

                    // post-process new games
                    for (Game newGame : newWidget.games) {
                        newGame.homeLogo = factory.getLogoManager().getTeamLogo(context, newGame.homeTeamID, newGame.homeLogoUrl);
                        newGame.awayLogo = factory.getLogoManager().getTeamLogo(context, newGame.awayTeamID, newGame.awayLogoUrl);
                        if (cachedWidget != null) {
                            try {
                                // remember previous data
                                if (newGame.inProgress(false) || newGame.finished()) {
                                    // previous game record
                                    for (Game cachedGame : cachedWidget.games) {
                                        // Only earlier records that were also in progress or
                                        // finished are linked, and only the first one sameGame
                                        // accepts.
                                        if ((cachedGame.inProgress(false) || cachedGame.finished()) && newGame.sameGame(cachedGame)) {
                                            newGame.previousData = cachedGame;
                                            break;
                                        }
                                    }
                                    if (newGame.previousData != null) {
                                        // Removing the matched record from the previous widget's
                                        // list keeps it from being linked to a second new game.
                                        cachedWidget.games.remove(newGame.previousData);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure on one game is logged and the loop goes on with the
                                // next game.
                                factory.getLogManager().logToFile(context, "Game post-process exception:\n" + StackTraceUtil.getStackTrace(e));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the open response body of a 200 reply; the caller must close it, which also releases
     * the connection.
     */
    private InputStream requestData(Context context) throws Exception {
        // build the request URL
        int[] appWidgetIds = factory.getWidgetIds(context);

        PreferencesManager prefsManager = factory.getPreferencesManager();

        HashMap<String, String> nameValuePairs = new HashMap<>();

        // This key is always present, so the map holds more than one entry only if at least one
        // widget added its team keys below.
        nameValuePairs.put("appWidgetIds", StringUtil.join(appWidgetIds, ","));

        for (int appWidgetId : appWidgetIds) {
            String teamsQueryString = prefsManager.getTeamsQueryString(context, ScoresWidgetConstants.MAX_TEAMS, true, appWidgetId);
            // A widget whose team query string is null or blank adds no keys and is marked as
            // having no teams.
            if (teamsQueryString != null && teamsQueryString.trim().length() > 0) {
                nameValuePairs.put("appWidgetId" + appWidgetId, teamsQueryString);
                nameValuePairs.put("teamnametype" + appWidgetId, String.valueOf(prefsManager.getTeamNameType(context, appWidgetId)));
                nameValuePairs.put("collegeteamnametype" + appWidgetId, String.valueOf(prefsManager.getCollegeTeamNameType(context, appWidgetId)));
                String sourceSportsFilter = prefsManager.getSourceSportsFilter(context, appWidgetId);
                if (sourceSportsFilter != null && sourceSportsFilter.length() > 0)
                    nameValuePairs.put("sourcesportsfilter" + appWidgetId, sourceSportsFilter);
                hasTeamsSelectedByWidget.put(appWidgetId, true);
            } else {
                hasTeamsSelectedByWidget.put(appWidgetId, false);
            }
        }

        // if no teams are selected then don't bother contacting the server
        if (nameValuePairs.size() <= 1) {
            clearAllGames(context);
            throw new NoTeamsSelectedException();
        }

        // Integer division turns the current zone offset, daylight saving included, into whole
        // hours, truncating toward zero, so any part-hour remainder is dropped.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / TimeSpan.MILLISECONDS_IN_HOUR;
        nameValuePairs.put("offset", String.valueOf(offset));

        int gamesPerTeam = prefsManager.getGamesPerTeam(context);
        nameValuePairs.put("gamesperteam", String.valueOf(gamesPerTeam));

        if (prefsManager.getTeamRankDisplayType(context) == ScoresWidgetConstants.TEAMRANKDISPLAY_NEXTTOTEAMNAME)
            nameValuePairs.put("showrankings", "1");
        else
            nameValuePairs.put("showrankings", "0");

        nameValuePairs.put("realteamlogos", "1");

        // The install ID is sent only when it is not null.
        if (factory.getVerifyLicenseManager().getInstallID(context) != null)
            nameValuePairs.put("installid", String.valueOf(factory.getVerifyLicenseManager().getInstallID(context)));

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionNumber = packageInfo.versionCode;
            nameValuePairs.put("versioncode", String.valueOf(versionNumber));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        // The pattern of the user's locale date format is sent only when the platform returns a
        // SimpleDateFormat.
        if (dateFormat instanceof SimpleDateFormat) {
            nameValuePairs.put("dateformat", ((SimpleDateFormat) dateFormat).toPattern());
        }

        URI uri = new URI(factory.getScoresWidgetServerUrl(context, R.string.gamesUrl));

        Log.d(TAG, "loadNewData(): uri = " + uri);

        HttpURLConnection connection = WebUtil.sendPostRequest(uri.toString(), nameValuePairs, context.getString(R.string.userAgent), 15);

        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();
        // On any status other than 200 the connection is dropped here, since no body is read
        // before the exceptions below.
        if (responseCode != HttpURLConnection.HTTP_OK) connection.disconnect();

        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                throw new Exception(String.format("The scores server returned an error: %s", responseMessage));
            default:
                throw new Exception(String.format("A %s response was returned instead of a 200 OK", responseCode));
        }

        return connection.getInputStream();
    }

    /**
     * Empties the previous response's contents but keeps the object, so the field stays non-null.
     */
    public void clearCachedGames() {
        if (cachedGamesResponse != null)
            cachedGamesResponse.clear();
    }

    /**
     * Clears the current response in place rather than setting it to null, so cacheGamesResponse
     * then overwrites the file with an empty response.
     */
    public void clearAllGames(Context context) {
        synchronized (lock) {
            if (gamesResponse != null)
                gamesResponse.clear();
        }
        clearCachedGames();
        cacheGamesResponse(context);
    }

    public boolean gamesInProgress(Context context) {
        synchronized (lock) {
            GamesResponse gamesResponse = getGamesResponse(context);
            if (gamesResponse != null) {
                for (GamesResponse.Widget widget : gamesResponse.widgets) {
                    for (Game game : widget.games) {
                        if (game.inProgress(true)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public Calendar nextScheduledGameTime(Context context) {
        synchronized (lock) {
            GamesResponse gamesResponse = getGamesResponse(context);
            // Returns null when the response has no next scheduled game; the Calendar returned
            // uses the default time zone.
            if (gamesResponse.nextScheduledGameUtc != null) {
                Calendar nextScheduledGameDateCal = Calendar.getInstance();
                nextScheduledGameDateCal.set(gamesResponse.nextScheduledGameUtc.getYear(), gamesResponse.nextScheduledGameUtc.getMonth(), gamesResponse.nextScheduledGameUtc.getDate());
                nextScheduledGameDateCal.setTime(gamesResponse.nextScheduledGameUtc);
                return nextScheduledGameDateCal;
            }
            return null;
        }
    }

    public Boolean isAtLeastOneGameHighlighted(Context context) {
        synchronized (lock) {
            if (getGamesResponse(context) != null) {
                for (GamesResponse.Widget widget : getGamesResponse(context).widgets) {
                    for (Game game : widget.games) {
                        if (game.highlight())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends the result of clone() for each of the widget's games to the caller's list rather
     * than the instances held in the response; nothing is added when there is no response or no
     * widget with that id.
     */
    public void copyTo(Context context, int widgetId, Games games) {
        synchronized (lock) {
            GamesResponse gamesResponse = getGamesResponse(context);
            if (gamesResponse != null) {
                GamesResponse.Widget gamesResponseWidget = gamesResponse.widgets.find(widgetId);
                if (gamesResponseWidget != null) {
                    for (Game game : gamesResponseWidget.games) {
                        games.add(game.clone());
                    }
                }
            }
        }
    }

    public boolean hasGamesResponse(Context context) {
        return getGamesResponse(context) != null;
    }

    public int getGameCount(Context context) {
        GamesResponse gamesResponse = getGamesResponse(context);
        int count = 0;
        if (gamesResponse != null) {
            for (GamesResponse.Widget widget : gamesResponse.widgets) {
                count += widget.games.size();
            }
        }
        return count;
    }

    public Game getGameAt(Context context, int widgetId, int position) {
        synchronized (lock) {
            Games games = getWidgetGames(context, widgetId);
            return games != null ? games.get(position) : null;
        }
    }

    /**
     * Moves each game whose justFinished() is true to the front of its widget's list, keeping
     * those games in their original relative order and the others in theirs.
     */
    public void sortGames(Context context) {
        synchronized (lock) {
            GamesResponse gamesResponse = getGamesResponse(context);
            if (gamesResponse == null)
                return;

            for (GamesResponse.Widget widget : gamesResponse.widgets) {
                Games games = widget.games;
                if (games.size() < 2)
                    continue;
                // lastPosition counts the games already moved to the front, so the scan stops
                // before reaching them. Example: [A, B*, C, D*] with * just finished: x=3 moves D
                // giving [D, A, B, C], lastPosition 1; C stays, x=2 moves B giving [B, D, A, C],
                // lastPosition 2; A stays and x drops to 1, ending the loop.
                int lastPosition = 0;
                int x = games.size() - 1;
                // moving a game to the front shifts the next one to check into position x
                while (x >= lastPosition) {
                    Game game = games.get(x);
                    if (game.justFinished()) {
                        games.remove(x);
                        games.add(0, game);
                        lastPosition += 1;
                    } else {
                        x--;
                    }
                }
            }
        }
    }

    /**
     * Returns the live list held in the response, not a copy, or null when there is no response or
     * no widget with that id.
     */
    public Games getWidgetGames(Context context, int appWidgetId) {
        GamesResponse gamesResponse = getGamesResponse(context);
        if (gamesResponse != null) {
            GamesResponse.Widget widget = gamesResponse.widgets.find(appWidgetId);
            if (widget != null)
                return widget.games;
        }
        return null;
    }

    public boolean hasSelectedTeams(int appWidgetId) {
        return hasTeamsSelectedByWidget.get(appWidgetId, false);
    }

    public UpdateAvailable getUpdateAvailable(Context context) {
        GamesResponse gamesResponse = getGamesResponse(context);
        if (gamesResponse != null)
            return gamesResponse.updateAvailable;
        return null;
    }
}
