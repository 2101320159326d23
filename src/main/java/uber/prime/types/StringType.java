package uber.prime.types;

/**
 * Base of value types held as a string. Two instances of the same class with the same string are
 * equal.
 */
public class StringType {

    private final String value;

    /**
     * @param value
     *            the string
     */
    public StringType(final String value) {
        this.value = value;
    }

    /**
     * @param value
     *            the value whose string to take
     */
    public StringType(final StringType value) {
        this(value.value);
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class is compared, not instanceof, so two subclasses holding the same string
        // are never equal and equals stays symmetric.
        return obj != null && obj.getClass() == getClass() && ((StringType) obj).value.equals(this.value);
    }

    @Override
    public int hashCode() {
        // The hash uses the string alone. Instances of different subclasses with the same string
        // share a hash but stay unequal.
        return this.value.hashCode();
    }

    /**
     * @return the string
     */
    @Override
    public String toString() {
        return this.value;
    }
}
