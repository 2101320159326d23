/*
 * Jetty WebSocket client in which every override except toString hands the call straight to the
 * Jetty superclass with the same arguments, so connecting, bean management, lifecycle and limits
 * behave as in Jetty. The one addition is identity for logging: a process-wide atomic counter
 * gives every instance a serial number, and toString prints it with the HTTP client and the
 * current count of open sessions. Callers use it like any WebSocketClient: configure it, start it,
 * connect, then stop it.
 */
package uber.network.client.core.websocket;

import java.io.IOException;
import java.net.CookieStore;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.util.DecoratedObjectFactory;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.client.io.UpgradeListener;
import org.eclipse.jetty.websocket.common.SessionFactory;
import org.eclipse.jetty.websocket.common.WebSocketSession;
import org.eclipse.jetty.websocket.common.WebSocketSessionListener;
import org.eclipse.jetty.websocket.common.events.EventDriverFactory;

import uber.prime.types.UberStringBuilder;

public final class UberWebSocketClient
		extends WebSocketClient {

	/**
	 * Shared by all instances. Because incrementAndGet starts from 0, the first client is #1, and
	 * the atomic step keeps numbers distinct when clients are built on several threads at once.
	 */
	private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);

	/**
	 * Assigned once during construction, after the superclass constructor returns, and never
	 * changed afterward.
	 */
	private final long serialNumber = UberWebSocketClient.NEXT_SERIAL_NUMBER.incrementAndGet();


	/**
	 * Leaves every setting to Jetty's defaults.
	 */
	public UberWebSocketClient() {
		super();
	}


	/**
	 * Uses the supplied HTTP client for the upgrade handshakes instead of a default one.
	 */
	public UberWebSocketClient(final HttpClient client) {
		super(client);
	}


	/**
	 * When a bean is added this way, Jetty decides whether it is managed, that is, started and
	 * stopped with this client; the two-argument form states that choice outright.
	 */
	@Override
	public boolean addBean(final Object o) {
		return super.addBean(o);
	}


	@Override
	public boolean addBean(final Object o, final boolean managed) {
		return super.addBean(o, managed);
	}


	@Override
	public void addEventListener(final Container.Listener listener) {
		super.addEventListener(listener);
	}


	@Override
	public void addLifeCycleListener(final LifeCycle.Listener listener) {
		super.addLifeCycleListener(listener);
	}


	/**
	 * Registers the lifecycle as a managed bean, tying its start and stop to this client's.
	 */
	@Override
	public void addManaged(final LifeCycle lifecycle) {
		super.addManaged(lifecycle);
	}


	/**
	 * Session listeners hear about sessions opening and closing on this client.
	 */
	@Override
	public void addSessionListener(final WebSocketSessionListener listener) {
		super.addSessionListener(listener);
	}


	/**
	 * The client must already be started. The returned future completes with the session once the
	 * upgrade handshake succeeds, or fails with the handshake's error.
	 */
	@Override
	public Future<Session> connect(final Object websocket, final URI toUri) throws IOException {
		return super.connect(websocket, toUri);
	}


	/**
	 * The request can carry extra upgrade headers, subprotocols or cookies.
	 */
	@Override
	public Future<Session> connect(final Object websocket, final URI toUri, final ClientUpgradeRequest request) throws IOException {
		return super.connect(websocket, toUri, request);
	}


	/**
	 * The listener is told about the handshake request and the handshake response.
	 */
	@Override
	public Future<Session> connect(final Object websocket, final URI toUri, final ClientUpgradeRequest request, final UpgradeListener upgradeListener) throws IOException {
		return super.connect(websocket, toUri, request, upgradeListener);
	}


	@Override
	public boolean contains(final Object bean) {
		return super.contains(bean);
	}


	/**
	 * Destroys the managed beans; it is meant for a client that has already stopped.
	 */
	@Override
	public void destroy() {
		super.destroy();
	}


	/**
	 * The dump methods render the client and its beans as an indented text tree for diagnostics;
	 * dumpStdErr prints that tree to standard error.
	 */
	@Override
	public String dump() {
		return super.dump();
	}


	@Override
	public void dump(final Appendable out) throws IOException {
		super.dump(out);
	}


	@Override
	public void dump(final Appendable out, final String indent) throws IOException {
		super.dump(out, indent);
	}


	@Override
	public String dumpSelf() {
		return super.dumpSelf();
	}


	@Override
	public void dumpStdErr() {
		super.dumpStdErr();
	}


	/**
	 * Equality and hash code are Jetty's own, so the serial number plays no part in them.
	 */
	@Override
	public boolean equals(final Object o) {
		return super.equals(o);
	}


	/**
	 * Bean lookups return the beans of the given class or its subclasses held directly by this
	 * container; getContainedBeans also searches nested containers.
	 */
	@Override
	public <T> T getBean(final Class<T> clazz) {
		return super.getBean(clazz);
	}


	@Override
	public Collection<Object> getBeans() {
		return super.getBeans();
	}


	@Override
	public <T> Collection<T> getBeans(final Class<T> clazz) {
		return super.getBeans(clazz);
	}


	@Override
	public SocketAddress getBindAddress() {
		return super.getBindAddress();
	}


	@Override
	public ByteBufferPool getBufferPool() {
		return super.getBufferPool();
	}


	/**
	 * This timeout, and the others read or set below, are in milliseconds.
	 */
	@Override
	public long getConnectTimeout() {
		return super.getConnectTimeout();
	}


	@Override
	public <T> Collection<T> getContainedBeans(final Class<T> clazz) {
		return super.getContainedBeans(clazz);
	}


	@Override
	public CookieStore getCookieStore() {
		return super.getCookieStore();
	}


	@Override
	public EventDriverFactory getEventDriverFactory() {
		return super.getEventDriverFactory();
	}


	@Override
	public Executor getExecutor() {
		return super.getExecutor();
	}


	@Override
	public HttpClient getHttpClient() {
		return super.getHttpClient();
	}


	@Override
	public int getMaxBinaryMessageBufferSize() {
		return super.getMaxBinaryMessageBufferSize();
	}


	@Override
	public long getMaxBinaryMessageSize() {
		return super.getMaxBinaryMessageSize();
	}


	@Override
	public long getMaxIdleTimeout() {
		return super.getMaxIdleTimeout();
	}


	@Override
	public int getMaxTextMessageBufferSize() {
		return super.getMaxTextMessageBufferSize();
	}


	@Override
	public long getMaxTextMessageSize() {
		return super.getMaxTextMessageSize();
	}


	@Override
	public DecoratedObjectFactory getObjectFactory() {
		return super.getObjectFactory();
	}


	/**
	 * Sessions currently open on this client; toString reports how many there are.
	 */
	@Override
	public Set<WebSocketSession> getOpenSessions() {
		return super.getOpenSessions();
	}


	@Override
	public WebSocketPolicy getPolicy() {
		return super.getPolicy();
	}


	@Override
	public Scheduler getScheduler() {
		return super.getScheduler();
	}


	@Override
	public SessionFactory getSessionFactory() {
		return super.getSessionFactory();
	}


	@Override
	public Collection<WebSocketSessionListener> getSessionListeners() {
		return super.getSessionListeners();
	}


	@Override
	public SslContextFactory getSslContextFactory() {
		return super.getSslContextFactory();
	}


	/**
	 * Lifecycle state as a word, such as STARTED or FAILED. isRunning is true while the client is
	 * starting or started.
	 */
	@Override
	public String getState() {
		return super.getState();
	}


	@Override
	public long getStopTimeout() {
		return super.getStopTimeout();
	}


	@Override
	public int hashCode() {
		return super.hashCode();
	}


	/**
	 * isAuto, isManaged and isUnmanaged report how a bean is held; manage and unmanage switch a
	 * bean between managed and unmanaged.
	 */
	@Override
	public boolean isAuto(final Object bean) {
		return super.isAuto(bean);
	}


	@Override
	public boolean isFailed() {
		return super.isFailed();
	}


	@Override
	public boolean isManaged(final Object bean) {
		return super.isManaged(bean);
	}


	@Override
	public boolean isRunning() {
		return super.isRunning();
	}


	@Override
	public boolean isStarted() {
		return super.isStarted();
	}


	@Override
	public boolean isStarting() {
		return super.isStarting();
	}


	@Override
	public boolean isStopAtShutdown() {
		return super.isStopAtShutdown();
	}


	@Override
	public boolean isStopped() {
		return super.isStopped();
	}


	@Override
	public boolean isStopping() {
		return super.isStopping();
	}


	@Override
	public boolean isUnmanaged(final Object bean) {
		return super.isUnmanaged(bean);
	}


	@Override
	public void manage(final Object bean) {
		super.manage(bean);
	}


	@Override
	public boolean removeBean(final Object o) {
		return super.removeBean(o);
	}


	@Override
	public void removeBeans() {
		super.removeBeans();
	}


	@Override
	public void removeEventListener(final Container.Listener listener) {
		super.removeEventListener(listener);
	}


	@Override
	public void removeLifeCycleListener(final LifeCycle.Listener listener) {
		super.removeLifeCycleListener(listener);
	}


	@Override
	public void removeSessionListener(final WebSocketSessionListener listener) {
		super.removeSessionListener(listener);
	}


	/**
	 * Time limit for an asynchronous write, in milliseconds.
	 */
	@Override
	public void setAsyncWriteTimeout(final long ms) {
		super.setAsyncWriteTimeout(ms);
	}


	@Override
	public void setBeans(final Collection<Object> beans) {
		super.setBeans(beans);
	}


	@Override
	public void setBindAddress(final SocketAddress bindAddress) {
		super.setBindAddress(bindAddress);
	}


	@Override
	public void setBufferPool(final ByteBufferPool bufferPool) {
		super.setBufferPool(bufferPool);
	}


	@Override
	public void setConnectTimeout(final long ms) {
		super.setConnectTimeout(ms);
	}


	@Override
	public void setCookieStore(final CookieStore cookieStore) {
		super.setCookieStore(cookieStore);
	}


	@Override
	public void setEventDriverFactory(final EventDriverFactory eventDriverFactory) {
		super.setEventDriverFactory(eventDriverFactory);
	}


	@Override
	public void setExecutor(final Executor executor) {
		super.setExecutor(executor);
	}


	@Override
	public void setMaxBinaryMessageBufferSize(final int max) {
		super.setMaxBinaryMessageBufferSize(max);
	}


	@Override
	public void setMaxIdleTimeout(final long ms) {
		super.setMaxIdleTimeout(ms);
	}


	@Override
	public void setMaxTextMessageBufferSize(final int max) {
		super.setMaxTextMessageBufferSize(max);
	}


	@Override
	public void setSessionFactory(final SessionFactory sessionFactory) {
		super.setSessionFactory(sessionFactory);
	}


	/**
	 * This is the only override declared synchronized. Passing true has the client stopped by the
	 * JVM's shutdown hook.
	 */
	@Override
	public synchronized void setStopAtShutdown(final boolean stop) {
		super.setStopAtShutdown(stop);
	}


	@Override
	public void setStopTimeout(final long stopTimeout) {
		super.setStopTimeout(stopTimeout);
	}


	/**
	 * Example output: "UberWebSocketClient( #3, httpClient=<HTTP client's text>,
	 * openSessions.size=2 )". Each call reads the session count afresh.
	 */
	@Override
	public String toString() {
		UberStringBuilder sb = new UberStringBuilder("UberWebSocketClient( #");
		sb.append(this.serialNumber);
		sb.append(", httpClient=").append(this.getHttpClient());
		sb.append(", openSessions.size=");
		sb.append(this.getOpenSessions().size());
		sb.append(" )");
		return sb.toString();
	}


	@Override
	public void unmanage(final Object bean) {
		super.unmanage(bean);
	}


	/**
	 * Replaces one bean with another, removing the old bean and adding the new one unless they are
	 * the same object.
	 */
	@Override
	public void updateBean(final Object oldBean, final Object newBean) {
		super.updateBean(oldBean, newBean);
	}


	@Override
	public void updateBean(final Object oldBean, final Object newBean, final boolean managed) {
		super.updateBean(oldBean, newBean, managed);
	}


	/**
	 * Removes the beans found only in the old array and adds the beans found only in the new one.
	 */
	@Override
	public void updateBeans(final Object[] oldBeans, final Object[] newBeans) {
		super.updateBeans(oldBeans, newBeans);
	}


	/**
	 * Jetty's start() and stop() call these hooks, which among other work start or stop the
	 * managed beans; they are not meant to be called directly.
	 */
	@Override
	protected void doStart() throws Exception {
		super.doStart();
	}


	@Override
	protected void doStop() throws Exception {
		super.doStop();
	}


	@Override
	protected void dumpObjects(final Appendable out, final String indent, final Object... items) throws IOException {
		super.dumpObjects(out, indent, items);
	}


	@Override
	protected <T> void getContainedBeans(final Class<T> clazz, final Collection<T> beans) {
		super.getContainedBeans(clazz, beans);
	}


	/**
	 * Hooks Jetty uses to start or stop one child lifecycle while this container starts or stops.
	 */
	@Override
	protected void start(final LifeCycle l) throws Exception {
		super.start(l);
	}


	@Override
	protected void stop(final LifeCycle l) throws Exception {
		super.stop(l);
	}
}
