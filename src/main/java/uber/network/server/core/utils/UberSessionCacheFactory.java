/*
 * Builds UberSessionCache instances for Jetty session handlers, copying this factory's eviction
 * policy and its save, flush and remove-unloadable flags onto each cache it creates. The eviction
 * policy is set at construction from an int, a duration converted to seconds, or ServletUtil's
 * default; the other flags keep their superclass defaults unless set. The overridden getters and
 * setters only log the value at debug level before delegating, so each call to getSessionCache
 * logs one line per copied setting.
 */
package uber.network.server.core.utils;

import org.eclipse.jetty.server.session.DefaultSessionCacheFactory;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;

public class UberSessionCacheFactory extends DefaultSessionCacheFactory {

    private final ModernLogger logger;

    public UberSessionCacheFactory() {
        // Chains to the int constructor, so the default timeout goes through the same logging and
        // setEvictionPolicy path.
        this(ServletUtil.DEFAULT_SESSION_EVICTION_TIMEOUT);
    }

    public UberSessionCacheFactory(final int sessionEvictionTimeout) {
        // The logger must be set before setEvictionPolicy below, because that call reaches this
        // class's logging override, which would fail on a null logger.
        this.logger = LoggerFacade.getInstanceByClassName(UberSessionCacheFactory.class, "uber-session-cache-factory");
        logger.debugf("UberSessionCacheFactory.<init> - sessionEvictionTimeout=%s", sessionEvictionTimeout);
        // Under Jetty's convention a negative value never evicts, zero evicts when the last
        // request leaves a session, and a positive value counts idle seconds, e.g. 1800 evicts
        // after 30 minutes without use.
        setEvictionPolicy(sessionEvictionTimeout);
    }

    public UberSessionCacheFactory(final UberDuration sessionEvictionTimeout) {
        // The duration is converted to seconds and cast to int, e.g. a 30-minute duration becomes
        // 1800.
        this((int) sessionEvictionTimeout.asSeconds());
    }

    @Override
    public int getEvictionPolicy() {
        logger.debugf("getEvictionPolicy : %s", super.getEvictionPolicy());
        return super.getEvictionPolicy();
    }

    public SessionCache getSessionCache(final SessionHandler handler) {
        logger.debugf("getSessionCache : %s", handler);
        // Settings are read when this is called, so a change to the factory affects caches created
        // afterwards but not those already returned.
        final UberSessionCache cache = new UberSessionCache(handler);
        cache.setEvictionPolicy(getEvictionPolicy());
        cache.setSaveOnInactiveEviction(isSaveOnInactiveEvict());
        cache.setSaveOnCreate(isSaveOnCreate());
        cache.setRemoveUnloadableSessions(isRemoveUnloadableSessions());
        cache.setFlushOnResponseCommit(isFlushOnResponseCommit());
        return cache;
    }

    @Override
    public boolean isFlushOnResponseCommit() {
        logger.debugf("isFlushOnResponseCommit : %s", super.isFlushOnResponseCommit());
        return super.isFlushOnResponseCommit();
    }

    @Override
    public boolean isRemoveUnloadableSessions() {
        logger.debugf("isRemoveUnloadableSessions : %s", super.isRemoveUnloadableSessions());
        return super.isRemoveUnloadableSessions();
    }

    @Override
    public boolean isSaveOnCreate() {
        logger.debugf("isSaveOnCreate : %s", super.isSaveOnCreate());
        return super.isSaveOnCreate();
    }

    @Override
    public boolean isSaveOnInactiveEvict() {
        logger.debugf("isSaveOnInactiveEvict : %s", super.isSaveOnInactiveEvict());
        return super.isSaveOnInactiveEvict();
    }

    @Override
    public void setEvictionPolicy(final int evictionPolicy) {
        logger.debugf("setEvictionPolicy : %d", evictionPolicy);
        super.setEvictionPolicy(evictionPolicy);
    }

    @Override
    public void setFlushOnResponseCommit(final boolean flushOnResponseCommit) {
        logger.debugf("setFlushOnResponseCommit : %s", flushOnResponseCommit);
        super.setFlushOnResponseCommit(flushOnResponseCommit);
    }

    @Override
    public void setRemoveUnloadableSessions(final boolean removeUnloadableSessions) {
        logger.debugf("setRemoveUnloadableSessions : %s", removeUnloadableSessions);
        super.setRemoveUnloadableSessions(removeUnloadableSessions);
    }

    @Override
    public void setSaveOnCreate(final boolean saveOnCreate) {
        logger.debugf("setSaveOnCreate : %s", saveOnCreate);
        super.setSaveOnCreate(saveOnCreate);
    }

    @Override
    public void setSaveOnInactiveEvict(final boolean saveOnInactiveEvict) {
        logger.debugf("setSaveOnInactiveEvict : %s", saveOnInactiveEvict);
        super.setSaveOnInactiveEvict(saveOnInactiveEvict);
    }

    @Override
    public String toString() {
        // Prefixes the inherited string so log output shows this factory type.
        return "UberSessionCacheFactory." + super.toString();
    }

}
