/*
 * Represents a response frame that is mapped to and from an XML "frame" element. It carries a
 * status code, a message, a path, an optional data payload and the name of the payload's class, on
 * top of the sequence number, session id and timestamp kept by FrameSkeletonXml. Instances are
 * immutable. They are made either by the no-argument constructor that the reflection utilities
 * use, or by Builder, whose setters collect values and whose build passes the builder to the
 * constructor that copies them. A code of 200 means success, and any other value counts as an
 * error.
 */
package uber.network.client.core.websocket.framing;

import java.util.Calendar;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;

@SuppressWarnings("PMD.DataClass")
@JaxbElement(name = "frame")
public class FrameResponseXml extends FrameSkeletonXml<FrameResponseXml> {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Used when a frame is created reflectively. Its values equal the annotation defaults and the
     * Builder defaults, so a frame with no attributes reads the same as one built with no setters
     * called.
     */
    @ClassUtil.NewInstanceConstructor
    FrameResponseXml() {
        className = "";
        code = 200;
        data = new DataPayloadXml();
        message = "";
        path = "";
    }

    FrameResponseXml(final FrameResponseXml.Builder builder) {
        super(builder);

        className = builder.getClassName();
        code = builder.getCode();
        data = builder.getData();
        message = builder.getMessage();
        path = builder.getPath();
    }



    @JaxbElementAttributeAnnotation(name = "className", required = false, defaultValue = "")
    private final String className;

    @JaxbElementAttributeAnnotation(name = "code", required = false, defaultValue = "200")
    private final int code;

    @JaxbElementObjectAnnotation(required = false, ignoreIfEmpty = true)
    private final DataPayloadXml data;

    @JaxbElementAttributeAnnotation(name = "message", required = false, defaultValue = "")
    private final String message;

    @JaxbElementAttributeAnnotation(name = "path", required = false, defaultValue = "")
    private final String path;



    public int getCode() {
        return code;
    }

    public DataPayloadXml getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    /**
     * Any code other than exactly 200 is an error, so 201 or 204 also make isError true and isOK
     * false.
     */
    public boolean isError() {
        return code != 200;
    }

    public boolean isOK() {
        return code == 200;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
               "( code=" + code +
               ", message=" + message +
               " )";
    }



    public static class Builder extends FrameSkeletonXml.FrameSkeletonXmlBuilder<FrameResponseXml> {
        @Override
        public FrameResponseXml build() {
            return new FrameResponseXml(this);
        }

        public FrameResponseXml.Builder className(final String newClassName) {
            this.className = newClassName;
            return this;
        }

        public FrameResponseXml.Builder code(final int newCode) {
            this.code = newCode;
            return this;
        }

        public FrameResponseXml.Builder data(final DataPayloadXml newData) {
            this.data = newData;
            return this;
        }

        /**
         * Java picks this overload only when the argument's static type is not DataPayloadXml. It
         * wraps the value but leaves className as it was set before, which is "" by default.
         */
        public FrameResponseXml.Builder data(final Object newData) {
            return data(new DataPayloadXml(newData));
        }

        /**
         * Records the name of the runtime class so the receiver can tell what the payload holds.
         * Throws NullPointerException on null.
         */
        public FrameResponseXml.Builder dataWithClassName(final Object newData) {
            this.className = newData.getClass().getName();
            return data(new DataPayloadXml(newData));
        }

        public FrameResponseXml.Builder message(final String newMessage) {
            this.message = newMessage;
            return this;
        }

        public FrameResponseXml.Builder path(final String newPath) {
            this.path = newPath;
            return this;
        }



        /**
         * Each override calls the base setter and returns this typed as FrameResponseXml.Builder,
         * so a chain such as builder().sequenceNumber(1).code(404) can still reach the
         * response-only setters. This method and timestamp also widen the base methods from
         * protected to public.
         */
        @Override
        public FrameResponseXml.Builder sequenceNumber(final long newSequenceNumber) {
            super.sequenceNumber(newSequenceNumber);
            return this;
        }

        @Override
        public FrameResponseXml.Builder sessionId(final FrameSessionId newSessionId) {
            super.sessionId(newSessionId);
            return this;
        }

        @Override
        public FrameResponseXml.Builder timestamp(final Calendar newTimestamp) {
            super.timestamp(newTimestamp);
            return this;
        }



        String getClassName() {
            return className;
        }

        int getCode() {
            return code;
        }

        DataPayloadXml getData() {
            return data;
        }

        String getMessage() {
            return message;
        }

        String getPath() {
            return path;
        }



        private String className;

        private int code;

        private DataPayloadXml data;

        private String message;

        private String path;



        /**
         * Package-private, so code outside the package gets builders from
         * FrameResponseXml.builder().
         */
        Builder() {
            className = "";
            code = 200;
            data = new DataPayloadXml();
            message = "";
            path = "";
        }
    }
}
