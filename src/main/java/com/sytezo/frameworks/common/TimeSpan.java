/*
 * Stores a single millisecond count, filled by each constructor from a calendar's time of day, a
 * raw value or hours and minutes; every getter derives its result from that count.
 */
package com.sytezo.frameworks.common;

import java.util.Calendar;

/**
 * TimeSpan is a helper class that represents a period of time.
 * It can be used for either a duration or times of day.
 *
 */
public class TimeSpan {

    //Constants for Conversion
    public static final int MILLISECONDS_IN_SECOND = 1000;
    public static final int MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * 60;
    public static final int MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * 60;
    /**
     * Multiplied in int arithmetic, which holds 86,400,000, then widened to long.
     */
    public static final long MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * 24;
    public static final int HOURS_IN_DAY = 24;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int SECONDS_IN_MINUTE = 60;

    private long totalMilliseconds = 0;

    public TimeSpan(Calendar calendarTime) {
        // Only the time-of-day fields are read, so 14:30:05.250 gives 52,205,250 whatever the
        // date.
        totalMilliseconds = calendarTime.get(Calendar.HOUR_OF_DAY) * MILLISECONDS_IN_HOUR +
                calendarTime.get(Calendar.MINUTE) * MILLISECONDS_IN_MINUTE +
                calendarTime.get(Calendar.SECOND) * MILLISECONDS_IN_SECOND +
                calendarTime.get(Calendar.MILLISECOND);
    }

    public TimeSpan(long milliseconds) {
        this.totalMilliseconds = milliseconds;
    }

    public TimeSpan(int hour, int minute) {
        // Example: 2 hours 15 minutes gives 135 * 60 * 1000 = 8,100,000.
        totalMilliseconds = (hour * MINUTES_IN_HOUR + minute) * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND;
    }

    public int getHours() {
        // The fractional total wraps at 24 and then truncates, so 26.5 total hours returns 2.
        return (int) (getTotalHours() % HOURS_IN_DAY);
    }

    public int getMinutes() {
        // Likewise 90.5 total minutes wraps to 30.5 and returns 30.
        return (int) (getTotalMinutes() % MINUTES_IN_HOUR);
    }

    public double getTotalHours() {
        return (double) totalMilliseconds / MILLISECONDS_IN_HOUR;
    }

    public double getTotalMinutes() {
        return (double) totalMilliseconds / MILLISECONDS_IN_MINUTE;
    }

    public double getTotalSeconds() {
        return (double) totalMilliseconds / MILLISECONDS_IN_SECOND;
    }

    public long getTotalMilliseconds() {
        return totalMilliseconds;
    }
}
