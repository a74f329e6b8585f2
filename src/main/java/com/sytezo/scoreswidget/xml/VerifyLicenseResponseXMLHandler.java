/*
 * Fills one VerifyLicenseResponse from SAX events, reading only the text of InstallID and Error
 * elements at any depth. characters appends text into currentValue, which is reset on each start
 * and end tag, and endElement hands that text to the response's setters. getResponse returns the
 * object being filled, so read it only after the parse ends.
 */
package com.sytezo.scoreswidget.xml;

import com.sytezo.scoreswidget.model.VerifyLicenseResponse;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class VerifyLicenseResponseXMLHandler extends DefaultHandler {

    private final VerifyLicenseResponse response;
    String currentElement;
    String currentValue;

    public VerifyLicenseResponseXMLHandler() {
        response = new VerifyLicenseResponse();
        currentElement = null;
        currentValue = "";
    }

    // Start of element
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        currentElement = localName;
        currentValue = "";
    }

    // End of element
    @Override
    public void endElement(String uri, String localName, String name) {
        try {
            if (localName.equalsIgnoreCase("InstallID")) {
                try {
                    // "42" sets 42; empty or non-numeric text such as "abc" fails the parse and
                    // sets null instead.
                    response.setScoresWidgetInstallID(Integer.parseInt(currentValue));
                } catch (Exception ignored) {
                    response.setScoresWidgetInstallID(null);
                }
            }
            else if (localName.equalsIgnoreCase("Error")) {
                // The error text is passed on exactly as received, including any surrounding
                // whitespace.
                response.setError(currentValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            currentElement = null;
            currentValue = "";
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Appends because SAX may split one element's text across several calls.
        currentValue += new String(ch, start, length);
    }

    public VerifyLicenseResponse getResponse() {
        return response;
    }
}
