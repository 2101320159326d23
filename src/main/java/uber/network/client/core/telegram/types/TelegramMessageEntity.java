package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * One special entity of a message text (bold, italic, code, a link, a mention ...). Offset and length count
 * UTF-16 code units of the text; url, user and language stay null unless the type uses them.
 */
@JsonTypeName
public class TelegramMessageEntity extends TelegramObjectSkeleton {

    /**
     * The language of a "pre" entity.
     */
    private String language;
    /**
     * Counts UTF-16 code units, so a character outside the Basic Multilingual Plane, such as many
     * emoji, counts 2. Example: in "😀 hi", "hi" has offset 3 and length 2.
     */
    private long length;
    /**
     * Since Java strings also index UTF-16 units, offset and length can be cast to int and passed
     * to substring directly.
     */
    private long offset;
    /**
     * The kind of the entity, kept as free text (e.g. "bold", "text_link").
     */
    private String type;
    /**
     * The URL of a "text_link" entity.
     */
    private String url;
    /**
     * The user of a "text_mention" entity.
     */
    private TelegramUser user;

    /**
     * No-argument constructor required by Jackson.
     */
    public TelegramMessageEntity() {
    }

    /**
     * @return The language of a "pre" entity
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * @return The length of the entity
     */
    public long getLength() {
        return this.length;
    }

    /**
     * @return The offset of the entity in the text
     */
    public long getOffset() {
        return this.offset;
    }

    /**
     * @return The type of the entity
     */
    public String getType() {
        return this.type;
    }

    /**
     * @return The URL of a "text_link" entity
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * @return The user of a "text_mention" entity
     */
    public TelegramUser getUser() {
        return this.user;
    }

    /**
     * @param language The language of a "pre" entity
     */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * @param length The length of the entity
     */
    public void setLength(final long length) {
        this.length = length;
    }

    /**
     * @param offset The offset of the entity in the text
     */
    public void setOffset(final long offset) {
        this.offset = offset;
    }

    /**
     * @param type The type of the entity
     */
    public void setType(final String type) {
        // Any text is accepted; an unknown type is not rejected.
        this.type = type;
    }

    /**
     * @param url The URL of a "text_link" entity
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * @param user The user of a "text_mention" entity
     */
    public void setUser(final TelegramUser user) {
        this.user = user;
    }
}
