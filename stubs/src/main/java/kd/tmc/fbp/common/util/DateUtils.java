// Stand-in of the foundation library's date utilities.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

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
        return date == null ? null : getDataFormat(date, true);
    }

    /** The start (00:00:00.000) or the end (23:59:59.999) of the date's day. */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        day.set(Calendar.MINUTE, isStart ? 0 : 59);
        day.set(Calendar.SECOND, isStart ? 0 : 59);
        day.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return day.getTime();
    }

    /** Whether the second time of day (hour, minute) is later than the first. */
    public static boolean compareHourAndMinute(int hour1, int minute1, int hour2, int minute2) {
        return hour2 * 60 + minute2 > hour1 * 60 + minute1;
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date the given number of months earlier. */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The date in the pattern; an empty text for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.add(field, amount);
        return day.getTime();
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar day = start(date);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return day.getTime();
    }

    /** The Sunday of the date's week, at the end of the day. */
    public static Date getMaxWeekDate(Date date) {
        return getDataFormat(getNextDay(getFirstDayOfWeek(date), 6), false);
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar day = start(date);
        day.set(Calendar.DAY_OF_MONTH, 1);
        return day.getTime();
    }

    /** The last day of the date's month, at the end of the day. */
    public static Date getMaxMonthDate(Date date) {
        return getDataFormat(getNextDay(getFirstDateOfNextMonth(date), -1), false);
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return add(getFirstDayOfMonth(date), Calendar.MONTH, 1);
    }

    private static Calendar start(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(getDataFormat(date, true));
        return day;
    }
}
