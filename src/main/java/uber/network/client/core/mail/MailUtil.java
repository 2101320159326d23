/*
 * Builds and sends email through commons-email's HtmlEmail. A caller starts with
 * MailUtil.builder() to describe an SMTP server and gets an UberSmtpHost. It then calls
 * newMessage() to collect recipients, attachments, headers and addresses, and build() to freeze
 * them into an UberMailMessage. send() and toText() both go through toEmail, which assembles a
 * fresh HtmlEmail each time and writes any file-style attachments to temp files that the caller
 * deletes in a finally block. Every failure in those two paths reaches the caller as a
 * MailUtilException.
 */
package uber.network.client.core.mail;

import static uber.prime.utils.CollectionUtil.newArrayList;
import static uber.prime.utils.CollectionUtil.newMap;
import static uber.prime.utils.DateUtil.deltaInHHMMSSmmm;
import static uber.prime.utils.DateUtil.newInstance;
import static uber.prime.utils.StreamUtil.open;
import static uber.prime.utils.TextUtil.trim;
import static uber.prime.utils.ValidateUtils.notEmpty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

import uber.prime.builder.UberBuilder;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.HtmlContentBuilder;
import uber.prime.types.MimeType;
import uber.prime.types.XmlContent;
import uber.prime.utils.FileUtil;
import uber.prime.utils.StreamUtil;
import uber.prime.utils.SystemUtil;

/**
 * Static holder only: the private constructor below blocks instances, and all behaviour lives in
 * the nested classes.
 */
@SuppressWarnings("PMD.GodClass")
public final class MailUtil {

    public static final String X_UBER_CONTEXT_ID = "X-Uber-Context-Id";

    /**
     * toEmail puts this header on every message, valued with the emitting class's canonical name;
     * a caller header with the same name replaces it because caller headers are added afterwards.
     */
    public static final String X_UBER_EMAIL_CLIENT = "X-Uber-Email-Client";

    /**
     * Shared by every nested class; all progress and diagnostics in this code are logged at debug,
     * and only swallowed or converted failures at error.
     */
    static final ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(MailUtil.class, "mail-util");
    
    public static Builder builder() {
        // Each call returns an independent builder, so several hosts can be configured side by
        // side.
        return new Builder();
    }

    private MailUtil() {
    }


    // ========== PUBLIC CLASSES ==========


    /**
     * A builder for creating a new UberSmtpHost.
     */
    public static class Builder implements UberBuilder<UberSmtpHost> {


        // ========== INSTANCE VARIABLES ==========

        private String smtpHost;
        
        private String smtpPassword;
        
        private int smtpPort;
        
        private String smtpUsername;


        // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

        Builder() {
            // Defaults are an empty host, empty credentials and port 25. An empty host is passed
            // as-is to notEmpty when the host is built, and an empty username later makes toEmail
            // skip authentication and STARTTLS.
            this.smtpHost     = "";
            this.smtpPassword = "";
            this.smtpPort     = 25;
            this.smtpUsername = "";
        }


        // ========== PUBLIC METHODS ==========

        @Override
        public UberSmtpHost build() {
            // The host reads the current values through the package getters, so changing this
            // builder afterwards does not alter a host already built.
            return new UberSmtpHost(this);
        }

        public Builder smtpHost(final String newSmtpHost) {
            // Setters store the value exactly as given, with no checks, and return this for
            // chaining.
            this.smtpHost = newSmtpHost;
            return this;
        }
        
        public Builder smtpPassword(final String newSmtpPassword) {
            this.smtpPassword = newSmtpPassword;
            return this;
        }

        public Builder smtpPort(final int newSmtpPort) {
            this.smtpPort = newSmtpPort;
            return this;
        }

        public Builder smtpUsername(final String newSmtpUsername) {
            this.smtpUsername = newSmtpUsername;
            return this;
        }


        // ========== PACKAGE-PRIVATE METHODS ==========

