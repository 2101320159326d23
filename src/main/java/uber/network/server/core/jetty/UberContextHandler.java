/*
 * Subclasses Jetty's ContextHandler without adding behaviour; each constructor forwards unchanged
 * to the matching superclass constructor, taking nothing, an existing context, a parent container
 * with a path, or a path.
 */
package uber.network.server.core.jetty;

import org.eclipse.jetty.server.HandlerContainer;
import org.eclipse.jetty.server.handler.ContextHandler;

public class UberContextHandler extends ContextHandler {

	public UberContextHandler() {
		super();
	}

	public UberContextHandler(final ContextHandler.Context context) {
		super(context);
	}

	public UberContextHandler(final HandlerContainer parent, final String contextPath) {
		super(parent, contextPath);
	}

	public UberContextHandler(final String contextPath) {
		super(contextPath);
	}

}
