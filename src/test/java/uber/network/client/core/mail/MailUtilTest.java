package uber.network.client.core.mail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import uber.network.client.core.mail.MailUtil.UberMailMessage;
import uber.prime.types.MimeType;

/**
 * Sends messages through MailUtil to an in-process GreenMail SMTP server on a fresh port for each
 * test and inspects what it received. A shared helper builds a message with sender, subject and
 * one To address, and each test adds its own parts. One test sends to To, Cc and Bcc and checks
 * headers and parts; the other renders a message to text and checks that nothing was delivered.
 */
class MailUtilTest {

    private GreenMail greenMail;
    private int port;

    @BeforeEach
    void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    private UberMailMessage.Builder message() {
        return MailUtil.builder().smtpHost("127.0.0.1").smtpPort(port).build().newMessage()
            .fromAddress("sender@example.com", "Sender").subject("Status report").toAddress("to@example.com", "To");
    }

    /** The text body is given as bytes, which used to end in "Invalid message supplied". */
    @Test
    void sendDeliversToEveryRecipient() throws Exception {
        // The text attachment has no file name, so it carries the body, while the PDF one is
        // named.
        UberMailMessage message = message().ccAddress("cc@example.com").bccAddress("bcc@example.com")
            .replyToAddress("reply@example.com").header("X-Case", "42")
            .attachment(MimeType.TEXT_PLAIN, "All green.".getBytes(UTF_8))
            .attachment(MimeType.getInstance("application/pdf"), "report.pdf", "%PDF-1.4".getBytes(UTF_8))
            .build();
        message.send();

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so To, Cc and Bcc give three messages.
        assertEquals(3, received.length);
        MimeMessage mail = received[0];
        // The id read from the message object must match the Message-ID header on the received
        // copy.
        assertEquals(message.getMessageId(), mail.getMessageID());
        assertEquals("Status report", mail.getSubject());
        assertEquals("cc@example.com", ((InternetAddress) mail.getRecipients(RecipientType.CC)[0]).getAddress());
        assertEquals("reply@example.com", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
        assertEquals("42", mail.getHeader("X-Case")[0]);
        // The raw body holds the MIME parts, so one contains() check covers text, file name and
        // PDF bytes.
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("All green.") && body.contains("report.pdf") && body.contains("%PDF-1.4"), body);
    }

    /** The HTML body is given as bytes too. */
    @Test
    void toTextRendersWithoutSending() throws Exception {
        String text = message().attachment(MimeType.TEXT_HTML, "<p>Hi</p>".getBytes(UTF_8)).build().toText();
        assertTrue(text.contains("Subject: Status report") && text.contains("<p>Hi</p>"), text);
        // Rendering to text must not deliver anything to the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