        String getSmtpHost() {
            // These getters are read only by the UberSmtpHost constructor.
            return this.smtpHost;
        }
        
        String getSmtpPassword() {
            return this.smtpPassword;
        }

        int getSmtpPort() {
            return this.smtpPort;
        }

        String getSmtpUsername() {
            return this.smtpUsername;
        }

    }


    public static class MailUtilException extends uber.prime.exceptions.UberException {

        MailUtilException(final Exception e) {
            // The single checked type callers see from send() and toText(); the original exception
            // is handed to the superclass as the cause.
            super(e);
        }

    }

    /**
     * An attachment to the email message.
     */
    public static class UberMailAttachment {


        // ========== INSTANCE VARIABLES ==========

        private final byte[] buffer;

        /**
         * Holds the payload when the attachment was built from a String; stays null for the byte[]
         * form.
         */
        private final String content;

        private final String description;

        private final MimeType mimeType;

        private final String name;


        // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

        UberMailAttachment(final MimeType mimeType,
                           final String   name,
                           final String   description,
                           final byte[]   buffer) {
            // Byte form: content is forced to null, so isBuffer() alone picks the payload later.
            // If a null buffer is passed, both isBuffer() and isContent() are false and the String
            // branch then writes a null content.
            this.buffer      = buffer;
            this.mimeType    = mimeType;
            this.name        = name;
            this.description = description;
            this.content     = null;
        }

        UberMailAttachment(final MimeType mimeType,
                           final String   name,
                           final String   description,
                           final String   content) {
            this.buffer      = null;
            this.mimeType    = mimeType;
            this.name        = name;
            this.description = description;
            this.content     = content;
        }


        // ========== PUBLIC METHODS ==========

        public byte[] getBuffer() {
            return this.buffer;
        }

        public String getContent() {
            return this.content;
        }

        public String getDescription() {
            return this.description;
        }

        public MimeType getMimeType() {
            return this.mimeType;
        }

        public String getName() {
            return this.name;
        }

        public boolean isBuffer() {
            // Read by attachAttachment and toBody to choose between the byte and String payloads.
            return this.buffer != null;
        }

        public boolean isContent() {
            return this.content != null;
        }

        @Override
        public String toString() {
            // Leaves out payload and description, so logging an attachment prints only its name
            // and type.
            return getClass().getSimpleName() + "( name=" + this.name + ", type=" + this.mimeType + " )";
        }

    }

    /**
     * The destinations for a given email message.
     */
    public static class UberMailDestination {


        // ========== INSTANCE VARIABLES ==========

        private final String address;

        private final String name;

        /**
         * For recipients this picks addTo, addCc or addBcc in attachDestination; for the from and
         * reply-to instances the builder sets TO, and toEmail does not read it.
         */
        private final DestinationType type;


        // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

        UberMailDestination(final DestinationType type,
                            final String          address) {
            // Recipients added by address only get an empty display name.
            this(type, address, "");
        }

        UberMailDestination(final DestinationType type,
                            final String          address,
                            final String          name) {
            this.type    = type;
            this.address = address;
            this.name    = name;
        }


        // ========== PUBLIC METHODS ==========

        public String getAddress() {
            return this.address;
        }

        public String getName() {
            return this.name;
        }

