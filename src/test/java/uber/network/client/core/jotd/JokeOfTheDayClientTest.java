package uber.network.client.core.jotd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.OfTheDayStub;
import uber.prime.types.UberCallResult;

class JokeOfTheDayClientTest {

    @Test
    void executeReturnsTheJoke() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 1);
        try {
            final UberCallResult<JotdResponse> result = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/jod").execute();
            assertFalse(result.isError(), result.getErrorMessage());
            assertEquals(1, result.unwrap().getSuccess().getTotal());
            final JotdResponse.Joke joke = result.unwrap().getContents().getJokes().getJoke();
            assertFalse(joke.getTitle().isEmpty());
            assertEquals("en", joke.getLanguage());
            assertEquals(joke.getText().length(), joke.getLength());
            assertEquals("0", joke.isRacial());
        } finally {
            stub.stop();
        }
    }

    @Test
    void rateLimitAndOtherStatusAreErrors() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 0);
        try {
            final UberCallResult<JotdResponse> limited = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/jod").execute();
            assertEquals(429, limited.getErrorCode());
            final UberCallResult<JotdResponse> missing = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/none").execute();
            assertTrue(missing.isError());
            assertTrue(missing.getErrorMessage().endsWith("404"), missing.getErrorMessage());
        } finally {
            stub.stop();
        }
    }
}
