package uber.network.client.core.qotd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.OfTheDayStub;
import uber.network.client.core.qotd.QuoteOfTheDayClient.QuoteOfTheDayResponse;
import uber.prime.types.UberCallResult;

/**
 * Checks the quote client against the same "of the day" stub as the joke tests: started with 1 it
 * serves a quote, started with 0 it answers the quote path with 429, and an unknown path gives
 * 404. Each stub is stopped in finally.
 */
class QuoteOfTheDayClientTest {

    @Test
    void executeReturnsTheQuote() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 1);
        try {
            final UberCallResult<QuoteOfTheDayResponse> result = new QuoteOfTheDayClient("http://localhost:" + stub.getPort() + "/api/today").execute();
            assertFalse(result.isError(), result.getErrorMessage());
            final QuoteOfTheDayResponse quote = result.unwrap();
            assertFalse(quote.getQuote().isEmpty());
            // The HTML form is expected to contain both the plain quote and its author.
            assertTrue(quote.getHtmlQuote().contains(quote.getQuote()) && quote.getHtmlQuote().contains(quote.getAuthor()));
        } finally {
            stub.stop();
        }
    }

    @Test
    void rateLimitAndOtherStatusAreErrors() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 0);
        try {
            final UberCallResult<QuoteOfTheDayResponse> limited = new QuoteOfTheDayClient("http://localhost:" + stub.getPort() + "/api/today").execute();
            assertEquals(429, limited.getErrorCode());
            final UberCallResult<QuoteOfTheDayResponse> missing = new QuoteOfTheDayClient("http://localhost:" + stub.getPort() + "/none").execute();
            assertTrue(missing.isError());
            // The full message is compared, so any change to its wording breaks this assertion.
            assertEquals("We failed to fetch the QOTD: 404", missing.getErrorMessage());
        } finally {
            stub.stop();
        }
    }
}
