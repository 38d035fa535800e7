// Stand-in of the foundation library's date helper.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The days from the first date to the second, by calendar day. */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(begin.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
            end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
