/*
 * Validates server-side XML messages against an UberSchema given at construction. The inbound
 * interceptor, in the receive phase, buffers the request body and decodes it with the message's
 * encoding; a schema failure becomes an UberFakeXMLFault that stops processing. The outbound
 * interceptor, in pre-stream, wraps the OutputStream in a CacheAndWriteOutputStream. Its callback
 * validates the cached body on close, only logs failures, and then restores the original stream.
 * Each direction marks the message with a class-wide key so a message is handled once per
 * direction.
 */
package uber.network.server.core.cxf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.w3c.dom.Document;

import uber.prime.exceptions.MessageValidationException;
import uber.prime.logger.LoggerFacade;
import uber.prime.types.XmlContent;
import uber.prime.utils.ContinuousIntegrationUtils;
import uber.prime.utils.EclipseUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.XSDSchemaUtil;
import uber.prime.utils.XSDSchemaUtil.RBGMessageValidationException;
import uber.prime.utils.XSDSchemaUtil.UberSchema;

/**
 * A CXF Interceptor that will validate a server side message against the passed
 * in schema.
 */
public abstract class SchemaValidatingInterceptor extends AbstractPhaseInterceptor<Message> {
	/**
	 * Static counter, so serial numbers rise from 1 across all instances of both subclasses;
	 * toString shows them as "#n".
	 */
	private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);
	private final UberSchema schema;
	private final int serialNumber;

	protected SchemaValidatingInterceptor(final String phase, final UberSchema schema) {
		super(phase);
		this.schema = ValidateUtils.notNull(schema);
		this.serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
	}

	@Override
	public String toString() { return "#" + this.serialNumber; }

	/**
	 * Buffers the whole body and puts a re-readable ByteArrayInputStream back on the message for
	 * later interceptors. A copy failure is logged as an error, and whatever bytes were copied are
	 * returned.
	 */
	protected ByteArrayOutputStream getIncomingMessage(final Message message) {
		InputStream input = message.getContent(InputStream.class);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			IOUtils.copyAndCloseInput(input, output);
		} catch (Exception e) {
			LoggerFacade.errorf(e, "Error copying input stream: %s", e.getMessage());
		}
		message.setContent(InputStream.class, new ByteArrayInputStream(output.toByteArray()));
		return output;
	}

	protected UberSchema getSchema() { return this.schema; }

	protected int getSerialNumber() { return this.serialNumber; }

	/**
	 * Reads a message property as a String; an absent property yields defaultValue, so a message
	 * without Message.ENCODING gives "UTF-8" in the callers below.
	 */
	protected String getValue(final Message message, final String name, final String defaultValue) {
		String value = (String)message.get(name);
		if (value == null) return defaultValue;

		return value;
	}

	/**
	 * Parses, then validates the root element. Schema errors keep their error list in the
	 * MessageValidationException, while any other failure, such as unparsable XML, is wrapped
	 * whole.
	 */
	protected void validateMessage(final XmlContent content) throws MessageValidationException {
		try {
			Document doc = W3CUtils.parse(content);
			XSDSchemaUtil.validateDocument(doc.getDocumentElement(), "internal", this.schema);
		} catch (RBGMessageValidationException messageException) {
			throw new MessageValidationException(messageException.getErrors(), "Invalid XML");
		} catch (Exception e) {
			throw new MessageValidationException(e, "Invalid XML");
		}
	}

	public static class InSchemaValidatingInterceptor extends SchemaValidatingInterceptor {
		/**
		 * Static and built from the class name, so every instance shares the marker: only the
		 * first InSchemaValidatingInterceptor reached on a given message validates it.
		 */
		private static final String KEY = InSchemaValidatingInterceptor.class.getName() + ".key";

		public InSchemaValidatingInterceptor(final UberSchema schema) {
			super("receive", schema);
		}

		@Override
		public void handleMessage(final Message message) throws Fault {
			boolean handled = message.containsKey(KEY);
			if (!handled) {
				message.put(KEY, Boolean.TRUE);
				ByteArrayOutputStream baos = getIncomingMessage(message);

				String xml = null;
				// Decodes with the message's declared encoding, defaulting to UTF-8; an
				// unsupported name falls back to the single-argument TextUtil.newString.
				try {
					xml = TextUtil.newString(baos.toByteArray(), getValue(message, Message.ENCODING, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					xml = TextUtil.newString(baos.toByteArray());
				}
				try {
					XmlContent content = new XmlContent(xml);
					if (!content.isEmpty()) {
						validateMessage(content);
					}
				} catch (MessageValidationException e) {
					// Throwing a Fault here aborts CXF processing of the request.
					throw new UberFakeXMLFault(e.explainFirst());
				}
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " ( " + super.toString() + " )";
		}
	}

	public static class OutSchemaValidatingInterceptor extends SchemaValidatingInterceptor {
		private static final String KEY = OutSchemaValidatingInterceptor.class.getName() + ".key";

		public OutSchemaValidatingInterceptor(final UberSchema schema) {
			super("pre-stream", schema);
		}

		@Override
		public void handleMessage(final Message message) throws Fault {
			OutputStream output = message.getContent(OutputStream.class);
			// Without an OutputStream nothing is wrapped and the key is not set, so a later call
			// on the same message can still handle it.
			if (output == null) return;

			boolean handled = message.containsKey(KEY);
			if (!handled) {
				message.put(KEY, Boolean.TRUE);
				CacheAndWriteOutputStream newOut = new CacheAndWriteOutputStream(output);
				message.setContent(OutputStream.class, newOut);
				newOut.registerCallback(new LocalCallBack(message, output));
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " ( " + super.toString() + " )";
		}

		/**
		 * Failures here are logged, not thrown, so the response goes out either way. A cache whose
		 * current stream is not a ByteArrayOutputStream is not validated.
		 */
		protected class LocalCallBack  implements CachedOutputStreamCallback {
			private final Message message;
			private final OutputStream origStream;

			LocalCallBack(final Message message, final OutputStream origStream) {
				this.message = message;
				this.origStream = origStream;
			}

			@Override
			public void onClose(final CachedOutputStream cos) {
				OutputStream os = cos.getOut();
				if (os instanceof ByteArrayOutputStream) {
					String xml = null;
					try {
						xml = TextUtil.newString(((ByteArrayOutputStream)os).toByteArray(), getValue(message, Message.ENCODING, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						xml = os.toString();
					}

					XmlContent content = new XmlContent(xml);
					try {
						if (!content.isEmpty()) {
							validateMessage(content);
						}
					} catch (MessageValidationException me) {
						// The error is logged only when neither ContinuousIntegrationUtils nor
						// EclipseUtil reports running inside its environment.
						if (!(ContinuousIntegrationUtils.isInsideContinuousIntegration() ||
								EclipseUtil.isInsideOfEclipse())) {
							LoggerFacade.errorf(
									"%s - Invalid XML: %s Please tell ExampleVendor.",
									getSchema().getSchemaFile(),
									me.explainFirst());
						}
					}
				}

				// The cache is reset without copying old content, and any failure is ignored, so
				// the original stream is always put back on the message.
				try {
					cos.lockOutputStream();
					cos.resetOut(null, false);
				} catch (Exception ex) {
					// Nothing to do
				}
				message.setContent(OutputStream.class, this.origStream);
			}

			@Override
			public void onFlush(final CachedOutputStream cos) {}
		}
	}

	public static final class UberFakeXMLFault extends Fault {
	    private static final long serialVersionUID = 1L;

	    /**
	     * Package-private, so only code in this package creates it; the text is wrapped in a CXF
	     * i18n Message with no resource bundle.
	     */
	    UberFakeXMLFault(final String msg) {
	        super(new org.apache.cxf.common.i18n.Message(msg, (ResourceBundle)null));
	    }
	}
}
