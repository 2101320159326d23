/*
 * Round-trips websocket frames through their serializers, JSON frames with JsonUtil and XML frames
 * with JAXBUtil. Each test builds a request or response with its builder, writes it, reads it back
 * and compares fields. For JSON the read copy is written again and must give identical text, which
 * catches fields that are dropped or changed on reading.
 */
package uber.network.client.core.websocket.framing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import uber.core.websockets.types.WebSocketSessionId;
import uber.network.client.core.websocket.RegisterMessage;
import uber.prime.types.JsonContent;
import uber.prime.types.XmlContent;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.json.JsonUtil;

/**
 * Frames written and read back: JSON through their Jackson (de)serializers, XML through JAXBUtil.
 */
class FramingTest {

    @Test
    void jsonFramesWriteAndReadBack() throws Exception {
        final FrameRequestJson request = FrameRequestJson.builder().path("/items").sequenceNumber(5)
                .sessionId(new FrameSessionId("s-1")).timestamp(Calendar.getInstance())
                .type(FrameRequestJson.FrameRequestJsonType.NOTIFICATION).dataWithClassName(List.of("a", "b")).build();
        final JsonContent json = JsonUtil.marshall(request);
        final FrameRequestJson readRequest = JsonUtil.unmarshall(FrameRequestJson.class, json);
        assertEquals(json.getContent(), JsonUtil.marshall(readRequest).getContent());
        assertEquals(FrameRequestJson.FrameRequestJsonType.NOTIFICATION, readRequest.getType());
        assertEquals("java.lang.String", readRequest.getClassName());
        assertTrue(readRequest.isCollection());
        // Compared in milliseconds because Calendar.equals also compares time zone and other
        // calendar settings.
        assertEquals(request.getTimestamp().getTimeInMillis(), readRequest.getTimestamp().getTimeInMillis());

        // builder(readRequest) carries the request's sequence number and path into the response,
        // as the checks for 5 and /items show.
        final FrameResponseJson response = FrameResponseJson.builder(readRequest).code(404).message("none")
                .data(Map.of("key", 1)).build();
        final JsonContent jsonResponse = JsonUtil.marshall(response);
        final FrameResponseJson readResponse = JsonUtil.unmarshall(FrameResponseJson.class, jsonResponse);
        assertEquals(jsonResponse.getContent(), JsonUtil.marshall(readResponse).getContent());
        assertEquals(5L, readResponse.getSequenceNumber());
        assertEquals("/items", readResponse.getPath());
        // A code of 404 makes the response an error.
        assertTrue(readResponse.isError());
        // The map payload comes back as an object whose string form is the compact JSON {"key":1}.
        assertEquals("{\"key\":1}", readResponse.getData().getObject().toString());
    }

    /** A single payload of a nested class is named so that the receiver can load its class. */
    @Test
    void singlePayloadIsNamedByALoadableClassName() throws Exception {
        final FrameRequestJson request = FrameRequestJson.builder().path("/item").dataWithClassName(new Item()).build();
        final FrameRequestJson readRequest = JsonUtil.unmarshall(FrameRequestJson.class, JsonUtil.marshall(request));
        // Class.forName needs the binary name of a nested class, with $ between outer and inner,
        // and the recorded name must load back to Item.
        assertEquals(Item.class, Class.forName(readRequest.getClassName()));
    }

    @Test
    void xmlFramesWriteAndReadBack() throws Exception {
        final RegisterMessage payload = new RegisterMessage(new WebSocketSessionId("s-2", "example.org"), "agent");
        final FrameRequestXml request = FrameRequestXml.builder().path("/register").sequenceNumber(7)
                .sessionId(new FrameSessionId("s-2")).timestamp(Calendar.getInstance()).dataWithClassName(payload).build();
        final FrameRequestXml readRequest = JAXBUtil.unmarshall(FrameRequestXml.class, JAXBUtil.marshall(request));
        assertEquals("/register", readRequest.getPath());
        // The recorded class name is the payload's fully qualified name.
        assertEquals(RegisterMessage.class.getName(), readRequest.getClassName());
        assertEquals(7, readRequest.getSequenceNumber());
        assertEquals(new FrameSessionId("s-2"), readRequest.getSessionId());
        assertEquals(request.getTimestamp().getTimeInMillis(), readRequest.getTimestamp().getTimeInMillis());
        // After reading, the XML payload is still XmlContent rather than an unmarshalled object,
        // so it is compared with the marshalled payload text.
        assertEquals(JAXBUtil.marshall(payload).getContent(), ((XmlContent) readRequest.getData().getObject()).getContent());

        final FrameResponseXml response = FrameResponseXml.builder().code(500).message("failed").path("/register")
                .sequenceNumber(7).data(payload).build();
        final FrameResponseXml readResponse = JAXBUtil.unmarshall(FrameResponseXml.class, JAXBUtil.marshall(response));
        // A code of 500 makes the response an error.
        assertTrue(readResponse.isError());
        assertEquals("failed", readResponse.getMessage());
        assertEquals(7, readResponse.getSequenceNumber());
        assertEquals(JAXBUtil.marshall(payload).getContent(), ((XmlContent) readResponse.getData().getObject()).getContent());
    }

    /** A payload of a nested class. */
    public static class Item {
        /**
         * Public, with a public field and the default constructor, which Jackson needs to write
         * and read it.
         */
        public String name = "a";
    }
}
