/*
 * Models a JSON websocket request frame. It can be built through Builder, read from a parsed
 * Jackson tree by Deserializer, or written by Serializer. FrameSkeletonJson supplies the shared
 * sequence number, session id and timestamp, which the serializer reads through inherited getters.
 * The type defaults to REQUEST on every path, and collection defaults to false. The serializer
 * omits the type when it is REQUEST and omits collection when it is false, so reading a written
 * frame back restores the same values. dataWithClassName derives className and collection from the
 * payload, so a reader learns the element class of a list or array.
 */
package uber.network.client.core.websocket.framing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import uber.prime.exceptions.UberLocationException;
import uber.prime.exceptions.UberRuntimeException;
import uber.prime.logger.LoggerFacade;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.MathUtil;
import uber.prime.utils.json.UberJsonDeserializerSkeleton;
import uber.prime.utils.json.UberJsonSerializerSkeleton;

@JsonTypeName
@JsonDeserialize(using = FrameRequestJson.Deserializer.class)
@JsonSerialize(using = FrameRequestJson.Serializer.class)
public class FrameRequestJson extends FrameSkeletonJson<FrameRequestJson> {

    /**
     * Represents the different types of frame request messages that are
     * supported.
     */
    @SuppressWarnings("javadoc")
    public enum FrameRequestJsonType {
        /**
         * Written by name, and read back case-insensitively because the deserializer upper-cases
         * the text first.
         */
        NOTIFICATION, REQUEST, RESPONSE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds the payload's class name. For a non-empty collection or array set through
     * dataWithClassName, it holds the first element's class instead.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final String            className;
    /**
     * Set to true only by dataWithClassName for a Collection or array payload, or by reading
     * "collection": true.
     */
    @JsonProperty
    private final boolean           collection;
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final DataPayloadJson   data;
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final String            path;
    @JsonProperty
    private final FrameRequestJsonType type;

    /**
     * Gives an empty frame of type REQUEST, with no class name, data or path.
     */
    FrameRequestJson() {
        className = null;
        collection = false;
        data = null;
        path = null;
        type = FrameRequestJsonType.REQUEST;
    }

    FrameRequestJson(final Builder builder) {
        super(builder);

        className = builder.getClassName();
        collection = builder.isCollection();
        data = builder.getData();
        path = builder.getPath();
        type = builder.getType();
    }

    /**
     * Reads each field by name from the tree, so field order in the JSON does not matter. A
     * missing className or path stays null, and a missing collection is false.
     */
    FrameRequestJson(final TreeNode node) {
        super(node);

        className = UberJsonDeserializerSkeleton.deserialize(node, "className");
        collection = UberJsonDeserializerSkeleton.deserialize(node, "collection", false);
        path = UberJsonDeserializerSkeleton.deserialize(node, "path");

        // A missing type gives "REQUEST". Any case is accepted, so "notification" becomes
        // NOTIFICATION.
        final String typeName = UberJsonDeserializerSkeleton.deserialize(node, "type", "REQUEST").toUpperCase();
        // A name outside the enum, such as "event", makes valueOf throw IllegalArgumentException,
        // which aborts the whole read.
        type = FrameRequestJsonType.valueOf(typeName);

        // The data node bypasses the deserialize helper so that objects and arrays are kept whole
        // as JSON text.
        final TreeNode dataNode = node.get("data");

        // A missing "data" and an explicit JSON null both leave data null, so the serializer then
        // writes no data field.
        if (dataNode == null) {
            data = null;

        } else if (dataNode instanceof ObjectNode) {
            data = new DataPayloadJson((ObjectNode) dataNode);

        } else if (dataNode instanceof ArrayNode) {
            data = new DataPayloadJson((ArrayNode) dataNode);

        } else if (dataNode instanceof NullNode) {
            data = null;

        } else {
            // A scalar data value, such as a number or a string, is logged with the caller's
            // location and then dropped.
            LoggerFacade.warnf(new UberLocationException(), "We got an unexpected node in here [%s][%s]", dataNode, dataNode.getClass()); //$NON-NLS-1$
            data = null;
        }
    }

    public String getClassName() {
        return className;
    }

