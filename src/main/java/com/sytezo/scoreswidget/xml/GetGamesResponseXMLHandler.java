/*
 * Builds a GamesResponse from a SAX stream of game XML. startElement creates Widget, Game and
 * UpdateAvailable objects, characters accumulates element text in currentValue, and endElement
 * assigns that text to fields of whichever object is open, chosen by element name. The open
 * widget, game and update objects act as a nesting cursor shared by the three callbacks. Number
 * and date parse failures are logged and swallowed, so one bad value leaves its field unchanged
 * and parsing goes on.
 */
package com.sytezo.scoreswidget.xml;

import android.util.Log;

import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.GamesResponse;
import com.sytezo.scoreswidget.model.UpdateAvailable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GetGamesResponseXMLHandler extends DefaultHandler {

    private static final String TAG = GetGamesResponseXMLHandler.class.getCanonicalName();

    /**
     * The result object, filled in place during parsing; read it once the parse has finished.
     */
    public final GamesResponse getGamesResponse;
    private String currentValue;
    /**
     * Set on a start tag and cleared on the matching end tag, so null means the parser is outside
     * that element.
     */
    private GamesResponse.Widget currentWidget;
    private Game currentGame;
    private UpdateAvailable updateAvailable;
    /**
     * The quotes make 'Z' a literal character rather than a zone pattern, so the UTC zone set on
     * the formatter is what makes parsed times UTC. SimpleDateFormat keeps internal state, so one
     * handler should not parse on several threads at once.
     */
    private final SimpleDateFormat sdf;

    public GetGamesResponseXMLHandler() {
        getGamesResponse = new GamesResponse();
        currentValue = "";
        currentWidget = null;
        currentGame = null;
        updateAvailable = null;
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Start of element
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // Starting fresh drops text left over from the previous element or from whitespace between
        // tags.
        currentValue = "";

        // Matching uses localName, the name without any prefix, and ignores case.
        if (localName.equalsIgnoreCase("Widget")) {
            currentWidget = new GamesResponse.Widget();
            getGamesResponse.widgets.add(currentWidget);
        } else if (localName.equalsIgnoreCase("Game")) {
            currentGame = new Game();
            // A Game must sit inside a Widget: otherwise currentWidget is null and this add
            // throws, and startElement does not catch it.
            currentWidget.games.add(currentGame);
        } else if (localName.equalsIgnoreCase("UpdateAvailable")) {
            // Held aside and attached to the response only when its end tag arrives.
            updateAvailable = new UpdateAvailable();
        }
    }

    // End of element
    @Override
    public void endElement(String uri, String localName, String name) {
        try {
            // While an UpdateAvailable is open, every end tag is routed here, so elements nested
            // in it never reach the widget or game branches.
            if (updateAvailable != null) {
                if (localName.equalsIgnoreCase("UpdateAvailable")) {
                    getGamesResponse.updateAvailable = updateAvailable;
                    updateAvailable = null;
                } else if (localName.equalsIgnoreCase("ApkUrl")) {
                    updateAvailable.apkUrl = currentValue;
                } else if (localName.equalsIgnoreCase("ForceUpdate")) {
                    updateAvailable.forceUpdate = Boolean.parseBoolean(currentValue);
                } else if (localName.equalsIgnoreCase("VersionCode")) {
                    // A non-numeric VersionCode throws NumberFormatException, caught below, and
                    // versionCode keeps its default.
                    updateAvailable.versionCode = Integer.parseInt(currentValue);
                } else if (localName.equalsIgnoreCase("VersionName")) {
                    updateAvailable.versionName = currentValue;
                }
            }
            else if (localName.equalsIgnoreCase("Widget")) {
                currentWidget = null;
            } else if (localName.equalsIgnoreCase("Game")) {
                currentGame = null;
            } else if (localName.equalsIgnoreCase("WebServiceVersion")) {
                getGamesResponse.webServiceVersion = Integer.parseInt(currentValue);
            } else if ((currentWidget == null) && localName.equalsIgnoreCase("NextScheduledGameUtc")) {
                if (!StringUtil.isNullOrEmpty(currentValue)) {
                    getGamesResponse.nextScheduledGameUtcString = currentValue;
                    getGamesResponse.nextScheduledGameUtc = sdf.parse(currentValue);
                }
            } else if (currentWidget != null){
                // AppWidgetId is checked before game fields, so it sets the widget's id even while
                // a Game is open.
                if (localName.equalsIgnoreCase("AppWidgetId")) {
                    currentWidget.appWidgetId = Integer.parseInt(currentValue);
                } else if (currentGame != null) {
                    handleGame(localName);
                }
            }
        } catch (ParseException | NumberFormatException e) {
            Log.d(TAG, Objects.requireNonNull(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so the next element never sees
            // stale text.
            currentValue = "";
        }
    }

    /**
     * Maps one closing tag inside a Game onto the matching Game field; names that match nothing
     * are ignored. Text that StringUtil.hasValue rejects is skipped, so the field keeps what it
     * had.
     */
    private void handleGame(String localName) throws ParseException {
        if (!StringUtil.hasValue(currentValue)) {
            return;
        }

        if (localName.equalsIgnoreCase("HomeTeamID")) {
            currentGame.homeTeamID = currentValue;
        } else if (localName.equalsIgnoreCase("AwayTeamID")) {
            currentGame.awayTeamID = currentValue;
        } else if (localName.equalsIgnoreCase("Home")) {
            // parseBoolean yields true only for "true" in any case: "True" gives true, "yes" gives
            // false.
            currentGame.home = Boolean.parseBoolean(currentValue);
        } else if (localName.equalsIgnoreCase("DateAndTimeUtc")) {
            // A ParseException here propagates to endElement, which logs it and leaves
            // dateAndTimeUtc unset.
            currentGame.dateAndTimeUtc = sdf.parse(currentValue);
        } else if (localName.equalsIgnoreCase("SportID")) {
            currentGame.sportID = currentValue;
        } else if (localName.equalsIgnoreCase("GameState")) {
            // The GameState element fills gameStateCaption, not a field of the same name.
            currentGame.gameStateCaption = currentValue;
        } else if (localName.equalsIgnoreCase("CaptionFormat")) {
            currentGame.captionFormat = currentValue;
        } else if (localName.equalsIgnoreCase("HomeScore")) {
            // Plain integers only: "12" becomes 12, while "12.0" throws NumberFormatException,
            // caught in endElement, and the score keeps its previous value.
            currentGame.homeScore = Integer.parseInt(currentValue);
        } else if (localName.equalsIgnoreCase("AwayScore")) {
            currentGame.awayScore = Integer.parseInt(currentValue);
        } else if (localName.equalsIgnoreCase("HomeLogo")) {
            currentGame.homeLogoUrl = currentValue;
        } else if (localName.equalsIgnoreCase("AwayLogo")) {
            currentGame.awayLogoUrl = currentValue;
        } else if (localName.equalsIgnoreCase("HomeSpeechName")) {
            currentGame.homeSpeechName = currentValue;
        } else if (localName.equalsIgnoreCase("AwaySpeechName")) {
            currentGame.awaySpeechName = currentValue;
        } else if (localName.equalsIgnoreCase("SpeechCaption")) {
            currentGame.speechCaption = currentValue;
        } else if (localName.equalsIgnoreCase("GameUrl")) {
            currentGame.gameUrl = currentValue;
        } else if (localName.equalsIgnoreCase("Possession")) {
            currentGame.possession = currentValue;
        } else if (localName.equalsIgnoreCase("HomeTeamRank")) {
            currentGame.homeTeamRank = Integer.parseInt(currentValue);
        } else if (localName.equalsIgnoreCase("AwayTeamRank")) {
            currentGame.awayTeamRank = Integer.parseInt(currentValue);
        } else if (localName.equalsIgnoreCase("HomeRecord")) {
            currentGame.homeRecord = currentValue;
        } else if (localName.equalsIgnoreCase("AwayRecord")) {
            currentGame.awayRecord = currentValue;
        } else if (localName.equalsIgnoreCase("HomeSide")) {
            currentGame.homeSide = currentValue;
        } else if (localName.equalsIgnoreCase("HomeSeriesRecord")) {
            currentGame.homeSeriesRecord = currentValue;
        } else if (localName.equalsIgnoreCase("AwaySeriesRecord")) {
            currentGame.awaySeriesRecord = currentValue;
        } else if (localName.equalsIgnoreCase("Data")) {
            currentGame.data = currentValue;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        currentValue += new String(ch, start, length);
    }
}
