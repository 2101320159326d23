package uber.prime.types;

/**
 * A value type with a natural text form, the one written into a URL path or query.
 */
public interface UberObject {

    /**
     * @return the natural text form of the value
     */
    String toNaturalString();
}
