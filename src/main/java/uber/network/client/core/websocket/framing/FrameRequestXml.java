/*
 * Models the XML "frame" element for request frames. className and path are optional attributes
 * that default to "", and the data payload is an optional child object. Frames are made through
 * Builder, which also sets the shared FrameSkeletonXml fields, or by reflection through the
 * no-argument constructor. Unlike the JSON request, this frame has no type or collection flag. Its
 * dataWithClassName always records the payload's own class, even for a list.
 */
package uber.network.client.core.websocket.framing;

import java.util.Calendar;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;

@JaxbElement(name = "frame")
public class FrameRequestXml extends FrameSkeletonXml<FrameRequestXml> {

    public static Builder builder() {
        return new Builder();
    }

    @JaxbElementAttributeAnnotation(name = "className", required = false, defaultValue = "")
    private final String className;
    @JaxbElementObjectAnnotation(required = false, ignoreIfEmpty = true)
    private final DataPayloadXml data;
    @JaxbElementAttributeAnnotation(name = "path", required = false, defaultValue = "")
    private final String  path;

    /**
     * Used when a frame is created by reflection. data starts as an empty payload, not null.
     */
    @ClassUtil.NewInstanceConstructor
    FrameRequestXml() {
        className = "";
        path = "";
        data = new DataPayloadXml();
    }

    FrameRequestXml(final Builder builder) {
        super(builder);

        className = builder.getClassName();
        path = builder.getPath();
        data = builder.getData();
    }

    public String getClassName() {
        return className;
    }

    public DataPayloadXml getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Leaves out data and the skeleton fields.
        return getClass().getSimpleName() + "( path=" + path + ", className=" + className + " )"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @SuppressWarnings("javadoc")
    public static class Builder extends FrameSkeletonXml.FrameSkeletonXmlBuilder<FrameRequestXml> {
        /**
         * Without a data call, a built frame holds an empty DataPayloadXml rather than null, the
         * same as the reflective constructor.
         */
        private String          className  = "";
        private DataPayloadXml  data       = new DataPayloadXml();
        private String          path       = "";

        Builder() {
        }

        @Override
        public FrameRequestXml build() {
            return new FrameRequestXml(this);
        }

        public Builder className(final String newClassName) {
            className = newClassName;
            return this;
        }

        public Builder data(final DataPayloadXml newData) {
            data = newData;
            return this;
        }

        public Builder data(final Object newData) {
            // The Object overload is chosen here, so an Element passed in is kept as it is,
            // without stripping a "data" wrapper level.
            return data(new DataPayloadXml(newData));
        }

        /**
         * Sets both the class name and data
         *
         * @param newData is the data payload
         * @return this builder
         */
        public Builder dataWithClassName(final Object newData) {
            // An ArrayList payload gives "java.util.ArrayList". A null payload throws
            // NullPointerException when its class is read.
            className = newData.getClass().getName();
            return data(new DataPayloadXml(newData));
        }

        public Builder path(final String newPath) {
            path = newPath;
            return this;
        }

        /**
         * These overrides narrow the return type so that setters keep chaining on this Builder.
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

        String getClassName() {
            return className;
        }

        DataPayloadXml getData() {
            return data;
        }

        String getPath() {
            return path;
        }
    }
}
