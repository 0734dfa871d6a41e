/*
 * Static helpers that format a Date for display and test its age: recent dates become an hour
 * count, older ones a yyyy-MM-dd day, with a full timestamp helper too. Each method returns an
 * empty string or false for a null date.
 */
package net.quanebex.lnwmobile.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * Shared by getTimeOrDateFormat and getScheduleDateFormat, formatted in the device's default
     * locale.
     */
    private static final SimpleDateFormat ymdDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static String getTimeOrDateFormat(Date date) {
        if (date == null) {
            return "";
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long after = date.getTime();
        int mod = 1000 * 60 * 60;

        long diff = now - after;
        Number number = diff;

        int floordiff = (int)Math.floor(number.doubleValue());
        // Integer division drops the remainder, e.g. 5,400,000 ms ago gives 1 and so "1 hour"; 24
        // or more switches to the date.
        int hour = (floordiff / mod);

        if (hour >= 24) {
            return ymdDateFormat.format(date);
        }

        return "" + hour + " hour";
    }

    public static boolean isBefore24Hour(Date date) {
        if (date == null) {
            return false;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long after = date.getTime();
        // One day is 86,400,000 ms; a date in the future gives a negative difference and so counts
        // as within 24 hours.
        int mod = 1000 * 60 * 60 * 24;

        return ((now - after) < mod);
    }

    public static String getScheduleDateFormat(Date date) {
        if (date == null) {
            return "";
        }

        return ymdDateFormat.format(date);
    }

    public static String getTicketDateTimeFormat(Date date) {
        if (date == null) {
            return "";
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return f.format(date);
    }
}
