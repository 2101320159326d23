package uber.network.client.core.jotd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.OfTheDayStub;
import uber.prime.types.UberCallResult;
import uber.prime.types.XmlContent;
import uber.prime.utils.jaxb.JAXBUtil;

/**
 * Checks the joke client against the "of the day" stub and reads raw XML into the reply type with
 * JAXBUtil. Started with 1 as its second argument, the stub serves a joke; started with 0, it
 * answers the joke path with 429, and an unknown path gives 404. Each stub is stopped in finally
 * so a failed assertion does not leave it running.
 */
class JokeOfTheDayClientTest {

    @Test
    void executeReturnsTheJoke() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 1);
        try {
            final UberCallResult<JotdResponse> result = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/jod").execute();
            // The error message is shown if the call unexpectedly failed.
            assertFalse(result.isError(), result.getErrorMessage());
            assertEquals(1, result.unwrap().getSuccess().getTotal());
            final JotdResponse.Joke joke = result.unwrap().getContents().getJokes().getJoke();
            assertFalse(joke.getTitle().isEmpty());
            assertEquals("en", joke.getLanguage());
            // The stub's length field is expected to equal the joke text's length.
            assertEquals(joke.getText().length(), joke.getLength());
            // The flag is read as the text "0", not as a boolean.
            assertEquals("0", joke.isRacial());
        } finally {
            stub.stop();
        }
    }

    @Test
    void jokeWithoutFlagsInXmlIsNeitherCleanNorRacial() throws Exception {
        // The XML leaves out both flag elements, and each is then expected to read as the text
        // "false".
        final JotdResponse response = JAXBUtil.unmarshall(JotdResponse.class, new XmlContent("<response><success><total>1</total></success>"
            + "<contents><copyright>c</copyright><jokes><background/><category>jod</category><date>2026-01-01</date><description>d</description>"
            + "<language>en</language><joke><date>2026-01-01</date><id>1</id><lang>en</lang><length>2</length><text>Hi</text><title>T</title>"
            + "</joke></jokes></contents></response>"));
        final JotdResponse.Joke joke = response.getContents().getJokes().getJoke();
        assertEquals("false", joke.isRacial());
        assertEquals("false", joke.isClean());
    }

    @Test
    void rateLimitAndOtherStatusAreErrors() throws Exception {
        final OfTheDayStub stub = OfTheDayStub.start(0, 0);
        try {
            final UberCallResult<JotdResponse> limited = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/jod").execute();
            // The 429 status is passed through as the error code rather than a message.
            assertEquals(429, limited.getErrorCode());
            final UberCallResult<JotdResponse> missing = new JokeOfTheDayClient("http://localhost:" + stub.getPort() + "/none").execute();
            assertTrue(missing.isError());
            // Only the end of the message is fixed: it must finish with the status, 404.
            assertTrue(missing.getErrorMessage().endsWith("404"), missing.getErrorMessage());
        } finally {
            stub.stop();
        }
    }
}
