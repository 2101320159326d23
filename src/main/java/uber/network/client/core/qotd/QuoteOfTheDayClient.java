/*
 * Fetches one quote from a JSON HTTP endpoint and returns it wrapped in an UberCallResult. execute
 * opens a client and a GET request that accepts JSON, and its response callback stores either the
 * first decoded quote or an error in a shared holder. Exceptions anywhere in that process become
 * error results carrying the exception message. Only a 429 status keeps its code in the error;
 * other statuses appear only in the message text.
 */
package uber.network.client.core.qotd;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpStatus;

import uber.network.client.core.httpclient.UberHttpClient;
import uber.prime.types.MimeType;
import uber.prime.types.UberCallResult;

public class QuoteOfTheDayClient {

    /** The URL of the quote-of-the-day service */
    private final String url;

    /**
     * Uses a fixed public endpoint for today's quote.
     */
    public QuoteOfTheDayClient() {
        this("https://zenquotes.io/api/today");
    }

    /**
     * Create a client of the quote-of-the-day service at the given URL
     *
     * @param url The URL of the service (e.g. a local stand-in)
     */
    public QuoteOfTheDayClient(final String url) {
        this.url = url;
    }


    public UberCallResult<QuoteOfTheDayResponse> execute() {
        //noinspection NullableProblems
        final AtomicReference<UberCallResult<QuoteOfTheDayResponse>> result = new AtomicReference<>();
        try {
            // Try-with-resources closes the request first, then the client.
            try (UberHttpClient client = UberHttpClient
                .builder()
                .loggingClass(QuoteOfTheDayClient.class)
                .build()) {

                try (UberHttpClient.UberHttpGet get = client
                    .newGet(this.url)
                    .accept(MimeType.APPLICATION_JSON)
                    .build()) {

                    get.get(response -> {
                        if (response.isOK()) {
                            // The body is a JSON array, and only its first element is kept; an
                            // empty array throws on the index.
                            result.set(UberCallResult.newInstance(response.unmarshall(QuoteOfTheDayResponse[].class)[0]));
                        } else {
                            //
                            // Only 429 (too many requests) is passed back as a status code, other codes go into the message
                            //
                            if (response.getStatusCode() == HttpStatus.SC_TOO_MANY_REQUESTS) {
                                result.set(UberCallResult.newError(HttpStatus.SC_TOO_MANY_REQUESTS, "We asked too many times today for the QOTD"));
                            } else {
                                // Here the status is carried only inside the message text, not as
                                // a separate code.
                                result.set(UberCallResult.newError("We failed to fetch the QOTD: %d", response.getStatusCode()));
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building, sending or closing end here.
            return UberCallResult.newError("We failed to fetch the QOTD: %s", e.getMessage());
        }

        // Reached only when the callback never stored a result.
        if (result.get() == null) {
            return UberCallResult.newError("We were unable to fetch the QOTD");
        }
        return result.get();

    }


    /**
     * One element of the service's JSON array; Jackson binds the short keys to these fields.
     */
    @JsonTypeName
    public static class QuoteOfTheDayResponse {
        @JsonProperty("a")
        private final String author;
        @JsonProperty("h")
        private final String htmlQuote;
        @JsonProperty("q")
        private final String quote;
        @JsonProperty("i")
        private final String something;
        @JsonProperty("date")
        private final String date;

        /**
         * Each field starts as an empty string, so a key missing from the JSON reads as empty
         * rather than null once Jackson fills the rest.
         */
        public QuoteOfTheDayResponse() {
            this.author = "";
            this.date = "";
            this.htmlQuote = "";
            this.quote = "";
            this.something = "";
        }

        public String getAuthor() {
            return this.author;
        }

        public String getHtmlQuote() {
            return this.htmlQuote;
        }

        public String getQuote() {
            return this.quote;
        }

    }

}
