/*
 * Carries the value of a frame's "data" field for the JSON frames. Jackson object and array nodes
 * are stored as JsonContent built from their JSON text. Any other value is kept as given.
 * serialize writes the held value under "data" into the object that the enclosing frame serializer
 * has open. A null value counts as empty.
 */
package uber.network.client.core.websocket.framing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import uber.prime.types.JsonContent;

public class DataPayloadJson {
    private final Object object;

    public DataPayloadJson() {
        object = null;
    }

    public DataPayloadJson(final ArrayNode node) {
        // The node is copied to text here, so later changes to the node do not reach this payload.
        object = new JsonContent(node.toString());
    }

    public DataPayloadJson(final Object object) {
        this.object = object;
    }

    public DataPayloadJson(final ObjectNode node) {
        object = new JsonContent(node.toString());
    }

    public Object getObject() {
        return object;
    }

    public boolean isObjectEmpty() {
        return object == null;
    }

    public void serialize(final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
        gen.writeObjectField("data", object);
    }

    @Override
    public String toString() {
        if (object == null) {
            return getClass().getSimpleName() + "( no object )";
        }
        return getClass().getSimpleName() + "( object=" + object.getClass().getSimpleName() + " )";
    }
}
