/*
 * Plain holder for a source sport's id and name and its date bounds, kept as UTC strings.
 */
package com.sytezo.scoreswidget.model;

public class SourceSport {

    public String sourceSportID;
    public String name;
    public String maxDateUtc;
    public String minDateUtc;
}
