package uber.prime.types;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON text. A Jackson generator writes it as the raw JSON it holds, not as a string.
 */
public class JsonContent {

    /** No JSON at all, e.g. a reply without a body. */
    public static final JsonContent EMPTY = new JsonContent("");

    /**
     * Shared by all instances; an ObjectMapper that is not reconfigured can be used from several
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String content;

    /**
     * @param content
     *            the JSON text
     */
    public JsonContent(final String content) {
        this.content = content;
    }

    /**
     * @param json
     *            the JSON object whose text to hold
     */
    public JsonContent(final JSONObject json) {
        this(json.toString());
    }

    /**
     * @return the JSON text; Jackson writes it raw
     */
    @JsonValue
    @JsonRawValue
    public String getContent() {
        return this.content;
    }

    /**
     * @return the JSON text in UTF-8
     */
    public byte[] getBytes() {
        // Always UTF-8, whatever the default charset of the platform.
        return this.content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the JSON text indented, or the text as it is when it is not JSON
     */
    public String prettyPrint() {
        try {
            final JsonNode tree = MAPPER.readTree(this.content);
            // A missing node, as for an empty text, has nothing to indent, so the text is returned
            // as it is.
            return tree.isMissingNode() ? this.content : MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
        }
        catch ( final JsonProcessingException e ) {
            // A text that is not JSON is returned unchanged rather than failing the print.
            return this.content;
        }
    }

    /**
     * @return the JSON text
     */
    @Override
    public String toString() {
        return this.content;
    }
}
