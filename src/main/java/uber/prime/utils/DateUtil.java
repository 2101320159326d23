package uber.prime.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uber.prime.types.UberDuration;

/**
 * Calendar helpers: making, comparing, parsing and formatting dates.
 * <p>
 * {@link #parseDate(String)} reads HTTP dates (RFC 1123, RFC 850, asctime), ISO dates and date-times
 * (with or without an offset) and build dates such as {@code 2024-01-15 10:22:33} or
 * {@code 20240115-1022}. Text it cannot read (e.g. the {@code Expires: 0} of HTTP) gives null.
 */
public final class DateUtil {

    /** 1970-01-01T00:00:00Z. */
    public static final Calendar EPOCH_DATE = newUtcCalendar(0L);

    /** 9999-12-31T23:59:59Z. */
    public static final Calendar FAR_IN_THE_FUTURE = newUtcCalendar(253402300799000L);

    /** The calendar of time 0 (1970-01-01T00:00:00Z), used as "no date". */
    public static final Calendar ZERO_CALENDAR = newUtcCalendar(0L);

    /**
     * SSS gives milliseconds, and XXX gives the offset as +01:00, or as Z in UTC, as xsd:dateTime
     * expects.
     */
    private static final String XML_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /** Formats whose text names a zone or an offset (or, for asctime, is GMT by definition). */
    private static final List<DateTimeFormatter> ZONED_FORMATS = List.of(
            DateTimeFormatter.RFC_1123_DATE_TIME,
            // RFC 850: Sunday, 06-Nov-94 08:49:37 GMT
            new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("EEEE, dd-MMM-")
                    .appendValueReduced(ChronoField.YEAR, 2, 2, 1970).appendPattern(" HH:mm:ss z").toFormatter(Locale.US),
            // Cookie style: Sun, 06-Nov-1994 08:49:37 GMT
            DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US),
            // asctime: Sun Nov  6 08:49:37 1994
            DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US).withZone(ZoneOffset.UTC),
            // Date.toString(): Sun Nov 06 08:49:37 GMT 1994
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),
            DateTimeFormatter.ISO_OFFSET_DATE_TIME,
            DateTimeFormatter.ISO_ZONED_DATE_TIME);

    /** Date-times without a zone, read in the local zone. */
    private static final List<DateTimeFormatter> LOCAL_DATE_TIME_FORMATS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][.SSS]", Locale.US),
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmm[ss]", Locale.US),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US),
            DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.US));

    /** Dates alone, read as the start of that day in the local zone. */
    private static final List<DateTimeFormatter> LOCAL_DATE_FORMATS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.BASIC_ISO_DATE);

    private DateUtil() {
    }

    /**
     * The constants above use this at class load. They are mutable shared objects, so a caller
     * that needs to change one copies it first with newInstance(Calendar).
     */
    private static Calendar newUtcCalendar(final long ms) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    /**
     * @return a calendar of now.
     */
    public static Calendar newInstance() {
        return Calendar.getInstance();
    }

    /**
     * @param ms
     *            milliseconds since the epoch.
     * @return a calendar of that time.
     */
    public static Calendar newInstance(final long ms) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    /**
     * @param date
     *            a date.
     * @return a calendar of that date.
     */
    public static Calendar newInstance(final Date date) {
        return newInstance(date.getTime());
    }

    /**
     * @param calendar
     *            a calendar, or null.
     * @return a copy of it, or null for null.
     */
    public static Calendar newInstance(final Calendar calendar) {
        return calendar == null ? null : (Calendar) calendar.clone();
    }

    /**
     * @param duration
     *            a duration.
     * @return a calendar of now plus that duration.
     */
    public static Calendar newInstance(final UberDuration duration) {
        return newInstance(getCurrentTimeMillis() + duration.asMilliseconds());
    }

    /**
     * @param calendar
     *            a time.
     * @return whether now is before that time.
     */
    public static boolean before(final Calendar calendar) {
        return getCurrentTimeMillis() < calendar.getTimeInMillis();
    }

    /**
     * @param calendar
     *            a time.
     * @return whether now is less than (before) that time.
     */
    public static boolean isNowLessThan(final Calendar calendar) {
        return before(calendar);
    }

    /**
     * @return the current time in milliseconds since the epoch.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Read a date in any of the forms this class knows (see the class comment).
     *
     * @param text
     *            the text, may be null or junk.
     * @return the date, or null when the text is not a date.
     */
    public static Calendar parseDate(final String text) {
        // A blank text is not a date, and returning early keeps it out of every parse attempt.
        if (text == null || text.isBlank()) {
            return null;
        }
        // Surrounding whitespace, such as from a header value, would otherwise make every form
        // fail.
        final String value = text.trim();
        // Each parse must consume the whole text, so the first form that reads it all wins. The
        // RFC 850 form reads a two-digit year within the hundred years from 1970, so 94 is 1994
        // and 69 is 2069. The asctime form gets UTC from withZone, because its text names no zone.
        for (final DateTimeFormatter format : ZONED_FORMATS) {
            try {
                // The calendar keeps the zone or offset that the text gave, so format() later
                // prints in that zone.
                return GregorianCalendar.from(ZonedDateTime.parse(value, format));
            }
            catch (final DateTimeParseException e) {
                // try the next form
            }
        }
        for (final DateTimeFormatter format : LOCAL_DATE_TIME_FORMATS) {
            try {
                // The same text can give different instants on hosts with different default zones.
                return GregorianCalendar.from(LocalDateTime.parse(value, format).atZone(ZoneId.systemDefault()));
            }
            catch (final DateTimeParseException e) {
                // try the next form
            }
        }
        for (final DateTimeFormatter format : LOCAL_DATE_FORMATS) {
            try {
                // BASIC_ISO_DATE reads forms such as 20240115. A daylight-saving gap at midnight
                // moves the start of day to the first valid time.
                return GregorianCalendar.from(LocalDate.parse(value, format).atStartOfDay(ZoneId.systemDefault()));
            }
            catch (final DateTimeParseException e) {
                // try the next form
            }
        }
        // Only DateTimeParseException is caught, so anything that no form accepts ends here as
        // null.
        return null;
    }

    /**
     * Format a calendar, in its own time zone.
     *
     * @param calendar
     *            the calendar.
     * @param pattern
     *            a {@link SimpleDateFormat} pattern, e.g. "yyyy-MM-dd".
     * @return the text.
     */
    public static String format(final Calendar calendar, final String pattern) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
        // month and day names in English.
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Without this, the text would use the JVM default zone instead of the calendar's own.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * @return now as an XML (xsd:dateTime) date, e.g. {@code 2024-01-15T10:22:33.123+01:00}.
     */
    public static String formatXML() {
        return formatXML(newInstance());
    }

    /**
     * @param ms
     *            milliseconds since the epoch.
     * @return that time as an XML (xsd:dateTime) date.
     */
    public static String formatXML(final long ms) {
        return formatXML(newInstance(ms));
    }

    /**
     * @param calendar
     *            a calendar, or null.
     * @return the calendar as an XML (xsd:dateTime) date, or null for null.
     */
    public static String formatXML(final Calendar calendar) {
        return calendar == null ? null : format(calendar, XML_PATTERN);
    }

    /**
     * @param start
     *            a past time.
     * @return the time elapsed since then, as {@code MM:SS.mmm}.
     */
    public static String deltaInMMSSmm(final Calendar start) {
        final long delta = getCurrentTimeMillis() - start.getTimeInMillis();
        // Minutes are not capped at 59, so 3,723,456 ms gives "62:03.456".
        return TextUtil.format("%02d:%02d.%03d", delta / 60_000L, (delta / 1000L) % 60L, delta % 1000L);
    }

    /**
     * @param start
     *            a past time.
     * @return the time elapsed since then, as {@code HH:MM:SS.mmm}.
     */
    public static String deltaInHHMMSSmmm(final Calendar start) {
        final long delta = getCurrentTimeMillis() - start.getTimeInMillis();
        // The same 3,723,456 ms gives "01:02:03.456"; hours grow past 99 without wrapping.
        return TextUtil.format("%02d:%02d:%02d.%03d", delta / 3_600_000L, (delta / 60_000L) % 60L, (delta / 1000L) % 60L, delta % 1000L);
    }
}
