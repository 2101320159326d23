/*
 * Logs incoming CXF messages in the RECEIVE phase, ordered after the GZIP inbound interceptor. On
 * the first call for a message it marks the message, then dumps protocol headers and message
 * properties at debug level. It reads the whole body into memory through the inherited
 * getIncomingMessage, which puts a rereadable copy back on the message. The body is decoded with
 * the message encoding, or with TextUtil's default decoding if that charset is unsupported. The
 * text goes to debugMessage, which subclasses override to mask it.
 */
package uber.network.client.core.cxf;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;

import uber.prime.utils.TextUtil;

public class CxfInboundInterceptor extends CxfInterceptor {

    /**
     * Property name marking a message as already handled, so a repeated call for the same message
     * logs nothing and does not reread the body.
     */
    private static final String KEY = CxfInboundInterceptor.class.getName() + ".key";

    public CxfInboundInterceptor() {
        this("local");
    }

    public CxfInboundInterceptor(final String url) {
        super(url, Phase.RECEIVE, "cxf-inbound-interceptor");
        addAfter(GZIPInInterceptor.class.getName());
    }

    @Override
    public void handleMessage(final Message message) throws Fault {

        final boolean handled = message.containsKey(KEY);

        if (!handled) {

            message.put(KEY, Boolean.TRUE);

            Map<String, String> headers = (Map<String, String>) message.get(Message.PROTOCOL_HEADERS);

            debugf("Headers");
            for (final String key : headers.keySet()) {
                debugf("    %s=%s", key, headers.get(key));
            }

            debugf("In Headers");
            for (final String key : message.keySet()) {
                debugf("    %s = %s", key, message.get(key));
            }

            // Any failure while reading or decoding the body is logged and rethrown as a Fault,
            // which stops the inbound chain for this message.
            try {
                debugf("Read the incoming message...");
                final ByteArrayOutputStream baos = getIncomingMessage(message);
                debugf("baos   : %d bytes", baos.size());
                String content = null;
                try {
                    content = TextUtil.newString(baos.toByteArray(), getValue(message, Message.ENCODING, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    content = TextUtil.newString(baos.toByteArray());
                }
                
                final String path = (String) message.get(Message.PATH_INFO);
                debugf("path   : %s", path);
                debugf("content: %d bytes", content.length());

                // 10485760 is 10 * 1024 * 1024; the check counts decoded characters, not bytes,
                // and an oversized body is still logged in full below.
                if (content.length() > 10485760) {
                    warnf("We just processed a HUGE response message: %d bytes [path=%s]", content.length(), path);
                }

                // The path may be null here, which debugMessage treats as a separate case.
                debugMessage(path, content);
            } catch (Exception ex) {
                errorf(ex, "Error getting incoming message");
                throw new Fault(ex);
            }

        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " ( " + super.toString() + ", end= )";
    }
}
