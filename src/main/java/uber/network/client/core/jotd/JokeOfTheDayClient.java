/*
 * Fetches the joke of the day as JSON and returns it wrapped in an UberCallResult, turning
 * failures into error results instead of throwing. execute builds a fresh HTTP client on each call
 * and closes it afterwards. It collects the outcome from the response callback through an
 * AtomicReference.
 */
package uber.network.client.core.jotd;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpStatus;

import uber.network.client.core.httpclient.UberHttpClient;
import uber.prime.types.MimeType;
import uber.prime.types.UberCallResult;

public class JokeOfTheDayClient {

    /** The URL of the joke-of-the-day service */
    private final String url;

    public JokeOfTheDayClient() {
        this("https://api.jokes.one/jod");
    }

    /**
     * Create a client of the joke-of-the-day service at the given URL
     *
     * @param url The URL of the service (e.g. a local stand-in)
     */
    public JokeOfTheDayClient(final String url) {
        this.url = url;
    }

    public UberCallResult<JotdResponse> execute() {
        // The lambda cannot assign a local variable, so the result is passed out through this
        // holder; it stays null if the callback never sets it.
        final AtomicReference<UberCallResult<JotdResponse>> result = new AtomicReference<>();

        try (UberHttpClient client = UberHttpClient.builder().loggingClass(JokeOfTheDayClient.class).build()) {
            try (UberHttpClient.UberHttpGet get = client.newGet(this.url).accept(MimeType.APPLICATION_JSON).build()) {
                get.get(response -> {
                    if (response.isOK()) {
                        result.set(UberCallResult.newInstance(response.unmarshall(JotdResponse.class)));
                    } else if (response.getStatusCode() == HttpStatus.SC_TOO_MANY_REQUESTS) {
                        // A 429 gets its own error carrying that status, while any other non-OK
                        // status, for example 500, gives "We failed to fetch the JOTD: 500".
                        result.set(UberCallResult.newError(HttpStatus.SC_TOO_MANY_REQUESTS, "We asked too many times today for the JOTD"));
                    } else {
                        result.set(UberCallResult.newError("We failed to fetch the JOTD: %d", response.getStatusCode()));
                    }
                });
            }
        } catch (final Exception ex) {
            // Exceptions thrown by the client calls or by closing land here and overwrite any
            // result the callback already set, for example when closing fails after a success.
            result.set(UberCallResult.newError("We failed to fetch the JOTD: %s", ex.getMessage()));
        }

        // Covers a request that finished without the callback storing anything.
        if (result.get() == null) {
            return UberCallResult.newError("We were unable to fetch the JOTD");
        }

        return result.get();
    }
}
