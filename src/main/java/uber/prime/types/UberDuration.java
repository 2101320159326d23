package uber.prime.types;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A span of time, held in milliseconds. A negative value (e.g. <code>-1</code>) stands for "no
 * limit" where the callers accept one.
 */
public final class UberDuration {

    /** One second. */
    public static final UberDuration C_1_SECOND = new UberDuration(TimeUnit.SECONDS.toMillis(1));

    /** Five seconds. */
    public static final UberDuration C_5_SECONDS = new UberDuration(TimeUnit.SECONDS.toMillis(5));

    /** Thirty seconds. */
    public static final UberDuration C_30_SECONDS = new UberDuration(TimeUnit.SECONDS.toMillis(30));

    /** One minute. */
    public static final UberDuration C_1_MINUTE = new UberDuration(TimeUnit.MINUTES.toMillis(1));

    /** Two minutes. */
    public static final UberDuration C_2_MINUTES = new UberDuration(TimeUnit.MINUTES.toMillis(2));

    /** Ten minutes. */
    public static final UberDuration C_10_MINUTES = new UberDuration(TimeUnit.MINUTES.toMillis(10));

    /** One hour. */
    public static final UberDuration C_1_HOUR = new UberDuration(TimeUnit.HOURS.toMillis(1));

    /**
     * A number with an optional unit: "500", "500ms", "30s", "30 seconds", "2m", "1h", "1d".
     */
    private static final Pattern PATTERN = Pattern.compile("(-?\\d+)\\s*([a-z]*)");

    private final long milliseconds;

    private UberDuration(final long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * @param milliseconds
     *            the duration in milliseconds
     * @return the duration
     */
    public static UberDuration newInstance(final long milliseconds) {
        return new UberDuration(milliseconds);
    }

    /**
     * @param duration
     *            the duration in the given unit
     * @param unit
     *            the unit of the duration
     * @return the duration
     */
    public static UberDuration newInstance(final long duration, final TimeUnit unit) {
        return new UberDuration(unit.toMillis(duration));
    }

    /**
     * Parses a duration: a number of milliseconds ("1500"), a number with a unit ("500ms", "30s",
     * "30 seconds", "2m", "1h", "1d"), or an ISO-8601 duration ("PT30S").
     *
     * @param value
     *            the text to parse
     * @return the duration
     * @throws IllegalArgumentException
     *             if the text is not a duration
     */
    public static UberDuration newInstance(final String value) {
        // Trimming and lower-casing with Locale.ROOT let " 30 Seconds " and "30S" parse alike,
        // whatever the JVM's default locale.
        final String text = value.trim().toLowerCase(Locale.ROOT);
        // Text starting with "p" is read as an ISO-8601 duration, e.g. "pt30s" gives 30000 ms. It
        // never reaches the unit pattern.
        if ( text.startsWith("p") ) {
            return new UberDuration(Duration.parse(text.toUpperCase(Locale.ROOT)).toMillis());
        }
        // matches() needs the whole text to fit. The pattern accepts only lowercase unit letters,
        // which is why lower-casing comes first. "-1" matches with an empty unit.
        final Matcher matcher = PATTERN.matcher(text);
        if ( !matcher.matches() ) {
            throw new IllegalArgumentException("Not a duration: " + value);
        }
        // Digits beyond the long range throw NumberFormatException, which is an
        // IllegalArgumentException.
        final long amount = Long.parseLong(matcher.group(1));
        // An empty unit means milliseconds, so "1500" is 1500 ms and not 1500 s.
        switch ( matcher.group(2) ) {
            case "":
            case "ms":
            case "millis":
            case "milliseconds":
                return new UberDuration(amount);
            case "s":
            case "sec":
            case "second":
            case "seconds":
                // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of
                // overflowing. For example, "2m" gives 120000 ms.
                return newInstance(amount, TimeUnit.SECONDS);
            case "m":
            case "min":
            case "minute":
            case "minutes":
                return newInstance(amount, TimeUnit.MINUTES);
            case "h":
            case "hour":
            case "hours":
                return newInstance(amount, TimeUnit.HOURS);
            case "d":
            case "day":
            case "days":
                return newInstance(amount, TimeUnit.DAYS);
            default:
                throw new IllegalArgumentException("Not a duration unit: " + value);
        }
    }

    /**
     * @return the duration in milliseconds
     */
    public long asMilliseconds() {
        return this.milliseconds;
    }

    /**
     * @return the duration in whole seconds, rounded down, so that <code>-1</code> ms stays
     *         negative (-1 s)
     */
    public long asSeconds() {
        // Worked values: 1999 ms gives 1 s, and -1 ms gives -1 s, where plain division would give
        // 0.
        return Math.floorDiv(this.milliseconds, 1000L);
    }

    /**
     * Sleeps for this duration. An interrupt ends the sleep early and leaves the thread's interrupt
     * flag set, so that a thread being shut down sees it.
     */
    public void sleep() {
        try {
            // Thread.sleep rejects a negative time, so a "no limit" value such as -1 sleeps 0 ms.
            Thread.sleep(Math.max(0L, this.milliseconds));
        }
        catch ( final InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return this.milliseconds + "ms";
    }
}
