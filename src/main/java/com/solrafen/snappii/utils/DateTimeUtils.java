/*
 * Formats a Date for display in the device's default locale and time zone.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.DataType;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeUtils {

    /**
     * @return the date as text in the device's locale and time zone; DATETIME gives date and time.
     */
    public static String convertDateToLocalString(Date date, DataType dataType) {
        // Uses a medium date style with a short time style, and builds a new DateFormat on each
        // call, so no formatter is shared between calls.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
