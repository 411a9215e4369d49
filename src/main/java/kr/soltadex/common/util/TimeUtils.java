package kr.soltadex.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dates as the code keeps them: days "yyyy-MM-dd", times "yyyy-MM-dd HH:mm:ss", months "yyyyMM".
 */
public class TimeUtils {
    /**
     * SimpleDateFormat is not thread-safe. The methods here lock on the format while using it, and
     * other code sharing these constants must do the same.
     */
    public static final DateFormat DATE_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DATETIME_FORMAT_DATE_NO = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final DateFormat MONTH_FORMAT = new SimpleDateFormat("yyyyMM");

    public static String getTime(long millis) {
        return getTime(millis, DATETIME_FORMAT_DATE);
    }

    public static String getTime(long millis, DateFormat format) {
        synchronized (format) {
            return format.format(new Date(millis));
        }
    }

    public static String getCurrentTimeInString() {
        return getTime(System.currentTimeMillis());
    }

    public static String getCurrentTimeInString(DateFormat format) {
        return getTime(System.currentTimeMillis(), format);
    }

    private static Date toDate(String value, DateFormat format) {
        try {
            synchronized (format) {
                return format.parse(value);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + value, e);
        }
    }

    /** The day given as "yyyy-MM-dd". */
    public static LocalDate parse(String day) {
        // Only the first ten characters are read, so a full "yyyy-MM-dd HH:mm:ss" time works too;
        // shorter text throws.
        return LocalDate.parse(day.substring(0, 10));
    }

    /** The date the given number of days before the given one. */
    public static String getTimeBefore(int days, String date, DateFormat format) {
        return getTimeBeforeByType(-days, date, format, "day");
    }

    /** The date moved by amount (negative: back) days, months or years. */
    public static String getTimeBeforeByType(int amount, String date, DateFormat format, String type) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toDate(date, format));
        // Any type other than "year" or "month", null included, moves by days.
        int field = "year".equals(type) ? Calendar.YEAR : "month".equals(type) ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        // Calendar clamps to month ends: the 31st of March moved back one month gives the last day
        // of February.
        calendar.add(field, amount);
        return getTime(calendar.getTimeInMillis(), format);
    }

    /** The first day of a month given as "yyyyMM". */
    public static String monthFirstDay(String month, DateFormat format) {
        // The result is the first of the month at midnight, printed in the given format.
        return getTime(toDate(month, MONTH_FORMAT).getTime(), format);
    }

    /** The last day ("yyyy-MM-dd") of the month of a day "yyyy-MM-dd" or a month "yyyy-MM". */
    public static String getLastDateByDate(String date) {
        // Only the first seven characters are read; YearMonth handles leap years for February.
        return YearMonth.parse(date.substring(0, 7)).atEndOfMonth().toString();
    }

    /** Whether a day "yyyyMMdd" or month "yyyyMM" lies in the current month. */
    public static boolean isTheMonth(String date) {
        // Compares the first six characters with the clock's yyyyMM, so a "yyyy-MM-dd" day never
        // matches.
        return date.substring(0, 6).equals(getCurrentTimeInString(MONTH_FORMAT));
    }

    /** Whole days from begin to end. */
    public static int calculateDateInDay(String end, String begin, DateFormat format) {
        long diff = toDate(end, format).getTime() - toDate(begin, format).getTime();
        // Rounds instead of truncating, so a 23-hour span across a daylight-saving change still
        // counts as one day.
        return (int) Math.round(diff / (24 * 3600 * 1000.0));
    }

    /** Whether first is before second. */
    public static boolean compareDateTime(String first, String second, DateFormat format) {
        // Equal times give false.
        return toDate(first, format).before(toDate(second, format));
    }

    /** Whole hours from begin to end, both "yyyy-MM-dd HH:mm:ss". */
    public static long getDistanceTimes(String begin, String end) {
        // Integer division truncates toward zero: 90 minutes gives 1, and minus 90 minutes gives
        // -1.
        return (toDate(end, DATETIME_FORMAT_DATE).getTime() - toDate(begin, DATETIME_FORMAT_DATE).getTime()) / (3600 * 1000);
    }

    /** The first day ("yyyy-MM-dd") of each month from the month of begin to that of end. */
    public static List<String> getDaysByTwoDate(String begin, String end, String type) {
        List<String> days = new ArrayList<>();
        // Both ends are cut to their month; a begin after end gives an empty list.
        for (YearMonth month = YearMonth.parse(begin.substring(0, 7)); !month.isAfter(YearMonth.parse(end.substring(0, 7))); month = month.plusMonths(1)) {
            days.add(month.atDay(1).toString());
        }
        return days;
    }

    /** The seven days, Monday to Sunday, of the week of the given day, comma-separated. */
    public static String getWeek(String day) {
        // getValue runs from 1 for Monday to 7 for Sunday, so subtracting value minus 1 lands on
        // Monday; a Sunday goes back six days.
        LocalDate monday = parse(day).minusDays(parse(day).getDayOfWeek().getValue() - 1);
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            week.append(i > 0 ? "," : "").append(monday.plusDays(i));
        }
        return week.toString();
    }

    /** The label of the ISO week (Monday to Sunday) of the given day, as "yyyy-ww". */
    public static String getWeekOfYear(String day) {
        LocalDate date = parse(day);
        // Uses the week-based year: late December can fall in week 01 of the next year, and early
        // January in week 52 or 53 of the previous one.
        return String.format("%d-%02d", date.get(IsoFields.WEEK_BASED_YEAR), date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }
}