    public DataPayloadJson getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public FrameRequestJsonType getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    @Override
    public String toString() {
        // Shows only path, data and className. The type, collection flag and skeleton fields are
        // left out.
        return getClass().getSimpleName() + "( path=" + path + ", data=" + data + ", className=" + className + " )"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    @SuppressWarnings("javadoc")
    public static class Builder extends FrameSkeletonJson.FrameSkeletonJsonBuilder<FrameRequestJson> {
        /**
         * These defaults match the no-argument frame: nothing set, collection false and type
         * REQUEST.
         */
        private String               className  = null;
        private boolean              collection;
        private DataPayloadJson      data       = null;
        private String               path       = null;
        private FrameRequestJsonType type       = FrameRequestJsonType.REQUEST;

        Builder() {
        }

        @Override
        public FrameRequestJson build() {
            return new FrameRequestJson(this);
        }

        public Builder className(final Class<?> clazz) {
            // Uses the binary name, so java.lang.String gives "java.lang.String" and a nested
            // class gives "Outer$Inner".
            return className(clazz.getName());
        }

        public Builder className(final String newClassName) {
            className = newClassName;
            return this;
        }

        public Builder data(final DataPayloadJson newData) {
            data = newData;
            return this;
        }

        public Builder data(final Object newData) {
            // Because newData has static type Object, the Object constructor is chosen. An
            // ObjectNode passed here is therefore kept as the node itself, not turned into
            // JsonContent.
            return data(new DataPayloadJson(newData));
        }

        /**
         * Sets both the class name and data
         *
         * @param newData is the data payload
         * @return this builder
         */
        public Builder dataWithClassName(final Class<?> clazz, final Object newData) {
            // Takes the class name from the given class and leaves the collection flag as it was.
            className(clazz);
            return data(new DataPayloadJson(newData));
        }

        /**
         * Sets both the class name and data
         *
         * @param newData is the data payload
         * @return this builder
         */
        public Builder dataWithClassName(final Object newData) {
            // newData must not be null, because its class is read. A Map is rejected with
            // UberRuntimeException before any builder field changes.
            if (newData instanceof Map<?, ?>) {
                throw new UberRuntimeException("Alex has not added support for %s", newData.getClass()); //$NON-NLS-1$
            }
            // Starts from the container's class name; for a non-empty collection or array this
            // is replaced by the first element's class name.
            className = newData.getClass().getName();

            // List.of("a", "b") sets collection to true and className to "java.lang.String". An
            // empty ArrayList keeps "java.util.ArrayList". Once set, collection stays true if this
            // method is called again with a non-collection payload.
            if (newData instanceof Collection) {
                collection = true;
                final Collection<?> elements = (Collection<?>) newData;

                if (!elements.isEmpty()) {
                    final Object firstElement = CollectionUtil.getFirst(elements);
                    className = firstElement.getClass().getName();
                }
            } else if (newData.getClass().isArray()) {
                // For example, new int[]{1, 2} gives "java.lang.Integer", while an empty String[]
                // keeps "[Ljava.lang.String;".
                collection = true;

                // A primitive array reports the wrapper class of its elements.
                if (Array.getLength(newData) != 0) {
                    final Object firstElement = Array.get(newData, 0);
                    className = firstElement.getClass().getName();
                }
            }

            return data(new DataPayloadJson(newData));
        }

        public Builder path(final String newPath) {
            path = newPath;
            return this;
        }

        /**
         * These overrides narrow the return type to this Builder, so a chain can go on to
         * request-only setters such as path or type.
         */
        @Override
        public Builder sequenceNumber(final long newSequenceNumber) {
            super.sequenceNumber(newSequenceNumber);
            return this;
        }

        @Override
        public Builder sessionId(final FrameSessionId newSessionId) {
            super.sessionId(newSessionId);
            return this;
        }

        @Override
        public Builder timestamp(final Calendar newTimestamp) {
            super.timestamp(newTimestamp);
            return this;
        }

        public Builder type(final FrameRequestJsonType newType) {
            type = newType;
            return this;
        }

        /**
         * The frame constructor reads the builder's state through these package-private getters.
         */
        String getClassName() {
            return className;
        }

        DataPayloadJson getData() {
            return data;
        }

        String getPath() {
            return path;
        }

        FrameRequestJsonType getType() {
            return type;
        }

        boolean isCollection() {
            return collection;
        }
    }

    @SuppressWarnings("javadoc")
    public static class Deserializer extends UberJsonDeserializerSkeleton<FrameRequestJson> {

        Deserializer() {
        }

        @Override
        public FrameRequestJson deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads the whole value as a tree first, so the constructor can look fields up by
            // name.
            final TreeNode node = p.readValueAsTree();
            return new FrameRequestJson(node);
        }
    }

    @SuppressWarnings("javadoc")
    public static class Serializer extends UberJsonSerializerSkeleton<FrameRequestJson> {

        Serializer() {
            super(FrameRequestJson.class);
        }

        @Override
        public void serialize(final FrameRequestJson value, final JsonGenerator gen, final SerializerProvider serializers)
                throws IOException, JsonProcessingException {
            gen.writeStartObject();

            writeOptionalField(gen, "className", value.getClassName());
            writeOptionalField(gen, "path", value.getPath());
            // Passes LONG_ZERO as the default value for the sequence number to writeOptionalField.
            writeOptionalField(gen, "sequenceNumber", value.getSequenceNumber(), MathUtil.LONG_ZERO);

            //
            // The type is only written when it is not the default REQUEST.
            //
            if (value.getType() != FrameRequestJsonType.REQUEST) {
                writeStringField(gen, "type", value.getType().name());
            }

            // Written only when true. A reader that finds no collection field takes false.
            if (value.isCollection()) {
                gen.writeBooleanField("collection", value.isCollection());
            }

            if (value.getSessionId() != null) {
                writeStringField(gen, "sessionId", value.getSessionId());
            }

            if (value.getTimestamp() != null) {
                // Written as milliseconds since the epoch, from Calendar.getTimeInMillis.
                gen.writeNumberField("timestamp", value.getTimestamp().getTimeInMillis());
            }

            if (value.getData() != null) {
                // DataPayloadJson writes its own "data" field into the object that is still open,
                // so this call must come before writeEndObject.
                value.getData().serialize(gen, serializers);
            }

            gen.writeEndObject();
        }
    }
}
