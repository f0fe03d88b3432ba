/*
 * Two static helpers: a UTC timestamp string and the host part of a URL.
 */
package com.pelrelio.teacher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.TimeZone;

public class UrlTimeUtils {
    public static int sentinelA = -1;
    public static int noSlot = -1;

    public static String formatUtcTimestamp()
    {
        try {

            // UTC time
            final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Fourteen digits: the year, then two-digit month, day, hour, minute and second. MONTH
            // is zero-based, hence the + 1.
            return String.format("%02d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }
        catch (Exception exception)
        {
            return "";
        }
    }

    /**
     * Returns null when the string isn't a valid URI or has no host, as with "page.html".
     */
    public static String getHost(String value)
    {
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        String domain = null;
        if (uri != null) domain = uri.getHost();

        return domain;
    }

}
