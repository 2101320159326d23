package uber.prime.builder;

/**
 * A builder of objects.
 *
 * @param <T>
 *            the type built.
 */
public interface UberBuilder<T> {

    /**
     * Build the object.
     *
     * @return the object.
     */
    T build();
}
