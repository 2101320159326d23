package uber.prime.utils;

import java.util.NoSuchElementException;

/**
 * A value that may be missing.
 *
 * @param <T>
 *            the type of the value.
 */
public final class UberOptional<T> {
    /**
     * A null value is what marks the optional as empty, so present and non-null mean the same.
     */
    private static final UberOptional<?> EMPTY = new UberOptional<>(null);

    private final T value;

    private UberOptional(final T value) {
        this.value = value;
    }

    /**
     * @return an optional without a value.
     */
    @SuppressWarnings("unchecked")
    public static <T> UberOptional<T> empty() {
        // One shared instance serves every type, since it holds no value of any type.
        return (UberOptional<T>) EMPTY;
    }

    /**
     * @param value
     *            a value, not null.
     * @return an optional holding it.
     */
    public static <T> UberOptional<T> of(final T value) {
        // of(null) throws IllegalArgumentException through ValidateUtils, not
        // NullPointerException.
        return new UberOptional<>(ValidateUtils.notNull(value, "UberOptional.of needs a value"));
    }

    /**
     * @param value
     *            a value, or null.
     * @return an optional holding it, or an empty one for null.
     */
    public static <T> UberOptional<T> ofNullable(final T value) {
        // A null value always yields the shared EMPTY instance.
        return value == null ? empty() : new UberOptional<>(value);
    }

    /**
     * @return whether there is a value.
     */
    public boolean isPresent() {
        return this.value != null;
    }

    /**
     * @return whether there is no value.
     */
    public boolean isMissing() {
        return this.value == null;
    }

    /**
     * @return the value.
     * @throws NoSuchElementException
     *             when there is none.
     */
    public T get() {
        if (this.value == null) {
            throw new NoSuchElementException("No value present");
        }
        return this.value;
    }
}
