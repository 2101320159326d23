/*
 * Gives CXF cached-output-stream callbacks a base whose onClose and onFlush do nothing, so a
 * subclass such as RestValidatingOutInterceptorCallBack overrides only the event it needs.
 */
package uber.network.server.core.cxf;

import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;

public abstract class CachedOutputStreamCallbackSkeleton implements CachedOutputStreamCallback {
	protected CachedOutputStreamCallbackSkeleton() {}

	/**
	 * @see org.apache.cxf.io.CachedOutputStreamCallback#onClose(org.apache.cxf.io.CachedOutputStream)
	 */
	@Override
	public void onClose(final CachedOutputStream stream) {}

	/**
	 * @see org.apache.cxf.io.CachedOutputStreamCallback#onFlush(org.apache.cxf.io.CachedOutputStream)
	 */
	@Override
	public void onFlush(final CachedOutputStream stream) {}
}
