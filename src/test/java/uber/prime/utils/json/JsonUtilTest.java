package uber.prime.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import uber.prime.types.JsonContent;

class JsonUtilTest {

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Chat {
        public long chatId;
        public String firstName;
    }

    public static class Plain {
        public String name;
    }

    /** The type's annotations rule: snake case names, nulls left out, unknown keys ignored; arrays bind. */
    @Test
    void honoursAnnotationsAndArrays() throws Exception {
        final Chat chat = new Chat();
        chat.chatId = 42;
        assertEquals("{\"chat_id\":42}", JsonUtil.marshall(chat).getContent());

        final Chat[] chats = (Chat[]) JsonUtil.unmarshall(Chat[].class, new JsonContent("[{\"chat_id\":1,\"first_name\":\"Ann\",\"x\":0},{\"chat_id\":2}]"), true);
        assertEquals(2, chats.length);
        assertEquals("Ann", chats[0].firstName);
        assertEquals(2, chats[1].chatId);
    }

    /** An unknown key fails only when the caller asks for it; a JsonContent is written as raw JSON. */
    @Test
    void unknownPropertiesAndRawContent() throws Exception {
        final JsonContent json = new JsonContent("{\"name\":\"a\",\"extra\":1}");
        assertThrows(JsonUtil.JsonUtilException.class, () -> JsonUtil.unmarshall(Plain.class, json));
        assertEquals("a", ((Plain) JsonUtil.unmarshall(Plain.class, json, false)).name);

        assertEquals("{\"data\":[1,{\"b\":true}]}", JsonUtil.marshall(Map.of("data", new JsonContent("[1,{\"b\":true}]"))).getContent());
    }
}
