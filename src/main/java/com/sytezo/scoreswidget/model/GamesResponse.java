/*
 * Carries one games response: the next scheduled game time as a string and as a Date, the list of
 * widgets each holding its own Games, an optional update notice, and the web service version.
 */
package com.sytezo.scoreswidget.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class GamesResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String nextScheduledGameUtcString;
    public Date nextScheduledGameUtc = null;
    public final Widgets widgets = new Widgets();
    public UpdateAvailable updateAvailable = null;
    public int webServiceVersion = 0;

    /**
     * Empties each widget's game list before dropping the widgets, so any Games list still held
     * elsewhere is emptied too.
     */
    public void clear() {
        // First clear the individual widget games (list of Game objects). 
        for (Widget gamesWidget : this.widgets) {
            gamesWidget.games.clear();
        }

        //then clear the overall widgets list
        this.widgets.clear();
    }

    public static class Widgets extends ArrayList<Widget> {

        private static final long serialVersionUID = 1L;

        /**
         * Linear scan for the widget with this app widget id. The first match wins if ids repeat,
         * and null is returned when none matches.
         */
        public Widget find(int widgetId) {
            Widget found = null;

            for (Widget widget : this) {
                if (widget.appWidgetId == widgetId) {
                    found = widget;
                    break;
                }
            }

            return found;
        }
    }

    @SuppressWarnings("serial")
    public static class Widget implements Serializable {

        private static final long serialVersionUID = 1L;

        public int appWidgetId;
        public final Games games = new Games();

    }
}
