package uber.prime.types;

import java.util.Collection;

/**
 * A string builder whose appends chain.
 */
public class UberStringBuilder {

    private final StringBuilder buffer;

    /**
     * Create an empty builder.
     */
    public UberStringBuilder() {
        this.buffer = new StringBuilder();
    }

    /**
     * Create a builder starting with a text.
     *
     * @param text
     *            the start text
     */
    public UberStringBuilder(final String text) {
        // The start text must not be null; StringBuilder's constructor throws NullPointerException
        // for it.
        this.buffer = new StringBuilder(text);
    }

    /**
     * Create a builder holding the <code>toString()</code> of each item, joined with a separator.
     *
     * @param items
     *            the items
     * @param separator
     *            the text put between two items, e.g. ", "
     */
    public UberStringBuilder(final Collection<?> items, final String separator) {
        this();
        // The separator goes before every item but the first. For example, [a, b] with ", " gives
        // "a, b", and an empty collection gives "".
        String before = "";
        for ( final Object item : items ) {
            // A null item is appended as the text "null".
            this.buffer.append(before).append(item);
            before = separator;
        }
    }

    /**
     * @param text
     *            the text to append
     * @return this builder
     */
    public UberStringBuilder append(final String text) {
        this.buffer.append(text);
        return this;
    }

    /**
     * @param object
     *            the object whose <code>toString()</code> to append
     * @return this builder
     */
    public UberStringBuilder append(final Object object) {
        // A null object is appended as "null".
        this.buffer.append(object);
        return this;
    }

    /**
     * @param c
     *            the character to append
     * @return this builder
     */
    public UberStringBuilder append(final char c) {
        this.buffer.append(c);
        return this;
    }

    /**
     * @param value
     *            the number to append, in decimal
     * @return this builder
     */
    public UberStringBuilder append(final int value) {
        this.buffer.append(value);
        return this;
    }

    /**
     * @param value
     *            the number to append, in decimal
     * @return this builder
     */
    public UberStringBuilder append(final long value) {
        this.buffer.append(value);
        return this;
    }

    /**
     * @return the number of characters
     */
    public int length() {
        return this.buffer.length();
    }

    /**
     * @return true if nothing was appended
     */
    public boolean isEmpty() {
        return this.buffer.length() == 0;
    }

    /**
     * @return the text built
     */
    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
