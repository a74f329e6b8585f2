/*
 * Builds a SupportedSports list from SAX events, taking sport, team and source-sport data from
 * attributes on start tags. Each SupportedSport is added as soon as it opens and stays current
 * until the next one, so later SupportedTeam and SourceSport tags attach to the most recent sport.
 * Element text is read only for WebServiceVersion. Element names are matched exactly,
 * case-sensitively.
 */
package com.sytezo.scoreswidget.xml;

import com.sytezo.scoreswidget.model.SourceSport;
import com.sytezo.scoreswidget.model.SupportedSport;
import com.sytezo.scoreswidget.model.SupportedSports;
import com.sytezo.scoreswidget.model.SupportedTeam;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SupportedTeamsXMLHandler extends DefaultHandler {

    public final SupportedSports supportedSports;
    private SupportedSport currentSupportedSport;
    private String currentValue;

    public SupportedTeamsXMLHandler() {
        supportedSports = new SupportedSports();
        currentSupportedSport = null;
        currentValue = "";
    }

    // Start of element
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        currentValue = "";

        switch (localName) {
            case "SupportedSport":
                // Never reset on an end tag, so a team or source sport appearing after a sport
                // closes still attaches to that last sport.
                currentSupportedSport = new SupportedSport();
                currentSupportedSport.sportID = attributes.getValue("SportID");
                currentSupportedSport.displayName = attributes.getValue("Name");
                try {
                    // A missing attribute comes back as null, which parseBoolean turns into false.
                    currentSupportedSport.hasTrending = Boolean.parseBoolean(attributes.getValue("HasTrending"));
                } catch (Exception ignored) {
                    currentSupportedSport.hasTrending = false;
                }
                try {
                    currentSupportedSport.hasAPTop25 = Boolean.parseBoolean(attributes.getValue("HasAPTop25"));
                } catch (Exception ignored) {
                    currentSupportedSport.hasAPTop25 = false;
                }
                // Visible is assigned only when the attribute is present; otherwise the sport
                // keeps its own default.
                String value = attributes.getValue("Visible");
                if (value != null) {
                    currentSupportedSport.visible = Boolean.parseBoolean(value);
                }
                // Added on the start tag, before its children arrive, so it appears in the list
                // even if it has no teams.
                supportedSports.add(currentSupportedSport);
                break;
            case "SupportedTeam":
                // Teams only belong to an enclosing SupportedSport
                if (currentSupportedSport != null) {
                    SupportedTeam supportedTeam = new SupportedTeam();
                    supportedTeam.teamID = attributes.getValue("TeamID");
                    supportedTeam.displayName = attributes.getValue("LocationName");
                    supportedTeam.supportedSport = currentSupportedSport;
                    // The value declared in the SupportedSport case is in scope for the whole
                    // switch block; it is assigned here before use, so this case does not depend
                    // on that one having run.
                    value = attributes.getValue("Visible");
                    if (value != null) {
                        supportedTeam.visible = Boolean.parseBoolean(value);
                    }
                    currentSupportedSport.add(supportedTeam);
                }
                break;
            case "SourceSport":
                // Source sports without an enclosing sport are dropped, like teams.
                if (currentSupportedSport != null) {
                    SourceSport sourceSport = new SourceSport();
                    sourceSport.sourceSportID = attributes.getValue("SourceSportID");
                    sourceSport.name = attributes.getValue("Name");
                    // Date bounds are kept as the raw attribute strings and are not parsed.
                    sourceSport.minDateUtc = attributes.getValue("MinDateUtc");
                    sourceSport.maxDateUtc = attributes.getValue("MaxDateUtc");
                    currentSupportedSport.sourceSports.add(sourceSport);
                }
                break;
            default:
                break;
        }
    }

    // End of element
    @Override
    public void endElement(String uri, String localName, String name) {
        try {
            if (localName.equals("WebServiceVersion")) {
                // A non-numeric version throws NumberFormatException out of endElement, since only
                // the finally block follows.
                supportedSports.webServiceVersion = Integer.parseInt(currentValue);
            }
        } finally {
            currentValue = null;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Text may arrive in several chunks, so it is appended rather than replaced.
        currentValue += new String(ch, start, length);
    }
}
