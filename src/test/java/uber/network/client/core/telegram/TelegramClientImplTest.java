/*
 * Runs TelegramClientImpl against a local TelegramBotStub to check bot info, webhook handling,
 * message formats and flags read from JSON. The stub is started once with a token and the same
 * chat number the tests send to, and it is stopped after all tests. client() builds a client whose
 * bot id is the token prefixed with bot and whose URL points at the stub's port. A token the stub
 * does not know is therefore answered with 401.
 */
package uber.network.client.core.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TelegramBotStub;
import uber.network.client.core.telegram.TelegramClient.TelegramFormatOption;
import uber.network.client.core.telegram.types.TelegramMessage;
import uber.network.client.core.telegram.types.TelegramSticker;
import uber.network.client.core.telegram.types.TelegramUser;
import uber.prime.types.JsonContent;
import uber.prime.types.UberCallResult;
import uber.prime.utils.json.JsonUtil;

class TelegramClientImplTest {

    private static TelegramBotStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = TelegramBotStub.start("123:SECRET", 0, 42L);
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static TelegramClient client(final String token) throws Exception {
        return TelegramClientImpl.builder().botId("bot" + token).url(new URL("http://localhost:" + stub.getPort())).build();
    }

    @Test
    void getMeDescribesTheBot() throws Exception {
        // unwrap gives the value of a successful call, and the bot id matches the part of the
        // token before the colon.
        final TelegramUser bot = client("123:SECRET").getMe().unwrap();
        assertEquals(123, bot.getId());
        assertTrue(bot.isBot());
        assertTrue(bot.isCanJoinGroups());
        assertFalse(bot.isPremium());
    }

    @Test
    void webHookIsSetReadAndDeleted() throws Exception {
        final TelegramClient client = client("123:SECRET");
        // The webhook steps depend on each other, so they run in this order in one test, and after
        // deletion the URL reads back as empty.
        assertEquals("Webhook was set", client.setWebHook("https://localhost/hook").unwrap());
        assertEquals("https://localhost/hook", client.getWebHookInfo().unwrap().getUrl());
        assertEquals("Webhook was deleted", client.deleteWebHook().unwrap());
        assertEquals("", client.getWebHookInfo().unwrap().getUrl());
    }

    @Test
    void sendMessageInEachFormat() throws Exception {
        final TelegramClient client = client("123:SECRET");
        // With TEXT the markup stays as plain characters and no entities come back.
        final TelegramMessage text = client.sendMessage(42, TelegramFormatOption.TEXT, "<b>Hi</b> *there*").unwrap();
        assertEquals("<b>Hi</b> *there*", text.getText());
        assertNull(text.getEntities());
        assertEquals(42, text.getChat().getId());
        for (final TelegramFormatOption format : new TelegramFormatOption[] { TelegramFormatOption.HTML, TelegramFormatOption.MARKDOWN_V2 }) {
            // Both HTML and MarkdownV2 markup are stripped to the same text with one bold entity
            // of length 2 over Hi.
            final TelegramMessage message = client.sendMessage(42, format, format == TelegramFormatOption.HTML ? "<b>Hi</b> there" : "*Hi* there").unwrap();
            assertEquals("Hi there", message.getText());
            assertEquals("bold", message.getEntities().get(0).getType());
            assertEquals(2, message.getEntities().get(0).getLength());
            // Each later send must get a higher message id than the plain-text one.
            assertTrue(message.getMessageId() > text.getMessageId());
        }
    }

    @Test
    void payloadFlagsAreRead() throws Exception {
        // The snake_case is_ keys must map onto the boolean getters, which this checks without the
        // stub.
        final TelegramSticker sticker = JsonUtil.unmarshall(TelegramSticker.class,
            new JsonContent("{\"file_id\":\"CAAD\",\"is_animated\":false,\"is_video\":true}"));
        assertFalse(sticker.isAnimated());
        assertTrue(sticker.isVideo());
        assertTrue(JsonUtil.unmarshall(TelegramMessage.class, new JsonContent("{\"message_id\":7,\"is_automatic_forward\":true}")).isAutomaticForward());
    }

    @Test
    void wrongTokenIsUnauthorized() throws Exception {
        // Only the token differs from the other tests, so the 401 and its message come from the
        // stub rejecting it.
        final UberCallResult<TelegramUser> result = client("123:WRONG").getMe();
        assertTrue(result.isError());
        assertEquals(401, result.getErrorCode());
        assertEquals("Unauthorized", result.getErrorMessage());
    }
}
