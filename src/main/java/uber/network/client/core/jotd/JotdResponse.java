package uber.network.client.core.jotd;

import com.fasterxml.jackson.annotation.JsonProperty;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbElementStringAnnotation;

/**
 * This POJO is used to unmarshall the JOTD API response calls into a POJO for the {@link JokeOfTheDayClient}. To
 * access the one of the jokes call the {@link #getContents()} and then {@link Contents#getJokes()}.
 */
@JaxbElement(name = "response")
@JaxbBitBucketObject
public class JotdResponse {

    @JaxbElement(name = "contents")
    @JaxbBitBucketObject
    public static class Contents {

        @ClassUtil.NewInstanceConstructor
        Contents() {
            // All non-primitive members are constructed to prevent null return values.
            this.copyright = "";
            this.jokes = new Jokes();
        }

        @JaxbElementStringAnnotation
        private final String copyright;

        @JaxbElementObjectAnnotation
        private final Jokes jokes;

        /**
         * @return the {@link #copyright}.
         */
        public String getCopyright() {
            return this.copyright;
        }

        /**
         * @return the {@link #jokes}.
         */
        public Jokes getJokes() {
            return this.jokes;
        }

    }

    @JaxbElement(name = "joke")
    @JaxbBitBucketObject
    public static class Joke {

        @ClassUtil.NewInstanceConstructor
        Joke() {
            // All non-primitive members are constructed to prevent null return values.
            this.clean = "false";
            this.date = "";
            this.id = "";
            this.language = "";
            this.length = 0;
            this.racial = "false";
            this.text = "";
            this.title = "";
        }

        @JaxbElementStringAnnotation
        private final String date;

        @JaxbElementStringAnnotation
        private final String id;

        @JsonProperty("lang")
        @JaxbElementStringAnnotation(name = "lang")
        private final String language;

        /**
         * An int bound with the string annotation, so the element's text must parse as a whole
         * number.
         */
        @JaxbElementStringAnnotation
        private final int length;

        @JaxbElementStringAnnotation
        private final String text;

        @JaxbElementStringAnnotation
        private final String title;

        /**
         * Optional; a string flag rather than a boolean, so callers must compare text. Its getter is
         * no bean getter (is-prefix on a String), so the JSON key is named on the field.
         */
        @JsonProperty("clean")
        @JaxbElementStringAnnotation(required=false, defaultValue = "false")
        private final String clean;

        @JsonProperty("racial")
        @JaxbElementStringAnnotation(required=false, defaultValue = "false")
        private final String racial;

        /**
         * @return the {@link #date}.
         */
        public String getDate() {
            return this.date;
        }

        /**
         * @return the {@link #id}.
         */
        public String getId() {
            return this.id;
        }

        /**
         * @return the {@link #language}.
         */
        public String getLanguage() {
            return this.language;
        }

        /**
         * @return the {@link #length}.
         */
        public int getLength() {
            return this.length;
        }

        /**
         * @return the {@link #text}.
         */
        public String getText() {
            return this.text;
        }

        /**
         * @return the {@link #title}.
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * Returns the raw string, not a boolean, despite the is prefix.
         */
        public String isClean() {
            return this.clean;
        }

        public String isRacial() {
            return this.racial;
        }

    }

    @JaxbElement(name = "jokes")
    @JaxbBitBucketObject
    public static class Jokes {

        @ClassUtil.NewInstanceConstructor
        Jokes() {
            // All non-primitive members are constructed to prevent null return values.
            this.background = "";
            this.category = "";
            this.date = "";
            this.description = "";
            // Holds exactly one joke, so only a single joke element is mapped.
            this.joke = new Joke();
            this.language = "";
        }

        @JaxbElementStringAnnotation
        private final String background;

        @JaxbElementStringAnnotation
        private final String category;

        @JaxbElementStringAnnotation
        private final String date;

        @JaxbElementStringAnnotation
        private final String description;

        @JaxbElementObjectAnnotation
        private final Joke joke;

        @JaxbElementStringAnnotation
        private final String language;

        /**
         * @return the {@link #background}.
         */
        public String getBackground() {
            return this.background;
        }

        /**
         * @return the {@link #category}.
         */
        public String getCategory() {
            return this.category;
        }

        /**
         * @return the {@link #date}.
         */
        public String getDate() {
            return this.date;
        }

        /**
         * @return the {@link #description}.
         */
        public String getDescription() {
            return this.description;
        }

        /**
         * @return the {@link #joke}.
         */
        public Joke getJoke() {
            return this.joke;
        }

        /**
         * @return the {@link #language}.
         */
        public String getLanguage() {
            return this.language;
        }
    }

    @JaxbElement(name = "success")
    @JaxbBitBucketObject
    public static class Success {

        @ClassUtil.NewInstanceConstructor
        Success() {
            // This is constructed to prevent null return values.
            this.total = 0;
        }

        /**
         * Parsed from element text into an int; stays 0 when absent.
         */
        @JaxbElementStringAnnotation(name = "total")
        private final int total;

        /**
         * @return the {@link #total}.
         */
        public int getTotal() {
            return this.total;
        }

    }

    @ClassUtil.NewInstanceConstructor
    JotdResponse() {
        // All non-primitive members are constructed to prevent null return values.
    }

    @JaxbElementObjectAnnotation
    private final Contents contents = new Contents();

    @JaxbElementObjectAnnotation
    private final Success success = new Success();

    /**
     * @return the {@link #contents}.
     */
    public Contents getContents() {
        return this.contents;
    }

    /**
     * @return the {@link #success}.
     */
    @ClassUtil.InvokedByReflection
    public Success getSuccess() {
        return this.success;
    }
}
