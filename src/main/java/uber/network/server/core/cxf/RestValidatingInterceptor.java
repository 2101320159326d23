/*
 * Validates JAX-RS request and response bodies against an XML schema generated from the given
 * endpoint classes. The inbound variant runs in the receive phase, buffers the whole request body,
 * puts a re-readable copy back on the message and validates it, so a schema failure ends the
 * request with a CXF Fault. The outbound variant runs in pre-stream and swaps the message's
 * OutputStream for a CacheAndWriteOutputStream. Its callback validates the cached copy on close
 * and then puts the original stream back.
 */
package uber.network.server.core.cxf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

import uber.network.client.core.utils.JaxRsEndpoint;
import uber.network.server.core.utils.JaxbServerUtil;
import uber.network.server.core.utils.UberSchemaGeneratorException;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.XmlContent;
import uber.prime.utils.W3CUtils.W3CUtilsException;
import uber.prime.utils.XSDSchemaUtil;
import uber.prime.utils.XSDSchemaUtil.RBGMessageValidationException;
import uber.prime.utils.XSDSchemaUtil.UberSchema;
import uber.prime.utils.XSDSchemaUtil.XSDSchemaUtilsException;

public abstract class RestValidatingInterceptor extends AbstractPhaseInterceptor<Message> {
	/**
	 * Static and shared by all instances, so each interceptor gets a distinct serial number,
	 * starting at 1 in construction order.
	 */
	private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong();
	private final ModernLogger logger;
	private final UberSchema schema;
	private final long serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();

	@SafeVarargs
	protected RestValidatingInterceptor(
			final String phase,
			final Class<? extends JaxRsEndpoint>... classes) throws XSDSchemaUtilsException, UberSchemaGeneratorException {
		super(phase);
		this.logger = LoggerFacade.getInstanceByClassName(RestValidatingInterceptor.class);
		// The schema is generated once per instance here, so endpoint classes that cannot become a
		// schema fail construction instead of failing per message.
		this.schema = XSDSchemaUtil.getSchema(JaxbServerUtil.generateSchema(classes));
	}

	/**
	 * Reads the entire body into memory and replaces the message's InputStream with a
	 * ByteArrayInputStream over those bytes. The original stream is consumed and closed, and later
	 * interceptors still need the body. A copy failure is only logged, so the caller gets whatever
	 * bytes were copied, possibly none.
	 */
	protected ByteArrayOutputStream getIncomingMessage(final Message message) {
		InputStream input = message.getContent(InputStream.class);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			IOUtils.copyAndCloseInput(input, output);
		} catch (Exception e) {
			LoggerFacade.warnf("Error copying input stream: %s", e.getMessage());
		}
		message.setContent(InputStream.class, new ByteArrayInputStream(output.toByteArray()));
		return output;
	}

	protected ModernLogger getLogger() { return this.logger; }

	protected UberSchema getSchema() { return this.schema; }

	protected long getSerialNumber() { return this.serialNumber; }

	/**
	 * Logs the full content and its length, then validates. Only the two caught checked exceptions
	 * become a Fault, which aborts CXF processing of the message; any other exception passes
	 * through unchanged.
	 */
	protected void validateContent(final XmlContent content) throws Fault {
		getLogger().infof(
				"XML Content [%d]: %s",
				content.getContent().length(),
				content.getContent());
		try {
			schema.validateDocument(
					content.toDocument(),
					"rest-validating-interceptor");
		} catch (RBGMessageValidationException e) {
			throw new Fault(e);
		} catch (W3CUtilsException e) {
			throw new Fault(e);
		}
	}

	public static class RestValidatingInInterceptor extends RestValidatingInterceptor {
		@SafeVarargs
		public RestValidatingInInterceptor(final Class<? extends JaxRsEndpoint>... classes)
				throws UberSchemaGeneratorException, XSDSchemaUtilsException {
			super("receive", classes);
		}

		@Override
		public void handleMessage(final Message message) throws Fault {
			// Validation runs in the receive phase, before anything else consumes the body; an
			// empty body, such as a GET, HEAD or DELETE, is not validated.
			XmlContent content = captureMessage(message);
			if (!content.isEmpty()) {
				validateContent(content);
			}
		}

		protected XmlContent captureMessage(final Message message) {
			ByteArrayOutputStream baos = getIncomingMessage(message);
			message.setContent(InputStream.class, new ByteArrayInputStream(baos.toByteArray()));
			return new XmlContent(baos.toByteArray());
		}
	}

	public static class RestValidatingOutInterceptor extends RestValidatingInterceptor {
		@SafeVarargs
		public RestValidatingOutInterceptor(final Class<? extends JaxRsEndpoint>... classes)
				throws UberSchemaGeneratorException, XSDSchemaUtilsException {
			super("pre-stream", classes);
		}

		@Override
		public void handleMessage(final Message message) throws Fault {
			OutputStream output = message.getContent(OutputStream.class);
			if (output == null) return;

			// CacheAndWriteOutputStream writes through to the original stream while caching a
			// copy. The response is therefore sent as written, and the callback registered next
			// sees the whole body when the stream closes.
			CacheAndWriteOutputStream newOut = new CacheAndWriteOutputStream(output);
			message.setContent(OutputStream.class, newOut);
			newOut.registerCallback(createCallback(message, output));
		}

		protected RestValidatingOutInterceptorCallBack createCallback(
				final Message message,
				final OutputStream output) {
			return new RestValidatingOutInterceptorCallBack(message, output);
		}

		protected class RestValidatingOutInterceptorCallBack extends CachedOutputStreamCallbackSkeleton {
			private final Message message;
			private final OutputStream origStream;

			protected RestValidatingOutInterceptorCallBack(final Message message, final OutputStream origStream) {
				this.message = message;
				this.origStream = origStream;
			}

			@Override
			public void onClose(final CachedOutputStream cos) {
				// A Fault from validateContent leaves onClose only after the finally block has
				// run, so the original stream is restored whether validation passes or fails.
				try {
					OutputStream os = cos.getOut();
					// Only an in-memory cache is validated; if the cache has spilled to a
					// temporary file, the body is skipped, and so is an empty body, such as that of a
					// void reply, a HEAD or an error.
					if (os instanceof ByteArrayOutputStream) {
						// ByteArrayOutputStream.toString() decodes with the platform default
						// charset.
						XmlContent content = new XmlContent(os.toString());
						if (!content.isEmpty()) {
							validateContent(content);
						}
					}
				} finally {
					try {
						// Locking and resetting the cache without copying old content detaches it
						// from further writes. Any exception is ignored so that the original
						// stream is always put back.
						cos.lockOutputStream();
						cos.resetOut(null, false);
					} catch (Exception ex) {
						// Nothing to do
					}
					message.setContent(OutputStream.class, this.origStream);
				}
			}
		}
	}
}
