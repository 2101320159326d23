/*
 * Round-trips call result objects through JAXB and compares their toString output before and
 * after. The unchecked cast back to the caller's type holds because the copy is read with the
 * original's own class.
 */
package uber.network.client.core.servlet.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uber.prime.utils.jaxb.JAXBUtil;

class CallResultTest {

    @SuppressWarnings("unchecked")
    private static <T extends CallResultSkeleton> T roundTrip(final T result) throws Exception {
        final T read = (T) JAXBUtil.unmarshall(result.getClass(), JAXBUtil.marshall(result));
        assertEquals(result.toString(), read.toString());
        return read;
    }

    @Test
    void writesAndReadsCallResults() throws Exception {
        // The message is built from the pattern and its argument, so %d becomes 7.
        assertEquals("No lamp 7", roundTrip(new CallResultVoidAO(true, "No lamp %d", 7)).getErrorMessage());
        assertEquals(false, roundTrip(new CallResultBooleanAO(false, true, "off")).getValue());
        assertEquals(Integer.MIN_VALUE, roundTrip(CallResultIntegerAO.MIN).getValue());
        assertEquals(9_000_000_000L, roundTrip(new CallResultLongAO(9_000_000_000L)).getValue());
    }
}