        public DestinationType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            // Used by the per-destination debug line in attachDestination.
            return getClass().getSimpleName() + "( type=" + this.type + ", address=" + address + "[" + this.name + "] )";
        }

    }

    /**
     * The actual email message object.
     */
    @SuppressWarnings("checkstyle:ClassFanOutComplexity")
    public static class UberMailMessage {



        // ========== INSTANCE VARIABLES ==========

        private final List<UberMailAttachment> attachments;

        /**
         * Empty means toEmail leaves the HtmlEmail's bounce address unset.
         */
        private final String bounceAddress;

        /**
         * Passed to HtmlEmail.setDebug, which turns on the mail session's protocol trace.
         */
        private final boolean debug;

        private final List<UberMailDestination> destinations;

        /**
         * Serves both as the email charset and as the charset used to decode byte[] payloads
         * chosen as the body.
         */
        private final String encoding;

        private final UberMailDestination fromAddress;

        private final Map<String, String> headers;

        private final UberSmtpHost host;

        /**
         * Set from inside a lambda in send(), which cannot assign a plain field-captured local;
         * holds the empty string until a send completes.
         */
        private final AtomicReference<String> messageId;

        /**
         * An empty address here means no Reply-To header is added.
         */
        private final UberMailDestination replyToAddress;
        
        private final String subject;


        // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

        UberMailMessage(final Builder builder) {
            // Values are read once from the builder at build time; the host object is shared with
            // the builder and any other message made from it.
            this.attachments    = newArrayList("attachments", builder.getContent());
            this.bounceAddress  = builder.getBounceAddress();
            this.debug          = builder.isDebug();
            this.destinations   = newArrayList("destinations", builder.getDestinations());
            this.encoding       = builder.getEncoding();
            this.fromAddress    = builder.getFromAddress();
            this.headers        = newMap("headers", String.class, builder.getHeaders());
            this.host           = builder.getHost();
            // getMessageId() returns this empty string until send() succeeds.
            this.messageId      = new AtomicReference<>("");
            this.replyToAddress = builder.getReplyToAddress();
            this.subject        = builder.getSubject();
        }


        // ========== PUBLIC METHODS ==========

        public String getMessageId() {
            return this.messageId.get();
        }

        public void send() throws MailUtilException {
            // Logs a summary before anything is built, so even a failing send leaves the settings
            // in the debug log.
            LOGGER.debugf("Send Email Message");
            LOGGER.debugf("    From Address     : %s [%s]", this.fromAddress.getAddress(), this.fromAddress.getName());
            LOGGER.debugf("    Subject          : %s", subject);
            LOGGER.debugf("    Destinations     : %d destinations(s)", this.destinations.size());
            LOGGER.debugf("    Attachments      : %d attachment(s)", this.attachments.size());
            LOGGER.debugf("    SMTP Server      : %s:%d", this.host.getSmtpHost(), this.host.getSmtpPort());

            // Two specific SMTP host names get an extra debug label; this only affects logging.
            if ("10.1.1.136".equals(this.host.getSmtpHost())) {
                LOGGER.debugf("      SMTP Test (Sink Hole)");
            } else if ("sinkhole-dev.example".equals(this.host.getSmtpHost())) {
                LOGGER.debugf("      Stork (Sink Hole)");
            }

            // The password itself is never logged; a fixed mask is printed in its place.
            LOGGER.debugf("    SMTP Credentials : %s[%s]", this.host.getSmtpUsername(), "********");
            LOGGER.debugf("    Encoding         : %s", this.encoding);
            LOGGER.debugf("    Stdout           : %s", SystemUtil.getStderr());

            // toEmail adds every temp file it creates to this list, and the finally block deletes
            // them whether sending succeeds or throws.
            final List<File> filesToDelete = newArrayList("filesToDelete");

            try {

                // Both branches do the same build-and-send. The second hands the work to
                // SystemUtil.captureStdout along with a handler that trims each line it is given
                // of CR/LF and logs it at debug.
                if (SystemUtil.isAlwaysTrue("Send to stdout...")) {

                    final HtmlEmail email = toEmail(filesToDelete);

                    LOGGER.debugf("    Send email...");
                    LOGGER.debugf("        hostname: %s:%s", email.getHostName(), email.getSmtpPort());

                    // The start time is taken after toEmail, so the logged duration covers only
                    // the send call and not message assembly or temp-file writes.
                    final Calendar startDate = newInstance();
                    // HtmlEmail.send() returns the Message-ID of the sent message, which becomes
                    // visible through getMessageId().
                    this.messageId.set(email.send());

                    LOGGER.debugf("    ...email has been sent [duration %s].", deltaInHHMMSSmmm(startDate));
                    LOGGER.debugf("        SMTP Message ID: %s", this.messageId);

                } else {

                    SystemUtil.captureStdout(
                        () -> {
                            final HtmlEmail email = toEmail(filesToDelete);

                            LOGGER.debugf("    Send email...");
                            LOGGER.debugf("        hostname: %s:%s", email.getHostName(), email.getSmtpPort());

                            final Calendar startDate = newInstance();
                            this.messageId.set(email.send());

                            LOGGER.debugf("    ...email has been sent [duration %s].", deltaInHHMMSSmmm(startDate));
                            LOGGER.debugf("        SMTP Message ID: %s", this.messageId);
                        },
                        line -> LOGGER.debugf("        %s", trim(line, "\r\n"))
                    );

                }

            } catch (Exception e) {

                // Any exception, including EmailException from assembly and SMTP errors from send,
                // is wrapped the same way; temp files are still removed by the finally block.
                throw new MailUtilException(e);

            } finally {

                FileUtil.deleteAll(filesToDelete);

            }

        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                    + "( subject="         + this.subject
                    + ", destinations="    + this.destinations.size() + " destinations"
                    + ", attachments="     + this.attachments.size() + " attachments"
                    + " )";
        }

        public String toText() throws MailUtilException {
            // Same temp-file handling as send(): files written while assembling the message are
            // deleted in finally.
            final List<File> filesToDelete = newArrayList("filesToDelete");

            // A holder is needed because the lambda cannot assign a local variable; it stays empty
            // if rendering fails.
            final AtomicReference<String> result = new AtomicReference<>("");

            try {

                SystemUtil.captureStdout(
                    () -> {
                        final HtmlEmail email = toEmail(filesToDelete);
                        // buildMimeMessage must run before getMimeMessage(), which otherwise has
                        // no message to return. It assembles headers and parts without contacting
                        // the SMTP server.
                        email.buildMimeMessage();

                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            email.getMimeMessage().writeTo(baos);
                            // ByteArrayOutputStream.toString() decodes the raw MIME bytes with the
                            // platform default charset, not this message's encoding.
                            result.set(baos.toString());
                        }

                    },
                    line -> LOGGER.debugf("        %s", trim(line, "\r\n"))
                );

                return result.get();

            } catch (Exception e) {

                throw new MailUtilException(e);

            } finally {

                FileUtil.deleteAll(filesToDelete);

            }

        }


        // ========== PROTECTED METHODS ==========

        protected MimeMessage createMimeMessage(final javax.mail.Session aSession) {
            return new MimeMessage(aSession);
        }


        // ========== PRIVATE METHODS ==========

        private void addReplyToAddress(final HtmlEmail email) {
            // Only applied when an address was given. A failure to form the InternetAddress is
            // logged and swallowed, so the message still goes out, just without Reply-To.
            if (!this.replyToAddress.getAddress().isEmpty()) {

                try {

                    LOGGER.debugf("    Reply To Address: %s", this.replyToAddress.getAddress());
                    LOGGER.debugf("    Reply To Name   : %s", this.replyToAddress.getName());

                    final List<InternetAddress> replyToAddresses = newArrayList("replyToAddress");

                    // The builder only offers an address-only setter, so the display name here is
                    // the empty string.
                    replyToAddresses.add(new InternetAddress(this.replyToAddress.getAddress(), this.replyToAddress.getName()));

                    email.setReplyTo(replyToAddresses);

                } catch (Exception e) {
                    LOGGER.errorf(e, "Unable to convert the reply to address '%s' to an InternetAddress", this.replyToAddress.getAddress());
                }

            }
        }

        private boolean attachAttachment(final HtmlEmail                 email,
                                         final List<File>               filesToDelete,
                                         final boolean                  canSetMessage,
                                         final UberMailAttachment attachment) throws EmailException {

            // The flag stays true until a text/plain or text/html attachment is used as the body.
            // So the first such attachment in list order becomes the body, even after non-text
            // ones. Example: [pdf, html, plain] gives a pdf file, an HTML body, then a plain-text
            // file attachment.
            boolean setMessage = canSetMessage;

            LOGGER.debugf("        Attach attachment %s", attachment);

            if (setMessage && attachment.getMimeType().equals(MimeType.TEXT_PLAIN)) {

                LOGGER.debugf("            Attach as %s message body.", attachment.getMimeType());
                // A text attachment built from a byte[] gives its bytes, read in the message encoding.
                email.setMsg(toBody(attachment));
                setMessage = false;

            } else if (setMessage && attachment.getMimeType().equals(MimeType.TEXT_HTML)) {

                LOGGER.debugf("            Attach as %s message body.", attachment.getMimeType());
                // An HTML body goes into the HTML alternative rather than the plain-text one; a
                // later text/plain item is not considered for the body because the flag is now
                // false.
                email.setHtmlMsg(toBody(attachment));
                setMessage = false;

            } else {

                LOGGER.debugf("            Attach as message attachment.");

                // The file is registered for deletion before anything is written, so a failed
                // write still leaves it on the cleanup list.
                final File tempFile = FileUtil.createTmpFile(computeExtension(attachment));
                filesToDelete.add(tempFile);

                LOGGER.debugf("                tempFile: %s", tempFile);

                try {

                    // Byte payloads are written as-is; String payloads go through FileUtil's text
                    // writer, which does not use this message's encoding.
                    if (attachment.isBuffer()) {
                        FileUtil.writeToDisk(tempFile, attachment.getBuffer());
                    } else {
                        FileUtil.writeToDisk(tempFile, attachment.getContent());
                    }

                    try (InputStream input = open(tempFile)) {

                        // ByteArrayDataSource reads the whole stream into memory, so the file can
                        // be closed right after this line while the attachment stays usable.
                        final ByteArrayDataSource dataSource = new ByteArrayDataSource(input, attachment.getMimeType().getMimeType());

                        // The builder's name and description become the attachment's file name and
                        // description, with disposition "attachment"; convenience overloads supply
                        // the literal "name" and "description".
                        email.attach(dataSource, attachment.getName(), attachment.getDescription(), "attachment");
                    }

                } catch (FileUtil.FileUtilException e) {
                    LOGGER.errorf(e, "Unable to write out to temp file %s", tempFile);
                    // Both write and read failures become EmailException, the only checked type
                    // toEmail declares; send() and toText() then wrap it in MailUtilException.
                    throw new EmailException(e);
                } catch (IOException| StreamUtil.StreamUtilException e) {
                    LOGGER.errorf(e, "Unable to attach attachment %s", attachment);
                    throw new EmailException(e);
                }

            }
            return setMessage;
        }

        private void attachAttachments(final HtmlEmail            email,
                                       final List<File>          filesToDelete) throws EmailException {

            // Threads the body-still-free flag through the loop, so processing order is list order
            // and at most one plain and one HTML attachment can become bodies.
            boolean canSetMessage = true;

            for (final UberMailAttachment attachment : this.attachments) {
                canSetMessage = attachAttachment(email, filesToDelete, canSetMessage, attachment);
            }

        }

        private void attachDestination(final HtmlEmail           email,
                                       final UberMailDestination destination) throws EmailException {

            LOGGER.debugf("    Destination: %s", destination);

            // Duplicate addresses are passed through unchanged; the switch only routes each entry
            // to the matching recipient list.
            switch (destination.getType()) {

                case BCC:
                    email.addBcc(destination.getAddress(), destination.getName());
                    break;

                case CC:
                    email.addCc(destination.getAddress(), destination.getName());
                    break;

                case TO:
                    email.addTo(destination.getAddress(), destination.getName());
                    break;

                default:
                    break;

            }

        }

        private void attachDestinations(final HtmlEmail email) throws EmailException {

            // Recipients are added in the order the builder received them, regardless of type.
            for (final UberMailDestination destination : this.destinations) {
                attachDestination(email, destination);
            }

        }

        private String computeExtension(final UberMailAttachment attachment) {

            // Matches on the MIME type string to give the temp file an extension, e.g.
            // "application/pdf" gives ".pdf"; any other type falls back to ".TMP".
            switch (attachment.getMimeType().getMimeType()) {

                case "application/pdf":
                    return ".pdf";

                case "application/xml":
                    return ".xml";

                case "text/plain":
                    return ".txt";

                case "text/html":
                    return ".html";

                default:
                    return ".TMP";

            }

        }

        private String toBody(final UberMailAttachment attachment) {
            // Charset.forName throws for an unknown or unsupported encoding name; in send() and
            // toText() that surfaces as a MailUtilException.
            return attachment.isBuffer() ? new String(attachment.getBuffer(), Charset.forName(this.encoding))
                                         : attachment.getContent();
        }

        private HtmlEmail toEmail(final List<File> filesToDelete) throws EmailException {
            // UberHtmlEmail makes the MimeMessage it builds an UberMimeMessage.
            final HtmlEmail email = new UberHtmlEmail();

            email.setHostName(this.host.getSmtpHost());
            email.setSmtpPort(this.host.getSmtpPort());

            email.setDebug(this.debug);
            email.setCharset(this.encoding);

            // Only a non-empty bounce address is set; otherwise HtmlEmail keeps its own default.
            if (!this.bounceAddress.isEmpty()) {
                email.setBounceAddress(this.bounceAddress);
            }

            // Authentication and STARTTLS are tied to the username. An empty username sends with
            // neither, and a non-empty one enables both, even if the password is empty.
            if (this.host.getSmtpUsername().isEmpty()) {
                email.setStartTLSEnabled(false);
            } else {
                email.setAuthentication(this.host.getSmtpUsername(), this.host.getSmtpPassword());
                email.setStartTLSEnabled(true);
            }

            // The client header goes in first and caller headers second, so putAll overwrites any
            // same-named entry; e.g. a caller X-Uber-Email-Client value wins.
            final Map<String, String> emailHeaders = newMap("emailHeaders", String.class);
            emailHeaders.put(X_UBER_EMAIL_CLIENT, "Sent by " + getClass().getCanonicalName());
            emailHeaders.putAll(this.headers);
            email.setHeaders(emailHeaders);

            email.setFrom(this.fromAddress.getAddress(), this.fromAddress.getName());
            email.setSubject(this.subject);

            // Recipients, then attachments, then reply-to. The attachment step is the only one
            // that creates temp files, and they are owned by the caller's filesToDelete list.
            attachDestinations(email);
            attachAttachments(email, filesToDelete);
            addReplyToAddress(email);

            return email;
        }


        // ========== PUBLIC CLASSES ==========

        @SuppressWarnings("checkstyle:VisibilityModifier")
        public static class Builder implements UberBuilder<UberMailMessage> {


            // ========== INSTANCE VARIABLES ==========

            private final List<UberMailAttachment> attachments;

            /**
             * Keyed by header name, so header() called twice with one name keeps only the later
             * value.
             */
            private final Map<String, String> headers;

            private String bounceAddress;

            private boolean debug;

            private final List<UberMailDestination> destinations;

            private String encoding;

            private UberMailDestination fromAddress;

            private final UberSmtpHost host;

            private UberMailDestination replyToAddress;

            private String subject;


            // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

            Builder(final UberSmtpHost host) {
                // Defaults are UTF-8 encoding, no recipients or attachments, and empty from,
                // reply-to, bounce and subject values; the from address is never checked here.
                this.attachments    = newArrayList("attachments");
                this.bounceAddress  = "";
                this.debug          = false;
                this.destinations   = newArrayList("destinations");
                this.encoding       = "UTF-8";
                this.fromAddress    = new UberMailDestination(DestinationType.TO, "");
                this.headers        = newMap("headers", String.class);
                this.host           = host;
                this.replyToAddress = new UberMailDestination(DestinationType.TO, "");
                this.subject        = "";
            }


            // ========== PUBLIC METHODS ==========

            public Builder attachment(final HtmlContentBuilder builder) {
                // Takes the builder's content as a text/html attachment, which becomes the HTML
                // body if it is the first text item.
                return attachment(MimeType.TEXT_HTML, builder.getContent());
            }

            public Builder attachment(final MimeType mimeType,
                                      final byte[]   newContent) {
                // Uses the literal "name" as the attachment name and, through the next overload,
                // "description" as its description.
                return attachment(mimeType, "name", newContent);
            }

            public Builder attachment(final MimeType mimeType,
                                      final String   newContent) {
                // String content is stored under the same literal name and description as the byte
                // overloads.
                this.attachments.add(new UberMailAttachment(mimeType, "name", "description", newContent));
                return this;
            }

            public Builder attachment(final MimeType mimeType,
                                      final String   name,
                                      final byte[]   newContent) {
                return attachment(mimeType, name, "description", newContent);
            }

            public Builder attachment(final MimeType mimeType,
                                      final String   name,
                                      final String   description,
                                      final byte[]   newContent) {
                this.attachments.add(new UberMailAttachment(mimeType, name, description, newContent));
                return this;
            }

            public Builder attachment(final MimeType mimeType,
                                      final String   name,
                                      final String   description,
                                      final String   newContent) {
                this.attachments.add(new UberMailAttachment(mimeType, name, description, newContent));
                return this;
            }

            public Builder attachment(final MimeType   mimeType,
                                      final XmlContent newContent) {
                // Uses the XML's string content with the given MIME type; no XML-specific handling
                // happens at send time.
                return attachment(mimeType, newContent.getContent());
            }

            public Builder bccAddress(final String newBccAddress) {
                // Each call appends one BCC entry with an empty display name; repeats are kept.
                this.destinations.add(new UberMailDestination(DestinationType.BCC, newBccAddress));
                return this;
            }

            public Builder bounnceAddress(final String newBounceAddress) {
                // Stored as given; an empty value means no bounce address is set on the email.
                this.bounceAddress = newBounceAddress;
                return this;
            }

            @Override
            public UberMailMessage build() {
                // Each build() takes a snapshot of the current state into a new message, so the
                // builder can keep collecting and build again.
                return new UberMailMessage(this);
            }

            public Builder ccAddress(final String newCcAddress) {
                // Appends a CC entry with an empty display name.
                this.destinations.add(new UberMailDestination(DestinationType.CC, newCcAddress));
                return this;
            }

            public Builder debug(final boolean newDebug) {
                this.debug = newDebug;
                return this;
            }

            public Builder encoding(final String newEncoding) {
                // Not validated here; an unknown name fails later in toBody or in HtmlEmail when
                // the message is assembled.
                this.encoding = newEncoding;
                return this;
            }

            public Builder fromAddress(final String newFromAddress) {
                // Replaces any earlier from address; this form leaves the display name empty.
                this.fromAddress = new UberMailDestination(DestinationType.TO, newFromAddress);
                return this;
            }

            public Builder fromAddress(final String newFromAddress,
                                       final String newName) {
                // Same as the single-argument form, but with a display name shown alongside the
                // address.
                this.fromAddress = new UberMailDestination(DestinationType.TO, newFromAddress, newName);
                return this;
            }

            public Builder header(final String name,
                                  final String value) {
                // Caller headers override the client header added in toEmail when the names
                // collide.
                this.headers.put(name, value);
                return this;
            }

            public Builder replyToAddress(final String address) {
                // Replaces the previous reply-to; an empty address disables it in
                // addReplyToAddress.
                this.replyToAddress = new UberMailDestination(DestinationType.TO, address);
                return this;
            }

            public Builder subject(final String newSubject) {
                this.subject = newSubject;
                return this;
            }

            public Builder toAddress(final String newToAddress) {
                // Appends a TO entry; recipients of all types share one list that keeps call
                // order.
                this.destinations.add(new UberMailDestination(DestinationType.TO, newToAddress));
                return this;
            }

            public Builder toAddress(final String newToAddress,
                                     final String newName) {
                // Same as the single-argument form, but the recipient also gets a display name.
                this.destinations.add(new UberMailDestination(DestinationType.TO, newToAddress, newName));
                return this;
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + "( subject="         + this.subject
                        + ", destinations="    + this.destinations.size() + " destinations"
                        + ", attachments="     + this.attachments.size() + " attachments"
                        + " )";
            }


            // ========== PACKAGE-PRIVATE METHODS ==========

            String getBounceAddress() {
                // These getters are read only by the UberMailMessage constructor.
                return this.bounceAddress;
            }

            Collection<UberMailAttachment> getContent() {
                // Returns the attachment list itself under the name getContent.
                return this.attachments;
            }

            Collection<UberMailDestination> getDestinations() {
                return this.destinations;
            }

            String getEncoding() {
                return this.encoding;
            }

            UberMailDestination getFromAddress() {
                return this.fromAddress;
            }

            Map<String, String> getHeaders() {
                return this.headers;
            }

            UberSmtpHost getHost() {
                return this.host;
            }

            UberMailDestination getReplyToAddress() {
                return this.replyToAddress;
            }

            String getSubject() {
                return this.subject;
            }

            boolean isDebug() {
                return this.debug;
            }

        }

        @SuppressWarnings("PMD.AtLeastOneConstructor")
        static class UberHtmlEmail extends HtmlEmail {

            @Override
            protected MimeMessage createMimeMessage(final Session aSession) {
                // commons-email builds its message through this factory method, so every message
                // assembled by toEmail is an UberMimeMessage.
                return new UberMimeMessage(aSession);
            }

        }

        static class UberMimeMessage extends MimeMessage {

            UberMimeMessage(final Session session) {
                // Both overrides below call straight through to MimeMessage, so header and
                // Message-ID generation are unchanged; updateHeaders additionally holds this
                // message's monitor.
                super(session);
            }

            @Override
            protected synchronized void updateHeaders() throws MessagingException {
                super.updateHeaders();
            }

            @Override
            protected void updateMessageID() throws MessagingException {
                super.updateMessageID();
            }

        }

    }

    /**
     * The host where the email is being sent through.
     */
    public static class UberSmtpHost {


        // ========== INSTANCE VARIABLES ==========

        private final String smtpHost;
        
        private final String smtpPassword;
        
        private final int smtpPort;
        
        private final String smtpUsername;


        // ========== PACKAGE-PRIVATE CONSTRUCTORS ==========

        UberSmtpHost(final Builder builder) {
            // The host name is passed through notEmpty, while port and credentials are taken as
            // given.
            this.smtpHost     = notEmpty(builder.getSmtpHost());
            this.smtpPort     = builder.getSmtpPort();
            this.smtpUsername = builder.getSmtpUsername();
            this.smtpPassword = builder.getSmtpPassword();
        }


        // ========== PUBLIC METHODS ==========

        public String getSmtpHost() {
            return this.smtpHost;
        }
        
        public String getSmtpPassword() {
            return this.smtpPassword;
        }
        
        public int getSmtpPort() {
            return this.smtpPort;
        }
        
        public String getSmtpUsername() {
            return this.smtpUsername;
        }

        public UberMailMessage.Builder newMessage() {
            // Each call returns a fresh message builder bound to this host, so many messages can
            // share one host.
            return new UberMailMessage.Builder(this);
        }

        @Override
        public String toString() {
            // Leaves out the username and password, so a logged host shows only its name and port.
            return getClass().getSimpleName() + "( smtpHost=" + this.smtpHost + ", smtpPort=" + this.smtpPort + " )";
        }

    }


    // ========== PACKAGE-PRIVATE ENUMS ==========

    enum DestinationType {
        /**
         * Chooses which recipient list attachDestination adds an address to.
         */
        BCC,
        CC,
        TO
    }

}
