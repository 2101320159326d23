package uber.prime.types;

import uber.prime.exceptions.UberRuntimeException;
import uber.prime.utils.TextUtil;

/**
 * The outcome of a call returned as a value: either a result, or an error with a code and a
 * message. An error may also carry a result (the body of an error reply) or an out-of-band
 * signal.
 *
 * @param <T>
 *            the type of the result
 */
public final class UberCallResult<T> {

    /**
     * The code of an error made without one, and of an error made from an exception: the code of an
     * unrecognised failure.
     */
    private static final int DEFAULT_ERROR_CODE = 500;

    private final boolean error;
    private final int errorCode;
    private final String message;
    private final T result;
    private final MimeType signalType;
    private final Object signal;
    private final Throwable cause;

    /**
     * Only the error factories set error to true and pass a code, signal or cause. The success
     * factories leave the code at 0 and those fields null.
     */
    private UberCallResult(final boolean error, final int errorCode, final String message, final T result, final MimeType signalType, final Object signal, final Throwable cause) {
        this.error = error;
        this.errorCode = errorCode;
        this.message = message;
        this.result = result;
        this.signalType = signalType;
        this.signal = signal;
        this.cause = cause;
    }

    /**
     * @param <T>
     *            the type of the result
     * @return a successful result without a value
     */
    public static <T> UberCallResult<T> newInstance() {
        return new UberCallResult<>(false, 0, null, null, null, null, null);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param result
     *            the value
     * @return a successful result holding the value
     */
    public static <T> UberCallResult<T> newInstance(final T result) {
        return new UberCallResult<>(false, 0, null, result, null, null, null);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param message
     *            a note on the outcome, e.g. "No content"
     * @return a successful result without a value
     */
    public static <T> UberCallResult<T> newVoidInstance(final String message) {
        // The message is kept on a success too. getErrorMessage hides it because this is not an
        // error, but toString shows it.
        return new UberCallResult<>(false, 0, message, null, null, null, null);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param format
     *            the message format
     * @param args
     *            the format arguments
     * @return an error with code 500
     */
    public static <T> UberCallResult<T> newError(final String format, final Object... args) {
        return newError(DEFAULT_ERROR_CODE, format, args);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param code
     *            the error code, e.g. an HTTP status
     * @param format
     *            the message format
     * @param args
     *            the format arguments
     * @return an error
     */
    public static <T> UberCallResult<T> newError(final int code, final String format, final Object... args) {
        // The message is formatted once, here; only the formatted text is kept, not the arguments.
        return new UberCallResult<>(true, code, TextUtil.format(format, args), null, null, null, null);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param code
     *            the error code, e.g. an HTTP status
     * @param signalType
     *            the MIME type of the out-of-band signal
     * @param signal
     *            the out-of-band signal, e.g. an application/problem+json body
     * @param format
     *            the message format
     * @param args
     *            the format arguments
     * @return an error carrying the signal
     */
    public static <T> UberCallResult<T> newError(final int code, final MimeType signalType, final Object signal, final String format, final Object... args) {
        // The signal and its type travel with the error into copies made by newError(other) and
        // into toString.
        return new UberCallResult<>(true, code, TextUtil.format(format, args), null, signalType, signal, null);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param cause
     *            the failure
     * @return an error with code 500 and the message of the failure, which {@link #unwrap()} throws
     *         as its cause
     */
    public static <T> UberCallResult<T> newError(final Throwable cause) {
        // A throwable without a message leaves the message null, which toString shows as "null".
        // The throwable itself is kept for unwrap.
        return new UberCallResult<>(true, DEFAULT_ERROR_CODE, cause.getMessage(), null, null, null, cause);
    }

    /**
     * @param <T>
     *            the type of the new result
     * @param other
     *            an error result of another type
     * @return an error with the code, message, signal and cause of the other; its result is not
     *         copied
     */
    public static <T> UberCallResult<T> newError(final UberCallResult<?> other) {
        // The copy is always an error. Called on a success, it gives an error with code 0 and a
        // null message.
        return new UberCallResult<>(true, other.errorCode, other.message, null, other.signalType, other.signal, other.cause);
    }

    /**
     * @param <T>
     *            the type of the result
     * @param result
     *            the value that came with the error, e.g. the body of an error reply
     * @param code
     *            the error code, e.g. an HTTP status
     * @param format
     *            the message format
     * @param args
     *            the format arguments
     * @return an error holding the value
     */
    @SuppressWarnings("unchecked")
    public static <T> UberCallResult<T> newErrorWithResult(final Object result, final int code, final String format, final Object... args) {
        // Unchecked cast: a value of the wrong type fails only where the caller of getResult uses
        // it as a T.
        return new UberCallResult<>(true, code, TextUtil.format(format, args), (T) result, null, null, null);
    }

    /**
     * @return true if this is an error
     */
    public boolean isError() {
        return this.error;
    }

    /**
     * @return the value, null if none; an error may hold one too
     */
    public T getResult() {
        return this.result;
    }

    /**
     * Returns the value of a successful result.
     *
     * @return the value
     * @throws UberRuntimeException
     *             if this is an error; its cause is the failure the error was made from, if any
     */
    public T unwrap() {
        if ( this.error ) {
            // Thrown only for errors. The cause is null unless the error came from
            // newError(Throwable) or was copied from one.
            throw new UberRuntimeException(this.cause, "Error %d: %s", this.errorCode, this.message);
        }
        // A success without a value returns null, so null here does not mean failure.
        return this.result;
    }

    /**
     * @return the error code, 0 if this is not an error
     */
    public int getErrorCode() {
        // An error built with code 0 reads the same here as a success; use isError to tell them
        // apart.
        return this.errorCode;
    }

    /**
     * @return the error message, null if this is not an error
     */
    public String getErrorMessage() {
        // Hidden for a success, so a note from newVoidInstance never reads as an error message.
        return this.error ? this.message : null;
    }

    @Override
    public String toString() {
        if ( this.error ) {
            // The signal and the result appear only when non-null, e.g. "UberCallResult(
            // error=404, message=Not found )".
            return "UberCallResult( error=" + this.errorCode + ", message=" + this.message + (this.signal != null ? ", signal[" + this.signalType + "]=" + this.signal : "")
                + (this.result != null ? ", result=" + this.result : "") + " )";
        }
        // The success form always shows the result, as "null" when there is none.
        return "UberCallResult( result=" + this.result + (this.message != null ? ", message=" + this.message : "") + " )";
    }
}
