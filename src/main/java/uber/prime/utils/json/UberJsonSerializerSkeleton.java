package uber.prime.utils.json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;

/**
 * Base of the Jackson serializers named in <code>@JsonSerialize(using = ...)</code>, with helpers
 * that leave out empty fields.
 *
 * @param <T>
 *            the type written
 */
public abstract class UberJsonSerializerSkeleton<T> extends JsonSerializer<T> {

    /**
     * This is kept explicitly because T is erased at runtime. Jackson asks for it, e.g. when the
     * serializer is added to a SimpleModule without a type.
     */
    private final Class<T> handledType;

    /**
     * @param handledType
     *            the type written
     */
    protected UberJsonSerializerSkeleton(final Class<T> handledType) {
        this.handledType = handledType;
    }

    @Override
    public Class<T> handledType() {
        return this.handledType;
    }

    /**
     * Writes a string field unless its value is null.
     *
     * @param gen
     *            the generator, inside an object
     * @param name
     *            the field name
     * @param value
     *            the value
     * @throws IOException
     *             if writing fails
     */
    protected void writeOptionalField(final JsonGenerator gen, final String name, final String value) throws IOException {
        // A null skip value matches nothing, since equals(null) is false, so only a null value is
        // left out.
        writeOptionalField(gen, name, value, null);
    }

    /**
     * Writes a string field unless its value is null or equals the skip value.
     *
     * @param gen
     *            the generator, inside an object
     * @param name
     *            the field name
     * @param value
     *            the value
     * @param skipValue
     *            the value that is left out, e.g. ""
     * @throws IOException
     *             if writing fails
     */
    protected void writeOptionalField(final JsonGenerator gen, final String name, final String value, final String skipValue) throws IOException {
        // The values are compared with equals, so a skip value of "" drops any empty string, not
        // just the same instance.
        if ( value != null && !value.equals(skipValue) ) {
            gen.writeStringField(name, value);
        }
    }

    /**
     * Writes a number field unless its value is null.
     *
     * @param gen
     *            the generator, inside an object
     * @param name
     *            the field name
     * @param value
     *            the value
     * @throws IOException
     *             if writing fails
     */
    protected void writeOptionalField(final JsonGenerator gen, final String name, final Long value) throws IOException {
        writeOptionalField(gen, name, value, null);
    }

    /**
     * Writes a number field unless its value is null or equals the skip value.
     *
     * @param gen
     *            the generator, inside an object
     * @param name
     *            the field name
     * @param value
     *            the value
     * @param skipValue
     *            the value that is left out, e.g. 0
     * @throws IOException
     *             if writing fails
     */
    protected void writeOptionalField(final JsonGenerator gen, final String name, final Long value, final Long skipValue) throws IOException {
        if ( value != null && !value.equals(skipValue) ) {
            // Both sides are Long, so equals compares values: with a skip value of 0L, 0 is
            // dropped and 5 is written.
            gen.writeNumberField(name, value.longValue());
        }
    }

    /**
     * Writes a field with the <code>toString()</code> of a value, e.g. a String or a StringType.
     *
     * @param gen
     *            the generator, inside an object
     * @param name
     *            the field name
     * @param value
     *            the value
     * @throws IOException
     *             if writing fails
     */
    protected void writeStringField(final JsonGenerator gen, final String name, final Object value) throws IOException {
        // There is no null check here: a null value throws NullPointerException, unlike in the
        // optional writers.
        gen.writeStringField(name, value.toString());
    }
}
