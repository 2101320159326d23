package uber.network.server.core.utils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;
import org.apache.cxf.rs.security.cors.CrossOriginResourceSharingFilter;

import uber.core.utils.PortNumberManagerUtil;
import uber.network.client.core.utils.JaxRsEndpoint;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.ValidateUtils;

/**
 * Utility methods for helping a developer to create JAX-RS server objects.
 */
public final class JaxRsServerUtil {
    private static final ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(JaxRsServerUtil.class, "jaxrs-server-util");

    /**
     * Creates a server object so we can invoke JAX-RS methods on this server.
     *
     * @param <T>      represents the REST interface that we will be exporting.
     * @param resource the REST interface that we will be exporting.
     * @param provider the provider that we will use when we respond to the
     *                 remote request.
     * @param start    should it start to service network requests? If true, then yes.
     * @param address  the address we will be listening on.
     * @param inInterceptor  the interceptor for inbound messages.
     * @param outInterceptor the interceptor for outbound messages.
     * @param description    the description of what this method does.
     * @return the server object that one must retain to keep the address
     * server up and running.
     */
    public static <T extends JaxRsEndpoint> Server createServer(
            final Class<T> resource,
            final T provider,
            final boolean start,
            final String address,
            final Interceptor<Message> inInterceptor,
            final Interceptor<Message> outInterceptor,
            final String description) {

        //---------------------------------------------------------------------
        // Validate parameters
        //---------------------------------------------------------------------

        ValidateUtils.notNull(resource);
        ValidateUtils.notNull(provider);
        ValidateUtils.notEmpty(address);

        // The class-level @Path is required here; it is also the prefix reported when the server
        // is published.
        Path pathAnnot = resource.getAnnotation(Path.class);
        ValidateUtils.notNull(pathAnnot, "REST interface %s MUST implement the @Path annotation", resource);
        // @Produces and @Consumes are checked on the interface itself, not on each method, so
        // every method inherits one media type pair.
        ValidateUtils.notNull(resource.getAnnotation(Produces.class), "REST interface %s MUST implement the @%s annotation", resource, Produces.class);
        ValidateUtils.notNull(resource.getAnnotation(Consumes.class), "REST interface %s MUST implement the @%s annotation", resource, Consumes.class);
        // The resource must be an interface; passing the implementing class fails here even though
        // it carries the same annotations.
        ValidateUtils.isTrue(ClassUtil.isInterface(resource), "The class %s is not an interface.  You can't pass it in as the first argument", resource);

        // ClassUtil.getAllMethods is used rather than getDeclaredMethods, so each method it
        // returns must pass the checks below.
        Collection<Method> methods = ClassUtil.getAllMethods(resource);
        // An interface with no methods is rejected, so a server is never published with nothing to
        // serve.
        ValidateUtils.notEmpty(methods, "REST interface %s has no methods so there is nothing to export.", resource);

        for (Method method : methods) {
            // Default methods are skipped, so they may lack HTTP-verb and @Path annotations
            // without failing validation.
            if (ClassUtil.isDefault(method)) {
                // When we use a Java 8 default method, then we don't need to have any annotations.
                continue;
            }

            HEAD head = method.getAnnotation(HEAD.class);
            GET get = method.getAnnotation(GET.class);
            POST post = method.getAnnotation(POST.class);
            PUT put = method.getAnnotation(PUT.class);
            DELETE delete = method.getAnnotation(DELETE.class);
            OPTIONS options = method.getAnnotation(OPTIONS.class);

            // At least one of the six verb annotations must be present; a method with none is
            // rejected.
            ValidateUtils.isFalse(get == null && post == null && put == null && delete == null && head == null && options == null, "Method %s has neither @GET nor @POST nor @PUT nor @DELETE nor @HEAD nor @OPTIONS", method);
            // At most one verb may be present; a method with, say, both @GET and @POST is rejected.
            ValidateUtils.isFalse(Stream.of(get, post, put, delete, head, options).filter(Objects::nonNull).count() > 1, "Method %s has more than one of @GET, @POST, @PUT, @DELETE, @HEAD and @OPTIONS", method);

            Path path = method.getAnnotation(Path.class);
            // Every non-default method needs its own @Path, even if it would otherwise map to the
            // class path.
            ValidateUtils.isTrue(path != null, "Method %s does not have the @PATH", method);
        }

        //---------------------------------------------------------------------
        // Merge things into the JAX-RS constructors
        //---------------------------------------------------------------------

        T theProvider = provider;

        // SystemUtil.isAlwaysFalse makes this condition false, so theProvider stays equal to
        // provider and the proxy branch does not run.
        if (SystemUtil.isAlwaysFalse("Not sure why this doesn't work") && resource.isInterface()) {
            theProvider = ClassUtil.createProxy(resource, new ClassUtil.StdoutInvoker(provider));
        }

        JAXRSServerFactoryBean serverBean = new JAXRSServerFactoryBean();

        // The implementation class, not the interface, is registered as the resource class, and it
        // must match the class key given to setResourceProvider.
        serverBean.setResourceClasses(new Class[] {provider.getClass()});
        // A singleton provider means one instance serves all requests, so the provider must handle
        // concurrent calls.
        serverBean.setResourceProvider(provider.getClass(), new SingletonResourceProvider(theProvider));
        // With start false, the server is created but not listening until the caller starts it.
        serverBean.setStart(start);
        serverBean.setAddress(address);

        // Null interceptors are allowed and simply not added, which the shorter overloads rely on.
        if (inInterceptor != null) {
            serverBean.getInInterceptors().add(inInterceptor);
        }

        if (outInterceptor != null) {
            serverBean.getOutInterceptors().add(outInterceptor);
        }

        // The CORS filter is added only when the interface carries @CrossOriginResourceSharing;
        // without it no CORS headers are produced.
        if (ClassUtil.getAnnotation(resource, CrossOriginResourceSharing.class) != null) {
            serverBean.setProvider(new CrossOriginResourceSharingFilter());
        }

        // The address is registered with PortNumberManagerUtil before create() binds it.
        PortNumberManagerUtil.register(address);
        Server server = serverBean.create();

        Path annot = resource.getAnnotation(Path.class);
        LOGGER.infof("Published REST interface %s on %s%s [%s]", resource.getSimpleName(), address, annot == null ? "" : annot.value(), description);

        // Callers get a proxy that forwards every Server call to the real server, so start, stop
        // and destroy all reach it.
        return ClassUtil.createProxy(Server.class, new StandardInvoker(address, server));
    }

