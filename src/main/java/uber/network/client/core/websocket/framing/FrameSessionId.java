/*
 * Wraps a session id string. The no-argument constructor fills it with a fresh GUID value, while
 * EMPTY is one shared instance holding the empty string.
 */
package uber.network.client.core.websocket.framing;

import uber.prime.types.GUID;
import uber.prime.types.StringType;
import uber.prime.utils.ClassUtil;

public class FrameSessionId extends StringType {
    public static final FrameSessionId EMPTY = new FrameSessionId("");

    public FrameSessionId() {
        super(new GUID().getValue());
    }

    @ClassUtil.NewInstanceConstructor
    public FrameSessionId(final String value) {
        super(value);
    }

    public FrameSessionId(final StringType value) {
        super(value);
    }
}
