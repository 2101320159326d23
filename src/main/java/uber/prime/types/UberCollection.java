package uber.prime.types;

/**
 * A type holding a collection of elements.
 */
public interface UberCollection {

    /**
     * @return the number of elements
     */
    int getSize();

    /**
     * @return true if there are no elements
     */
    boolean isEmpty();
}
