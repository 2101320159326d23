package uber.prime.exceptions;

import java.util.Collections;
import java.util.List;

/**
 * A message failed its validation, holding the validation errors.
 */
public class MessageValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Never null; empty when the exception wraps a failure.
     */
    private final List<String> errors;

    /**
     * Initialize with the errors found by a validator.
     *
     * @param errors
     *            the validation errors.
     * @param message
     *            the message.
     */
    public MessageValidationException(final List<String> errors, final String message) {
        super(message);
        // A null list becomes empty, so explainFirst never meets null; the list given is kept, not
        // copied, so later changes to it show here.
        this.errors = errors == null ? Collections.emptyList() : errors;
    }

    /**
     * Initialize with the failure that stopped the validation.
     *
     * @param cause
     *            the failure.
     * @param message
     *            the message.
     */
    public MessageValidationException(final Exception cause, final String message) {
        super(message, cause);
        this.errors = Collections.emptyList();
    }

    /**
     * Explain the first validation error.
     *
     * @return the first error; without errors, the message of the cause or else this message.
     */
    public String explainFirst() {
        // Order of preference: the first listed error, then the cause's message, then this
        // message, which itself may be null.
        if ( !errors.isEmpty() ) {
            return errors.get(0);
        }
        if ( getCause() != null && getCause().getMessage() != null ) {
            return getCause().getMessage();
        }
        return getMessage();
    }
}
