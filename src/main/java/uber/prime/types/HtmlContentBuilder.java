package uber.prime.types;

/**
 * An HTML page, e.g. the body of a mail.
 */
public class HtmlContentBuilder {

    private final String content;

    /**
     * @param content
     *            the HTML text
     */
    public HtmlContentBuilder(final String content) {
        // Held as given; nothing here escapes or checks the HTML.
        this.content = content;
    }

    /**
     * @return the HTML text
     */
    public String getContent() {
        return this.content;
    }
}
