/*
 * Parses and formats date-time text laid out as "EEE, dd MMM yyyy HH:mm:ss zzz", and builds short
 * relative-time and age labels. The static initializer fixes the month table and the character
 * offsets of each field before any method runs, so parsing reads each field at a fixed position
 * rather than scanning. Text that is shorter than these offsets throws
 * StringIndexOutOfBoundsException, and text with non-digit fields throws NumberFormatException.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {
    private static final String[] monthNames;
    private static int dayStart;
    private static int monthStart;
    private static int yearStart;
    private static int hourStart;
    private static int minuteStart;
    private static int secondStart;
    private static int zoneStart;

    private static Calendar getDefaultCalendar() {
        return Calendar.getInstance(TimeZone.getDefault());
    }

    /**
     * Scans backwards through the month names and compares them case-insensitively, so "mar" gives
     * 2; an unknown name falls through to 0, the index of January.
     */
    private static int monthIndex(String monthName) {
        int index = monthNames.length;

        do {
            if (--index < 0) {
                return 0;
            }
        } while(!monthNames[index].equalsIgnoreCase(monthName));

        return index;
    }

    /**
     * The month is written as an unpadded number, so March gives "3" and not "03"; the other
     * fields are copied as written in the input.
     */
    public static String toIsoDateTime(String text) {
        String day = text.substring(dayStart, dayStart + 2);
        String month = text.substring(monthStart, monthStart + 3);
        String year = text.substring(yearStart, yearStart + 4);
        String hour = text.substring(hourStart, hourStart + 2);
        String minute = text.substring(minuteStart, minuteStart + 2);
        String second = text.substring(secondStart, secondStart + 2);
        StringBuffer buffer = new StringBuffer();
        buffer.append(year).append("-").append(monthIndex(month) + 1).append("-").append(day);
        buffer.append("T").append(hour).append(":").append(minute).append(":").append(second);
        return buffer.toString();
    }

    /**
     * With the fixed pattern the offsets are dd=5, MMM=8, yyyy=12, HH=17, mm=20, ss=23 and zzz=26;
     * "mm" matches only the minute field because the month field is uppercase.
     */
    private static void initIndices(String pattern) {
        pattern.indexOf("EEE");
        dayStart = pattern.indexOf("dd");
        monthStart = pattern.indexOf("MMM");
        yearStart = pattern.indexOf("yyyy");
        hourStart = pattern.indexOf("HH");
        minuteStart = pattern.indexOf("mm");
        secondStart = pattern.indexOf("ss");
        zoneStart = pattern.indexOf("zzz");
    }

    /**
     * Returns null for blank text; the zone name is everything from offset 26 to the end of the
     * text.
     */
    public static Calendar parseRfc1123(String text, TimeZone zone) {
        if (TextUtils.isBlank(text)) {
            return null;
        } else {
            String day = text.substring(dayStart, dayStart + 2);
            String month = text.substring(monthStart, monthStart + 3);
            String year = text.substring(yearStart, yearStart + 4);
            String hour = text.substring(hourStart, hourStart + 2);
            String minute = text.substring(minuteStart, minuteStart + 2);
            String second = text.substring(secondStart, secondStart + 2);
            String zoneName = text.substring(zoneStart);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            calendar.set(Calendar.MONTH, monthIndex(month));
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, Integer.parseInt(second));
            // Clears the milliseconds left over from getInstance(), so the same text always gives
            // the same instant.
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.setTimeZone(TimeZone.getTimeZone(zoneName));
            // Reads the instant and sets it again after switching zones, so the fields show the
            // same moment in the given zone.
            if (zone != null) {
                Date instant = calendar.getTime();
                calendar.setTimeZone(zone);
                calendar.setTime(instant);
            }

            return calendar;
        }
    }

    /**
     * Builds "<day label> - HH:mm" with a zero-padded hour and minute; for example 9:05 two days
     * back gives "2 天前 - 09:05".
     */
    public static String toRelativeTime(Calendar calendar) {
        StringBuffer buffer = new StringBuffer();
        int days;
        if ((days = daysBetween(calendar)) == 0) {
            buffer.append("今天 - ");
        } else if (days == 1) {
            buffer.append("昨天 - ");
        } else {
            buffer.append(days + " 天前 - ");
        }

        int value;
        if ((value = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
            buffer.append("0");
        }

        buffer.append(value);
        buffer.append(":");
        if ((value = calendar.get(Calendar.MINUTE)) < 10) {
            buffer.append("0");
        }

        buffer.append(value);
        return buffer.toString();
    }

    /**
     * Counts calendar days from the given date to today. Within the same month this is just the
     * difference in day-of-month.
     */
    private static int daysBetween(Calendar calendar) {
        Calendar now;
        int nowYear = (now = getDefaultCalendar()).get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (nowYear == year && nowMonth == month) {
            return nowDay - day;
        } else {
            long elapsed = now.getTime().getTime() - calendar.getTime().getTime();
            // Subtracts the time-of-day difference so that only the distance between the two
            // midnights remains.
            elapsed += (calendar.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.HOUR_OF_DAY)) * 3600000L + (calendar.get(Calendar.MINUTE) - now.get(Calendar.MINUTE)) * 60000L + (calendar.get(Calendar.SECOND) - now.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND) - now.get(Calendar.MILLISECOND);
            // Adding 12 hours before dividing rounds to the nearest day, so a 23-hour span (for
            // example across a clock change) still counts as 1.
            return (int)((elapsed + 43200000L) / 86400000L);
        }
    }

    /**
     * Uses 3.1536E10 ms, a 365-day year, and truncates to two decimals: 547.5 days gives 1.5, and
     * a null calendar gives "?".
     */
    public static String yearsAgo(Calendar calendar) {
        if (calendar == null) {
            return "?";
        } else {
            Calendar now = getDefaultCalendar();
            double years = (now.getTime().getTime() - calendar.getTime().getTime()) / 3.1536E10;
            int hundredths = (int)(years * 100.0);
            double rounded = hundredths / 100.0;
            return String.valueOf(rounded);
        }
    }

    /**
     * The month is 1-based; Gregorian leap rules give 29 for February in 2000 but 28 in 1900, and
     * any month outside 1–12 gives 31.
     */
    public static int daysInMonth(int year, int month) {
        switch(month) {
            case 2:
                return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            default:
                return 31;
        }
    }

    static {
        // Changing this pattern moves every field offset used by the parsers.
        String pattern = "EEE, dd MMM yyyy HH:mm:ss zzz";
        String[] dayNames = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        initIndices(pattern);
    }
}
