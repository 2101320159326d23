/*
 * Holds the sequence number, session id and timestamp shared by XML frames, mapped to the
 * attributes sequence-number, session-id and timestamp. Subclasses fill them either through their
 * builder, which extends FrameSkeletonXmlBuilder and passes itself to the protected constructor,
 * or through the no-argument constructor. Unlike the JSON skeleton, the sequence number here is a
 * primitive long, so an absent value is 0 rather than null.
 */
package uber.network.client.core.websocket.framing;

import java.util.Calendar;

import uber.prime.builder.UberBuilder;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

public abstract class FrameSkeletonXml<T extends FrameSkeletonXml<?>> {
    public static abstract class FrameSkeletonXmlBuilder<T extends FrameSkeletonXml<?>> implements UberBuilder<T> {
        @Override
        public abstract T build();

        /**
         * The only public setter here; sequenceNumber and timestamp stay protected until a
         * subclass builder overrides them.
         */
        public FrameSkeletonXmlBuilder<T> sessionId(final FrameSessionId newSessionId) {
            this.sessionId = newSessionId;
            return this;
        }

        protected long getSequenceNumber() {
            return sequenceNumber;
        }

        protected FrameSessionId getSessionId() {
            return sessionId;
        }

        protected Calendar getTimestamp() {
            return timestamp;
        }

        protected FrameSkeletonXmlBuilder<T> sequenceNumber(final long newSequenceNumber) {
            this.sequenceNumber = newSequenceNumber;
            return this;
        }

        protected FrameSkeletonXmlBuilder<T> timestamp(final Calendar newTimestamp) {
            this.timestamp = newTimestamp;
            return this;
        }



        private long sequenceNumber;

        private FrameSessionId sessionId;

        private Calendar timestamp;



        protected FrameSkeletonXmlBuilder() {
            this.sequenceNumber = 0L;
            this.sessionId = null;
            this.timestamp = null;
        }
    }



    /**
     * The values match the attribute defaults declared below: 0 for the sequence number and null
     * for the other two.
     */
    protected FrameSkeletonXml() {
        sequenceNumber = 0L;
        sessionId = null;
        timestamp = null;
    }

    protected FrameSkeletonXml(final FrameSkeletonXmlBuilder<T> builder) {
        sequenceNumber = builder.getSequenceNumber();
        sessionId = builder.getSessionId();
        timestamp = builder.getTimestamp();
    }



    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public FrameSessionId getSessionId() {
        return sessionId;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "()";
    }



    /**
     * A missing attribute reads as 0, the same value a builder holds when sequenceNumber is never
     * called.
     */
    @JaxbElementAttributeAnnotation(name = "sequence-number", required = false, defaultValue = "0")
    private final long sequenceNumber;

    @JaxbElementAttributeAnnotation(name = "session-id", required = false, defaultValueIsNull = true)
    private final FrameSessionId sessionId;

    @JaxbElementAttributeAnnotation(name = "timestamp", required = false, defaultValueIsNull = true)
    private final Calendar timestamp;
}
