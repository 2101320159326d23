package uber.prime.types;

/**
 * A type with a text form meant for people, e.g. for a header or a log line.
 */
public interface Displayable {

    /**
     * @return the text form for people
     */
    String toDisplayable();
}
