// Stand-in of the foundation library's term helper.
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    /** The days from begin to end (end - begin). */
    public static int getDiffDays(Date begin, Date end) {
        return DateUtils.getDiffDays(begin, end);
    }
}
