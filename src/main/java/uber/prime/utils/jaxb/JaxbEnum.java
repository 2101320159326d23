package uber.prime.utils.jaxb;

/**
 * Marks an enum whose XML form is the text returned by its public no-argument {@code value()} method rather than the
 * constant name.
 */
public interface JaxbEnum {
}
