// Stand-in of the foundation library's date helper.
package kd.tmc.fbp.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }

    /** The days from the first date to the second, by calendar day. */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(begin.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
            end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** The date at the start of its day; null stays null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }
}
