// Stand-in of the foundation library's date helper.
package kd.tmc.fbp.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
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
}
