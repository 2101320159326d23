/*
 * Models a JSON websocket response frame. It can be built from scratch, built from the request it
 * answers, read from a Jackson tree by Deserializer, or written by Serializer. A code of 200 means
 * OK and any other code means an error. 200 is the default on every path and is not written, so a
 * missing code reads back as 200. A built frame always gets the type "response". A read frame
 * keeps whatever type text the input has, and falls back to "response" only when the type is
 * missing. The class name and collection flag come from the payload through dataWithClassName, the
 * same as for requests.
 */
package uber.network.client.core.websocket.framing;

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
import uber.prime.utils.json.UberJsonDeserializerSkeleton;
import uber.prime.utils.json.UberJsonSerializerSkeleton;

@JsonTypeName
@JsonDeserialize(using = FrameResponseJson.Deserializer.class)
@JsonSerialize(using = FrameResponseJson.Serializer.class)
public class FrameResponseJson extends FrameSkeletonJson<FrameResponseJson> {
    public static final String TYPE = "response"; //$NON-NLS-1$

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final FrameRequestJson request) {
        return new Builder(request);
    }

    @JsonProperty
    private final String                className;
    /**
     * isOK is true only for 200. Any other value, including 0 or 201, makes isError true.
     */
    @JsonProperty
    private final int                   code;
    @JsonProperty
    private final boolean               collection;
    @JsonProperty
    private final DataPayloadJson       data;
    @JsonProperty
    private final String                message;
    @JsonProperty
    private final String                path;
    @JsonProperty
    private final String                type;

    /**
     * Unlike a frame read from JSON, this one holds empty strings rather than null for className,
     * message and path.
     */
    FrameResponseJson() {
        className = ""; //$NON-NLS-1$
        collection = false;
        code = 200;
        data = null;
        message = ""; //$NON-NLS-1$
        path = ""; //$NON-NLS-1$
        type = TYPE;
    }

    /**
     * The type is always TYPE here. The builder has no setter for it.
     */
    FrameResponseJson(final Builder builder) {
        super(builder);

        className = builder.getClassName();
        collection = builder.isCollection();
        code = builder.getCode();
        data = builder.getData();
        message = builder.getMessage();
        path = builder.getPath();
        type = TYPE;
    }

    FrameResponseJson(final TreeNode node) {
        super(node);

        // A missing className, path or message stays null. This differs from the "" values set by
        // the no-argument constructor.
        className = UberJsonDeserializerSkeleton.deserialize(node, "className", (String) null);
        // A frame without a code field reads as 200, which isOK reports as success.
        code = UberJsonDeserializerSkeleton.deserialize(node, "code", 200);
        collection = UberJsonDeserializerSkeleton.deserialize(node, "collection", false);
        path = UberJsonDeserializerSkeleton.deserialize(node, "path", (String) null);
        message = UberJsonDeserializerSkeleton.deserialize(node, "message", (String) null);
        // Unlike the request's enum type, any text is accepted here without a check.
        type = UberJsonDeserializerSkeleton.deserialize(node, "type", TYPE);

        final TreeNode dataNode = node.get("data");

        // A missing "data" and a JSON null both leave data null. Objects and arrays are kept as
        // JSON text.
        if (dataNode == null) {
            data = null;

        } else if (dataNode instanceof ObjectNode) {
            data = new DataPayloadJson((ObjectNode) dataNode);

        } else if (dataNode instanceof ArrayNode) {
            data = new DataPayloadJson((ArrayNode) dataNode);

        } else if (dataNode instanceof NullNode) {
            data = null;

        } else {
            // A scalar data value is logged with the caller's location and then dropped.
            LoggerFacade.warnf(new UberLocationException(), "We got an unexpected node in here [%s][%s]", dataNode, dataNode.getClass()); //$NON-NLS-1$
            data = null;
        }
    }

    public String getClassName() {
        return className;
    }

    public int getCode() {
        return code;
    }

    public DataPayloadJson getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isError() {
        // For example, a code of 404 or 500 returns true.
        return code != 200;
    }

    public boolean isOK() {
        return code == 200;
    }

    @SuppressWarnings("javadoc")
    public static class Builder extends FrameSkeletonJson.FrameSkeletonJsonBuilder<FrameResponseJson> {
        /**
         * By default the response has code 200, collection false, and no data, class name, path or
         * message.
         */
        private String          className = null;
        private int             code      = 200;
        private boolean         collection;
        private DataPayloadJson data      = null;
        private String          message;
        private String          path;

        Builder() {
            path = null;
            message = null;
        }

        Builder(final FrameRequestJson request) {
            // The request goes to the skeleton builder, and the request's path is copied onto this
            // response.
            super(request);

            path = request.getPath();
            message = null;
        }

        @Override
        public FrameResponseJson build() {
            return new FrameResponseJson(this);
        }

        public Builder className(final String newClassName) {
            className = newClassName;
            return this;
        }

        public Builder code(final int newCode) {
            code = newCode;
            return this;
        }

        public Builder data(final DataPayloadJson newData) {
            data = newData;
            return this;
        }

        public Builder data(final Object newData) {
            // Because newData has static type Object, the Object constructor is chosen, so an
            // ObjectNode is kept as the node itself.
            return data(new DataPayloadJson(newData));
        }

        /**
         * Sets both the class name and data
         *
         * @param newData is the data payload
         * @return this builder
         */
        public Builder dataWithClassName(final Object newData) {
            // newData must not be null. A Map is rejected with UberRuntimeException before any
            // builder field changes.
            if (newData instanceof Map<?, ?>) {
                throw new UberRuntimeException("Alex has not added support for %s", newData.getClass()); //$NON-NLS-1$
            }
            // Starts from the container's class name; for a non-empty collection or array this
            // is replaced by the first element's class name.
            className = newData.getClass().getName();

            // Set.of(1) sets collection to true and className to "java.lang.Integer". An empty
            // list keeps the list's own class name. collection is never cleared by a later call.
            if (newData instanceof Collection) {
                collection = true;
                final Collection<?> elements = (Collection<?>) newData;

                if (!elements.isEmpty()) {
                    final Object firstElement = CollectionUtil.getFirst(elements);
                    className = firstElement.getClass().getName();
                }
            } else if (newData.getClass().isArray()) {
                // For a primitive array such as new long[]{7}, the boxed element gives
                // "java.lang.Long". An empty array keeps the array class name.
                collection = true;

                // A primitive array reports the wrapper class of its elements.
                if (Array.getLength(newData) != 0) {
                    final Object firstElement = Array.get(newData, 0);
                    className = firstElement.getClass().getName();
                }
            }

            return data(new DataPayloadJson(newData));
        }

        public Builder message(final String newMessage) {
            message = newMessage;
            return this;
        }

        public Builder path(final String newPath) {
            path = newPath;
            return this;
        }

        @Override
        public Builder sequenceNumber(final long newSequenceNumber) {
            super.sequenceNumber(newSequenceNumber);
            return this;
        }

        /**
         * Both the long and Long forms are overridden so that either one keeps returning this
         * Builder.
         */
        @Override
        public Builder sequenceNumber(final Long newSequenceNumber) {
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

        String getClassName() {
            return className;
        }

        int getCode() {
            return code;
        }

        DataPayloadJson getData() {
            return data;
        }

        String getMessage() {
            return message;
        }

        String getPath() {
            return path;
        }

        boolean isCollection() {
            return collection;
        }
    }

    @SuppressWarnings("javadoc")
    public static class Deserializer extends UberJsonDeserializerSkeleton<FrameResponseJson> {

        Deserializer() {
        }

        @Override
        public FrameResponseJson deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
            final TreeNode node = p.readValueAsTree();
            return new FrameResponseJson(node);
        }
    }

    @SuppressWarnings("javadoc")
    public static class Serializer extends UberJsonSerializerSkeleton<FrameResponseJson> {
        Serializer() {
            super(FrameResponseJson.class);
        }

        @Override
        public void serialize(final FrameResponseJson value, final JsonGenerator gen, final SerializerProvider serializers)
                throws IOException, JsonProcessingException {
            gen.writeStartObject();

            // Passes "" as the default for className and path. The sequence number is passed
            // without a default.
            writeOptionalField(gen, "className", value.getClassName(), "");
            writeOptionalField(gen, "path", value.getPath(), "");
            writeOptionalField(gen, "sequenceNumber", value.getSequenceNumber());
            // Unlike the request serializer, the type is always written.
            writeStringField(gen, "type", value.getType());

            if (value.getSessionId() != null) {
                writeStringField(gen, "sessionId", value.getSessionId());
            }

            if (value.getTimestamp() != null) {
                gen.writeNumberField("timestamp", value.getTimestamp().getTimeInMillis());
            }

            writeOptionalField(gen, "message", value.getMessage(), "");

            // 200 is not written; a reader takes the missing code as 200.
            if (value.getCode() != 200) {
                // For example, a code of 500 writes "code": 500, and a reader's isError then
                // returns true.
                gen.writeNumberField("code", value.getCode());
            }

            if (value.getData() != null) {
                // The data field is written before collection here. Readers look fields up by
                // name, so the order differs from the request frame without effect.
                value.getData().serialize(gen, serializers);
            }

            if (value.isCollection()) {
                // Written only when true. A reader without this field takes false.
                gen.writeBooleanField("collection", value.isCollection());
            }

            gen.writeEndObject();
        }
    }
}
