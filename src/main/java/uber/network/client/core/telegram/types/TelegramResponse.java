package uber.network.client.core.telegram.types;

/**
 * The envelope of every Bot API reply: {@code ok}, {@code description} (e.g. "Webhook was set", or why a call
 * failed) and, on failure, {@code error_code}. Each subclass declares its own {@code result} field, with its own type.
 */
public abstract class TelegramResponse extends TelegramObjectSkeleton {

    /**
     * Human-readable text of the reply; on failure it tells why (e.g. "Bad Request: chat not found").
     * TelegramClientImpl passes it on as the error message.
     */
    private String description;
    /**
     * The API's error code (its HTTP status), 0 on success.
     */
    private int errorCode;
    /**
     * Whether the API accepted the call; when false, description and errorCode say why.
     */
    private boolean ok;

    /**
     * No-argument constructor required by Jackson.
     */
    public TelegramResponse() {
    }

    /**
     * @return The description of the reply
     */
    public String getDescription() {
        // Null when the reply carries no description.
        return this.description;
    }

    /**
     * @return The error code, 0 on success
     */
    public int getErrorCode() {
        // Stays 0 when the reply has no error_code, since an int field starts at 0.
        return this.errorCode;
    }

    /**
     * @return Whether the call succeeded
     */
    public boolean isOk() {
        return this.ok;
    }

    /**
     * @param description The description of the reply
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @param errorCode The error code
     */
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @param ok Whether the call succeeded
     */
    public void setOk(final boolean ok) {
        this.ok = ok;
    }
}
