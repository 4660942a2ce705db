/*
 * Stand-in of the Daltalia platform: date conversions.
 */
package org.daltalia.core.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date conversions.
 */
public final class DateUtils
{
    private DateUtils()
    {
        // static
    }

    /**
     * @param date a date
     * @return its day in the system's time zone, or null
     */
    public static LocalDate asLocalDate(Date date)
    {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
