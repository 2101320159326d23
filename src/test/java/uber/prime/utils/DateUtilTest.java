package uber.prime.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    /** Response headers such as "Expires: 0" are not dates: parseDate gives null instead of failing. */
    @Test
    void parseDateGivesNullForJunk() {
        assertNull(DateUtil.parseDate("0"));
        assertNull(DateUtil.parseDate("-1"));
        assertNull(DateUtil.parseDate(""));
        assertNull(DateUtil.parseDate(null));
        assertNull(DateUtil.parseDate("not a date"));
    }

    /** The three HTTP date forms, ISO dates and build dates. */
    @Test
    void parseDateReadsHttpIsoAndBuildDates() {
        final long http = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
        assertEquals(http, DateUtil.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTimeInMillis());
        assertEquals(http, DateUtil.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTimeInMillis());
        assertEquals(http, DateUtil.parseDate("Sun Nov  6 08:49:37 1994").getTimeInMillis());
        assertEquals(http, DateUtil.parseDate("1994-11-06T08:49:37Z").getTimeInMillis());

        final long local = LocalDateTime.of(2024, 1, 15, 10, 22, 33).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(local, DateUtil.parseDate("2024-01-15 10:22:33").getTimeInMillis());
        assertEquals(local, DateUtil.parseDate("2024-01-15T10:22:33").getTimeInMillis());

        final Calendar now = DateUtil.newInstance();
        assertEquals(now.getTimeInMillis(), DateUtil.parseDate(DateUtil.formatXML(now)).getTimeInMillis());
    }
}
