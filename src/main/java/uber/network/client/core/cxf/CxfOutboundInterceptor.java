/*
 * Logs outgoing CXF message bodies. In the PRE_STREAM phase it replaces the message's output
 * stream with a CacheAndWriteOutputStream, so bytes written by later stages reach the original
 * stream and are also cached. When that stream closes, LocalCallBack decodes the cached bytes,
 * masks them if it was given a SoapMasker, and logs them with the response code. It then detaches
 * the cache and puts the original stream back on the message. Subclasses turn on masking by
 * overriding newLocalCallBack.
 */
package uber.network.client.core.cxf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;

import uber.prime.types.CharacterSet;
import uber.prime.utils.TextUtil;

public class CxfOutboundInterceptor extends CxfInterceptor {

    private static final String KEY = CxfOutboundInterceptor.class.getName() + ".key";

    public CxfOutboundInterceptor() {
        this("local");
    }

    public CxfOutboundInterceptor(final String url) {
        super(url, Phase.PRE_STREAM, "cxf-outbound-interceptor");
        addAfter(GZIPOutInterceptor.class.getName());
    }

    @Override
    public void handleMessage(final Message message) throws Fault {

        // A message with no output stream has no body to capture; it is left alone and its
        // properties are not logged.
        final OutputStream output = message.getContent(OutputStream.class);

        if (output == null) {
            return;
        }

        // Properties are logged on every call, even for a message already wrapped, whereas the
        // inbound side logs them only once.
        debugf("Out Headers");
        for (final String key : message.keySet()) {
            debugf("    %s = %s", key, message.get(key));
        }

        // Wrapping happens once per message; without the key a second call would wrap the wrapper
        // and log the body twice.
        final boolean handled = message.containsKey(KEY);
        if (!handled) {

            message.put(KEY, Boolean.TRUE);
            final CacheAndWriteOutputStream newOut = new CacheAndWriteOutputStream(output);
            message.setContent(OutputStream.class, newOut);
            // The callback keeps the unwrapped stream so onClose can restore it on the message.
            newOut.registerCallback(newLocalCallBack(message, output));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ( " + super.toString() + " )";
    }

    /**
     * Factory hook for the close callback; the base version passes no masker, so bodies are logged
     * as written.
     */
    protected LocalCallBack newLocalCallBack(final Message message, final OutputStream origStream) {
        return new LocalCallBack(message, origStream, null);
    }

    protected class LocalCallBack implements CachedOutputStreamCallback {

        private final SoapMasker masker;
        private final Message message;
        private final OutputStream origStream;

        LocalCallBack(final Message message, final OutputStream origStream, final SoapMasker masker) {
            this.message = message;
            this.origStream = origStream;
            this.masker = masker;
        }

        @Override
        public void onClose(final CachedOutputStream cos) {
            try {
                OutputStream os = cos.getOut();
                // Only an in-memory buffer behind the cache is decoded and logged; any other
                // stream type is skipped silently.
                if (os instanceof ByteArrayOutputStream) {
                    String xml = null;
                    try {
                        xml = TextUtil.newString(((ByteArrayOutputStream) os).toByteArray(), CharacterSet
                            .getInstance(getValue(message, Message.ENCODING, "UTF-8")));
                    } catch (final UnsupportedEncodingException ex) {
                        xml = os.toString();
                    }

                    // This string is passed to logMessage as its path argument; it is null when
                    // the message has no response code.
                    final String responseCode = message.get(Message.RESPONSE_CODE) == null ? null : "Response Code: "
                        + message.get(Message.RESPONSE_CODE).toString();

                    // With a masker, text that fails to parse as XML is logged unchanged.
                    final String text = masker != null ? masker.maskSoap(xml) : xml;

                    logMessage(responseCode, text);
                }
            } catch (Exception ex) {
                errorf(ex, "%s", ex.getMessage());
            }

            // Detaches the cached copy once it has been logged; errors here are swallowed so the
            // original stream is always put back.
            try {
                cos.lockOutputStream();
                cos.resetOut(null, false);
            } catch (Exception ex) {
            }
            // Restores the original stream so later code sees the stream the message had before
            // wrapping.
            message.setContent(OutputStream.class, origStream);
        }

        @Override
        public void onFlush(final CachedOutputStream cos) {
        }

        /**
         * With no path and empty text nothing is logged; a path with empty text logs an "<EMPTY>"
         * marker; every other case logs both values.
         */
        private void logMessage(final String path, final String text) {

            if (path == null && text.isEmpty()) {
                return;
            }

            if (path != null && text.isEmpty()) {
                debugf("%s - text =<EMPTY>", path);
            } else {
                debugf("%s - text =%s", path, text);
            }
        }

    }
    
}
