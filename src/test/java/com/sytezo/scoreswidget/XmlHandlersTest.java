/*
 * Feeds hand-written XML to the games-response and license SAX handlers and to the supported-teams
 * file parser. The inputs check how each treats escaped entities, empty elements, unparsable
 * numbers and dates, and elements outside their expected parent. The parse helper drives a handler
 * through a namespace-aware JAXP parser and returns it, so the caller reads the result from the
 * handler. The teams XML instead goes through the app's own parseFile from a file.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sytezo.scoreswidget.model.Game;
import com.sytezo.scoreswidget.model.GamesResponse;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.VerifyLicenseResponse;
import com.sytezo.scoreswidget.xml.GetGamesResponseXMLHandler;
import com.sytezo.scoreswidget.xml.VerifyLicenseResponseXMLHandler;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

public class XmlHandlersTest extends ScoresTestBase {

    @Test
    public void gamesResponseEdgeCases() throws Exception {
        // The first game mixes escaped entities, empty elements and a non-numeric HomeScore; the
        // second has an unparsable date. This lets each field's fallback be checked separately.
        GamesResponse response = parse(new GetGamesResponseXMLHandler(), "<GamesResponse><WebServiceVersion>5</WebServiceVersion>"
                + "<NextScheduledGameUtc></NextScheduledGameUtc><Widget><AppWidgetId>3</AppWidgetId><Game>"
                + "<HomeTeamID>A&amp;M</HomeTeamID><Home></Home><DateAndTimeUtc>2024-03-01T18:30:00Z</DateAndTimeUtc>"
                + "<CaptionFormat>NST 24  &lt;b&gt;Alder &amp; Maple 31&lt;/b&gt;</CaptionFormat><Possession></Possession>"
                + "<HomeScore>x</HomeScore><AwayScore>24</AwayScore></Game><Game><DateAndTimeUtc>soon</DateAndTimeUtc>"
                + "<AwayRecord>7-3</AwayRecord></Game></Widget><UpdateAvailable><VersionCode>200</VersionCode>"
                + "<VersionName>2.0.0</VersionName><ForceUpdate>true</ForceUpdate></UpdateAvailable></GamesResponse>").getGamesResponse;
        assertEquals(5, response.webServiceVersion);
        assertNull(response.nextScheduledGameUtc); // no game scheduled
        // find(3) looks the widget up by its AppWidgetId of 3.
        Game game = response.widgets.find(3).games.get(0);
        assertEquals("A&M", game.homeTeamID);
        // Entities come back decoded, so the escaped tags become literal b tags, and the double
        // space is kept as written.
        assertEquals("NST 24  <b>Alder & Maple 31</b>", game.captionFormat);
        assertTrue(game.home); // empty text keeps the default
        assertNull(game.possession);
        assertEquals(1709317800000L, game.dateAndTimeUtc.getTime()); // UTC
        assertEquals(24, game.awayScore); // read after the bad home score
        Game second = response.widgets.find(3).games.get(1);
        // "soon" cannot be parsed, so the date stays null while the rest of that game, such as
        // AwayRecord, is still read.
        assertNull(second.dateAndTimeUtc);
        assertEquals("7-3", second.awayRecord);
        // UpdateAvailable follows the closed Widget element and fills its own object with an int,
        // a string and a boolean.
        assertEquals(200, response.updateAvailable.versionCode);
        assertEquals("2.0.0", response.updateAvailable.versionName);
        assertTrue(response.updateAvailable.forceUpdate);
    }

    @Test
    public void teamsListAndLicenseEdgeCases() throws Exception {
        // parseFile reads a file, so the XML is first written into the app's files directory.
        File file = new File(context.getFilesDir(), "teams.xml");
        // Layout under test: a team before any sport, a sport with a source sport and two teams
        // (one hidden), a self-closing hidden sport, and a team after it.
        Files.writeString(file.toPath(), "<SupportedTeams><WebServiceVersion>5</WebServiceVersion>"
                + "<SupportedTeam TeamID=\"X\" LocationName=\"Stray\"/>"
                + "<SupportedSport SportID=\"ncaaf\" Name=\"College Football\" HasAPTop25=\"true\">"
                + "<SourceSport SourceSportID=\"20\" Name=\"Northern\"/>"
                + "<SupportedTeam TeamID=\"A&amp;M\" LocationName=\"Alder &amp; Maple\"/>"
                + "<SupportedTeam TeamID=\"OLD\" LocationName=\"Old Mill\" Visible=\"false\"/></SupportedSport>"
                + "<SupportedSport SportID=\"nba\" Name=\"Basketball\" Visible=\"false\"/>"
                + "<SupportedTeam TeamID=\"RIV\" LocationName=\"Riverton\"/></SupportedTeams>");
        SupportedSports sports = factory.getSupportedTeamsProvider().parseFile(context, file);
        assertEquals(5, sports.webServiceVersion);
        // Only SupportedSport elements count, so the stray teams do not change the size of 2.
        assertEquals(2, sports.size());
        assertTrue(sports.get(0).visible && sports.get(0).hasAPTop25);
        assertEquals("20", sports.findSourceSport("20").sourceSportID);
        // Finding "a&m" returns the team whose id is "A&M", so this lookup ignores case.
        assertEquals("Alder & Maple", sports.findTeam("a&m").displayName);
        // A team with no Visible attribute counts as visible.
        assertTrue(sports.findTeam("A&M").visible);
        assertFalse(sports.findTeam("OLD").visible);
        assertNull(sports.findTeam("X")); // outside any sport
        // Visible="false" hides the sport, and the missing HasAPTop25 reads as false.
        assertFalse(sports.get(1).visible || sports.get(1).hasAPTop25);
        assertEquals(sports.get(1), sports.findTeam("RIV").supportedSport); // after the sport's end tag

        // "n/a" is not a number, so the install id is null, while an empty Error element gives ""
        // rather than null.
        VerifyLicenseResponse license = parse(new VerifyLicenseResponseXMLHandler(),
                "<VerifyLicenseResponse><InstallID>n/a</InstallID><Error></Error></VerifyLicenseResponse>").getResponse();
        assertNull(license.getInstallID());
        assertEquals("", license.getError());
        // With no Error element at all the error stays null, so an absent element and an empty one
        // can be told apart.
        license = parse(new VerifyLicenseResponseXMLHandler(),
                "<VerifyLicenseResponse><InstallID>42</InstallID></VerifyLicenseResponse>").getResponse();
        assertEquals(Integer.valueOf(42), license.getInstallID());
        assertNull(license.getError());
    }

    /** Parses as the app does: namespace-aware, as Android's parser is. */
    private static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
        // A default JAXP factory is not namespace-aware, and SAX may then pass an empty localName;
        // turning awareness on matches what Android's parser gives the handlers.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }
}
