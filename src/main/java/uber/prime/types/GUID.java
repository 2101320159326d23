package uber.prime.types;

import java.util.UUID;

/**
 * A globally unique id.
 */
public class GUID {

    private final String value;

    /**
     * Create a new unique id (a random UUID).
     */
    public GUID() {
        // Held as the 36-character hyphenated text of a random UUID.
        this.value = UUID.randomUUID().toString();
    }

    /**
     * @return the id, e.g. <code>0f8fad5b-d9cb-469f-a165-70867728950e</code>
     */
    public String getValue() {
        return this.value;
    }
}
