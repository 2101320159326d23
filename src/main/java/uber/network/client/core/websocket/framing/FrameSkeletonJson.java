/*
 * Holds the sequence number, session id and timestamp shared by JSON frames; all three are
 * optional and null when absent. A frame gets them from a subclass builder, from a parsed JSON
 * tree, or from the no-argument constructor that leaves all three null, and once set the fields
 * are final. Jackson writes each field only when it is present, so unset values are left out of
 * the output.
 */
package uber.network.client.core.websocket.framing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.TreeNode;

import java.util.Calendar;

import uber.prime.builder.UberBuilder;
import uber.prime.utils.json.UberJsonDeserializerSkeleton;

public abstract class FrameSkeletonJson<T extends FrameSkeletonJson<?>> {
    protected FrameSkeletonJson() {
        sequenceNumber = null;
        sessionId = null;
        timestamp = null;
    }

    protected FrameSkeletonJson(final FrameSkeletonJsonBuilder<T> builder) {
        sequenceNumber = builder.getSequenceNumber();
        sessionId = builder.getSessionId();
        timestamp = builder.getTimestamp();
    }

    // Reads the fields from a parsed JSON tree.
    protected FrameSkeletonJson(final TreeNode node) {
        sequenceNumber = UberJsonDeserializerSkeleton.deserialize(node, "sequenceNumber", (Long)null);
        timestamp = UberJsonDeserializerSkeleton.deserialize(node, "timestamp", (Calendar)null);

        // The session id is read as text and mapped in three cases: a missing value stays null, ""
        // becomes the shared FrameSessionId.EMPTY, and any other text, such as "abc", gets a new
        // FrameSessionId.
        String sessionIdText = UberJsonDeserializerSkeleton.deserialize(node, "sessionId", (String)null);
        if( sessionIdText ==  null ) {
            this.sessionId = null;
        }
        else if( sessionIdText.isEmpty() ) {
            this.sessionId = FrameSessionId.EMPTY;
        }
        else {
            this.sessionId = new FrameSessionId(sessionIdText);
        }
    }

    public Long getSequenceNumber() {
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

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final Long sequenceNumber;

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final FrameSessionId sessionId;

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    private final Calendar timestamp;



    /**
     * The setters are protected, so each frame subclass decides which of them to expose through
     * its own builder.
     */
    public static abstract class FrameSkeletonJsonBuilder<T extends FrameSkeletonJson<?>> implements UberBuilder<T> {
        @Override
        public abstract T build();

        protected Long getSequenceNumber() {
            return sequenceNumber;
        }

        protected FrameSessionId getSessionId() {
            return sessionId;
        }

        protected Calendar getTimestamp() {
            return timestamp;
        }

        /**
         * Boxes the primitive and delegates, so both overloads set the same field; the Long form
         * also accepts null to clear it.
         */
        protected FrameSkeletonJsonBuilder<T> sequenceNumber(final long newSequenceNumber) {
            return sequenceNumber(Long.valueOf(newSequenceNumber));
        }

        protected FrameSkeletonJsonBuilder<T> sequenceNumber(final Long newSequenceNumber) {
            this.sequenceNumber = newSequenceNumber;
            return this;
        }

        protected FrameSkeletonJsonBuilder<T> sessionId(final FrameSessionId newSessionId) {
            this.sessionId = newSessionId;
            return this;
        }

        protected FrameSkeletonJsonBuilder<T> timestamp(final Calendar newTimestamp) {
            this.timestamp = newTimestamp;
            return this;
        }



        private Long sequenceNumber;

        private FrameSessionId sessionId;

        private Calendar timestamp;



        protected FrameSkeletonJsonBuilder() {
            sequenceNumber = null;
            sessionId = null;
            timestamp = null;
        }

        /**
         * Copies only the request's sequence number; sessionId keeps the field default of null and
         * timestamp is set to null.
         */
        protected FrameSkeletonJsonBuilder(final FrameRequestJson request) {
            sequenceNumber = request.getSequenceNumber();
            timestamp = null;
        }
    }
}
