package uber.prime.exceptions;

/**
 * Exception that is never thrown: it captures the call stack where it is created, to be logged.
 */
public class UberLocationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Capture the current call stack.
     */
    public UberLocationException() {
        // Only the stack trace matters; the message is always "Location".
        super("Location");
    }
}
