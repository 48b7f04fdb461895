/*
 * Converts between Date objects and strings using a given pattern and the device's default locale,
 * optionally in UTC instead of the device time zone. Two shared pattern constants are provided for
 * server timestamps and chat message times.
 */
package com.meltador.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to convert between dates and strings
 */

public class ConversionUtils {
    public static final String SERVER_DATETIME_FORMAT   = "yyyy-MM-dd HH:mm:ss";
    /**
     * The hh and a fields give a 12-hour clock with an AM/PM marker, so 14:05 prints as 02:05 PM
     * in English locales.
     */
    public static final String CHAT_MESSAGE_TIME_FORMAT = "MM-dd hh:mm a";

    public static String convertDateToString( Date date, String format, boolean timeZoneUtc ) {
        String          ret = "";
        if ( date == null)
            return ret;

        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // threads.
        SimpleDateFormat    dateFormat = new SimpleDateFormat( format, Locale.getDefault() );
        if ( timeZoneUtc ) {
            dateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
        }

        ret = dateFormat.format( date );

        return ret;
    }

    /**
     * Returns null when parsing fails for any reason, including a null dateString.
     */
    public static Date convertStringToDate( String dateString, String format, boolean timeZoneUtc ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat( format, Locale.getDefault() );
        if ( timeZoneUtc ) {
            dateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
        }

        Date    ret     = null;
        try {
            ret = dateFormat.parse( dateString );
        } catch (Exception ex) {}

        return ret;
    }
}
