package uber.prime.utils.json;

import java.util.Calendar;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import uber.prime.utils.DateUtil;

/**
 * Base of the Jackson deserializers named in <code>@JsonDeserialize(using = ...)</code>. The static
 * helpers read a field of a parsed tree; a missing field, or a JSON null, gives the default.
 *
 * @param <T>
 *            the type read
 */
public abstract class UberJsonDeserializerSkeleton<T> extends JsonDeserializer<T> {

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @return the field as text, null when missing
     */
    public static String deserialize(final TreeNode node, final String name) {
        // The cast picks the String overload; a bare null would be ambiguous among the String,
        // Long and Calendar overloads.
        return deserialize(node, name, (String) null);
    }

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @param dflt
     *            the value of a missing field
     * @return the field as text ("" stays ""), or the default
     */
    public static String deserialize(final TreeNode node, final String name, final String dflt) {
        final JsonNode field = field(node, name);
        // A number gives its digits, e.g. 12 becomes "12".
        return field == null ? dflt : field.asText();
    }

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @param dflt
     *            the value of a missing field
     * @return the field as a boolean, or the default
     */
    public static boolean deserialize(final TreeNode node, final String name, final boolean dflt) {
        final JsonNode field = field(node, name);
        // A field that cannot be read as a boolean, e.g. the text "yes", also falls back to the
        // default.
        return field == null ? dflt : field.asBoolean(dflt);
    }

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @param dflt
     *            the value of a missing field
     * @return the field as an int, or the default
     */
    public static int deserialize(final TreeNode node, final String name, final int dflt) {
        final JsonNode field = field(node, name);
        // Text like "42" is parsed, and text that does not parse also gives the default.
        return field == null ? dflt : field.asInt(dflt);
    }

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @param dflt
     *            the value of a missing field, may be null
     * @return the field as a Long, or the default
     */
    public static Long deserialize(final TreeNode node, final String name, final Long dflt) {
        final JsonNode field = field(node, name);
        // Unlike the int and boolean forms, text that does not parse throws NumberFormatException
        // instead of giving the default. A fraction is cut, e.g. 12.7 gives 12.
        return field == null ? dflt : Long.valueOf(field.isNumber() ? field.longValue() : Long.parseLong(field.asText()));
    }

    /**
     * @param node
     *            the parsed object
     * @param name
     *            the field name
     * @param dflt
     *            the value of a missing field, may be null
     * @return the field, milliseconds since the epoch, as a Calendar, or the default
     */
    public static Calendar deserialize(final TreeNode node, final String name, final Calendar dflt) {
        final Long millis = deserialize(node, name, (Long) null);
        return millis == null ? dflt : DateUtil.newInstance(millis.longValue());
    }

    private static JsonNode field(final TreeNode node, final String name) {
        // The cast assumes Jackson's own tree nodes. An explicit JSON null is folded into missing,
        // so it too yields the default.
        final JsonNode field = (JsonNode) node.get(name);
        return field == null || field.isNull() ? null : field;
    }
}