    /**
     * Creates a server object so we can invoke JAX-RS methods on this server.
     *
     * @param <T>      represents the REST interface that we will be exporting.
     * @param resource the REST interface that we will be exporting.
     * @param provider the provider that we will use when we respond to the
     *                 remote request.
     * @param start    should it start to service network requests? If true, then yes.
     * @param address  the address we will be listening on (e.g., "http://localhost:8080/rest").
     * @param description the description of what this method does.
     * @return the server object that one must retain to keep the address
     * server up and running.
     */
    public static <T extends JaxRsEndpoint> Server createServer(
            final Class<T> resource,
            final T provider,
            final boolean start,
            final String address,
            final String description)
    {
        return createServer(resource, provider, start, address, null, null, description);
    }

    /**
     * Creates a server object so we can invoke JAX-RS methods on this server.
     *
     * @param <T>      represents the REST interface that we will be exporting.
     * @param resource the REST interface that we will be exporting.
     * @param provider the provider that we will use when we respond to the
     *                 remote request.
     * @param start    should it start to service network requests? If true, then yes.
     * @param address  the address we will be listening on (e.g., URL("http://localhost:8080/rest")).
     * @param description the description of what this method does.
     * @return the server object that one must retain to keep the address
     * server up and running.
     */
    public static <T extends JaxRsEndpoint> Server createServer(
            final Class<T> resource,
            final T provider,
            final boolean start,
            final URL address,
            final String description)
    {
        // A null URL throws NullPointerException here, before any validation runs.
        return createServer(resource, provider, start, address.toString(), null, null, description);
    }

    /**
     * Creates a JAX-RS server factory bean that we can later use to generate a
     * JAX-RS server.
     *
     * @return A JAX-RS server factory bean that we can later use to generate a
     * JAX-RS server.
     */
    public static JAXRSServerFactoryBean newServerFactoryBean() {
        return new JAXRSServerFactoryBean();
    }

    /**
     * Do not instantiate this class.
     */
    private JaxRsServerUtil() {
    }

    /**
     * This proxy reroutes all calls to a given object.
     */
    public static class StandardInvoker implements ClassUtil.UberProxyInvoker {
        private final Object targetObject;

        /**
         * Constructor.
         *
         * @param address the address the target is published on; not used.
         * @param target the target that will be receiving our {@code invoke} calls.
         */
        StandardInvoker(final String address, final Object target) {
            // The address argument is accepted but not stored; only the target is kept.
            this.targetObject = target;
        }

        /**
         * Proxy this invoke call to the given target.
         *
         * @param proxy  never used; this is Java's proxy object that we are in the middle of.
         * @param method the method to invoke on target.
         * @param args   the arguments to {@code method}.
         * @return the result of {@code method}.
         * @throws Throwable whatever exception {@code method} throws.
         */
        @Override
        public Object invoke(
                final Object proxy,
                final Method method,
                final Object[] args)
                throws Throwable
        {
            // Every call, including equals, hashCode and toString, is sent to the target
            // unchanged.
            return ClassUtil.invokeMethod(method, targetObject, args);
        }
    }
}
