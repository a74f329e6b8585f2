package com.sytezo.frameworks.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.sytezo.frameworks.common.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as text, in the device's formats unless the name says otherwise.
 */
public class DateTimeUtil {
    public static String nowJustTime(Context context) {
        return DateFormat.getTimeFormat(context).format(new Date());
    }

    public static String nowDateTime(Context context) {
        return formatDateTime(context, new Date());
    }

    public static String formatDateTime(Context context, Calendar calendar) {
        return formatDateTime(context, calendar.getTime());
    }

    /**
     * The device's date format, a space and its time format.
     */
    public static String formatDateTime(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * For example "Mar 5 7:30 PM", whatever the device's locale.
     */
    public static String formatDateTimeNoYearNoSecondsUS(Calendar calendar) {
        return new SimpleDateFormat("MMM d h:mm a", Locale.US).format(calendar.getTime());
    }

    public static Double millisecondsToHours(long milliseconds) {
        return (double) milliseconds / TimeSpan.MILLISECONDS_IN_HOUR;
    }
}
