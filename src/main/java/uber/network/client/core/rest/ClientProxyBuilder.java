package uber.network.client.core.rest;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import uber.network.client.core.utils.JaxRsClientUtil;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.jaxb.JaxbElement;

/**
 * Allows to build a dynamic proxy that:
 * <p>
 * <li>Access a REST resource.
 * <li>Marshall and un-marshall input and output data into Java Beans.
 * <p>
 * Rules when building a proxy.
 * <p>
 * <li>JAX-RS REST class (i.e. 'RestWireService') shall have:
 * <li>At least one method.
 * <li>Methods take only String as argument.
 * <li>@Path annotation at the class level and on each method.
 * <li>GET or POST annotation on each method.
 * <li>Return String or void.
 * <li>@Produces and @Consumes annotations at the class level, set to 'application/xml'.
 * <li>Real class (i.e. RestService class) shall have:
 * <li>The ClientProxyAnnotation annotation at the class level.
 */

@Deprecated
@SuppressWarnings({"unchecked"})
public final class ClientProxyBuilder<T extends RestService> {

    // Base address handed to the JAX-RS client factory; it is not checked here.
    private final String address;
    private final Class<T> clientClass;
    private final Class<? extends RestWireService> restWireServiceClass;

    /**
     * @param clientClass An {@link RestService} interface annotated
     *                    with {@link ClientProxyAnnotation}.
     * @param address     Address of the REST resource.
     */

    public ClientProxyBuilder(final Class<T> clientClass, final String address) {

        // The annotation is read straight after this, so a null class must fail first.
        this.clientClass = ValidateUtils.notNull(clientClass);

        //
        // Get the REST WebService endpoint and stuff.
        //

        ClientProxyAnnotation annot = clientClass.getAnnotation(ClientProxyAnnotation.class);

        ValidateUtils.notNull(
                annot,
                "Client class %s must support annotation %s.",
                clientClass,
                ClientProxyAnnotation.class);

        // The wire class is fixed at construction; build() validates it before any client is
        // created.
        this.restWireServiceClass = annot.wireProxyClass();

        this.address = address;

    }


    /**
     * @return A proxy implementing the client class.
     */

    public T build() {

        //
        // Validate both class
        //
        validateRestInterface();

        //
        // Build the client, both classes have been validated at this point.
        //

        JaxRsClientUtil.UberJaxRsEndpoint<?> restClient = JaxRsClientUtil.createClientNew(this.restWireServiceClass, this.address);

        //
        // Create the InvocationHandler to map 'client' and 'restWireService' class.
        //

        ClassUtil.UberProxyInvoker handler = new InvocationHandlerImpl(restClient, restWireServiceClass);

        //
        // And finally. Create a proxy which is passed the 'clientClass' class. The end goal is to marshall/unmarshall
        // Java object with XML and HTTP.
        //

        return ClassUtil.createProxy(this.clientClass, handler);

    }


    // Throws through ValidateUtils on the first broken rule, so no client is built from a bad pair
    // of classes.
    private void validateRestInterface() {
        new Validator(this.clientClass, this.restWireServiceClass).execute();
    }


    /**
     * Dynamic proxy handler: Allows to marshall/unmarshall response/request object to XML
     * at runtime, base on the 'clientClass' request/response object type:
     * <p>
     * <li> The 'restWireServiceClass' Class is a strictly POJO class, accepting only @String parameter and returning @String results,
     * <li> The conversion between @String and 'Object' is done by JAXB.
     */

    private static class InvocationHandlerImpl extends LoggerProvider implements ClassUtil.UberProxyInvoker {

        private final JaxRsClientUtil.UberJaxRsEndpoint<?> restClient;
        private final Class<? extends RestWireService> restWireServiceClass;


        InvocationHandlerImpl(final JaxRsClientUtil.UberJaxRsEndpoint<?> restClient, final Class<? extends RestWireService> restWireServiceClass) {
            super(ClientProxyBuilder.class, "client-proxy");
            this.restClient = restClient;
            this.restWireServiceClass = restWireServiceClass;
        }


        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

            // Each call is dispatched to the wire method with the same name; both interfaces must
            // keep their names in step.
            infof("Invoke '%s' on %s", ClassUtil.toString(method), this.restClient);

            Object result;

            // Reflection passes null args for a method with no parameters, so this branch handles
            // zero-argument calls.
            if (args == null) {

                infof("    args         : <null>");

                Collection<Method> methods = ClassUtil.getAllMethods(this.restClient.getClient(), method.getName());

                ValidateUtils.notEmpty(methods, "The REST client '%s' does not have a method with name '%s'", this.restWireServiceClass.getSimpleName(), method.getName());
                // Overloads in the wire class are refused because the lookup goes by name alone.
                ValidateUtils.isEquals(1, methods, "The method collection must contain one entry");

                Method clientMethod = CollectionUtil.getFirst(methods);

                infof("    clientMethod: %s", ClassUtil.toString(clientMethod));
                // A zero-argument wire method must return String or void, as the validator allows.
                ValidateUtils.isTrue(clientMethod.getReturnType().equals(String.class) || clientMethod.getReturnType().equals(void.class), "%s method '%s' must return void or String.", this.restWireServiceClass.getSimpleName(), ClassUtil.toString(clientMethod));

                //
                // Call the method.
                //

                result = ClassUtil.invokeMethod(clientMethod, this.restClient.getClient(), new Object[] {});

            } else {

                infof("    args         : %d argument(s)", args.length);
                for (int i = 0; i < args.length; i++) {
                    infof("        arg[%d]: %s", i, args[i]);
                }

                //
                // In this case, we support only 'String' parameter. Allows to do some processing before and after the call.
                // i.e. Marshall/unmarshall objects).
                //

                Object[] marshalledArgs = new String[args.length];

                //
                // Get the 'method' to use. There must be only one such method (no overloading).
                //

                Collection<Method> methods = ClassUtil.getAllMethods(this.restClient.getClient(), method.getName());

                ValidateUtils.isNotEmpty(methods, "There is no method named %s in %s", method.getName(), this.restWireServiceClass);
                ValidateUtils.isEquals(1, methods, "There are more than one method named %s in %s", method.getName(), this.restWireServiceClass);

                Method clientMethod = CollectionUtil.getFirst(methods);

                infof("    clientMethod : %s", ClassUtil.toString(clientMethod));

                int i = 0;
                // Walks the wire method's parameters; the validator makes the real method take
                // the same number of arguments.
                for (Class<?> paramType : clientMethod.getParameterTypes()) {
                    infof("        paramType: %s", paramType);

                    // Null arguments are refused because there is nothing to marshall into XML.
                    ValidateUtils.notNull(args[i], "Calling method %s, argument #%d is null and the proxy does not support that", method, i);
                    marshalledArgs[i] = JAXBUtil.marshall(args[i]).getContent();

                    i++;
                }

                //
                // Call the method on the REST Client.
                //

                result = ClassUtil.invokeMethod(clientMethod, this.restClient.getClient(), marshalledArgs);
            }

            //
            // Unmarshall the result (if any) and return it
            //

            infof("    result       : %s", result);

            if (result != null) {
                // The String reply is unmarshalled into the proxy method's declared return type; a
                // null reply, such as from a void wire method, returns null.
                Object response = JAXBUtil.unmarshall(method.getReturnType(), new XmlContent((String) result));
                infof("    send back    : %s", response);
                return response;
            }
            return null;
        }

    }

    /**
     * Checks the REST wire service class against the client class.
     */

    private static class Validator<T> {

        private final Class<T> clientClass;
        private final Class<? extends RestWireService> restWireServiceClass;


        Validator(final Class<T> clientClass, final Class<? extends RestWireService> restWireServiceClass) {
            this.clientClass = ValidateUtils.notNull(clientClass);
            this.restWireServiceClass = ValidateUtils.notNull(restWireServiceClass);
        }


        void execute() {

            //
            // Base validation here. Now let's validate some method in greater depth.
            //

            Path pathAnnot = this.restWireServiceClass.getAnnotation(Path.class);
            ValidateUtils.notNull(pathAnnot, "REST Wire Service class %s must support %s annotation", this.restWireServiceClass, Path.class);

            validateProduces();
            validateConsumes();
            validateRestMethods();
        }


        private void validateConsumes() {

            Consumes consumesAnnot = this.restWireServiceClass.getAnnotation(Consumes.class);
            ValidateUtils.notNull(consumesAnnot, "REST Wire Service class %s must support %s annotation", this.restWireServiceClass, Consumes.class);

            // Exactly one media type is required, so that value()[0] below reads the only entry.
            ValidateUtils.isEqual2(1, consumesAnnot.value(), "REST Wire Service class %s must consume only one type", this.restWireServiceClass);

            String consumes = consumesAnnot.value()[0];
            ValidateUtils.isEqual("application/xml", consumes, "REST Wire Service %s can only consume 'MimeType.APPLICATION_XML_STR'", this.restWireServiceClass);

        }


        private void validateParameter(
                final Method realMethod,
                final Class<?> restMethodParameter,
                final Class<?> realMethodParameter) {

            //
            // REST method only support 'String'
            //
            ValidateUtils.isTrue(restMethodParameter.equals(String.class));

            // Abstract parameter types cannot carry a meaningful JAXB annotation check, so they
            // pass unchecked.
            if (ClassUtil.isAbstract(realMethodParameter)) {
                return; // as we cannot check those in any significant way.
            }

            //
            // Unless the real Method parameter is abstract, it must be annotated with '@JaxbElement' and the REST
            // argument must be 'String'
            //

            JaxbElement jaxbElementAnnot = realMethodParameter.getAnnotation(JaxbElement.class);
            ValidateUtils.notNull(jaxbElementAnnot, "Method '%s' parameter %s must support the %s annotation", ClassUtil.toString(realMethod), realMethodParameter.getSimpleName(), JaxbElement.class);
        }


        private void validateParameters(final Method restMethod, final Method realMethod) {

            Class<?>[] restMethodParameters = restMethod.getParameterTypes();
            Class<?>[] realMethodParameters = realMethod.getParameterTypes();

            // Both methods must take the same number of parameters, matched by position.
            ValidateUtils.isEqual2(restMethodParameters.length, realMethodParameters, "Methods %s and %s do not take the same number of parameters", ClassUtil.toString(restMethod), ClassUtil.toString(realMethod));
            for (int i = 0; i < realMethodParameters.length; i++) {
                validateParameter(realMethod, restMethodParameters[i], realMethodParameters[i]);
            }

        }


        private void validateProduces() {

            Produces producesAnnot = this.restWireServiceClass.getAnnotation(Produces.class);
            ValidateUtils.notNull(producesAnnot, "REST Wire Service class %s must support %s annotation", this.restWireServiceClass, Produces.class);

            // Unlike @Consumes, the count is not checked; only the first listed type is compared
            // and an empty list throws.
            String produces = producesAnnot.value()[0];
            ValidateUtils.isEqual("application/xml", produces, "REST Wire Service %s can only produce 'MimeType.APPLICATION_XML_STR'", this.restWireServiceClass);

        }


        private void validateRealMethod(final Method restMethod, final Method realMethod) {
            validateParameters(restMethod, realMethod);
            validateReturnValue(restMethod, realMethod);
        }


        private void validateRestMethod(final Method restMethod) {

            Path pathAnnot = restMethod.getAnnotation(Path.class);
            ValidateUtils.notNull(pathAnnot, "Method '%s' in %s must support the %s annotation", ClassUtil.toString(restMethod), this.restWireServiceClass, Path.class);

            GET getAnnot = restMethod.getAnnotation(GET.class);

            // A method carrying neither GET nor POST fails here; having both passes as GET.
            if (getAnnot == null) {
                //
                // Not GET, so it must be POST
                //

                POST postAnnot = restMethod.getAnnotation(POST.class);
                ValidateUtils.notNull(postAnnot, "Method '%s' must support either %s or %s annotation", ClassUtil.toString(restMethod), GET.class, POST.class);
            }

            //
            // Support only 'void' or 'String'. Other validation is deferred to 'validateRealMethod()'
            //

            Class<?> returnType = restMethod.getReturnType();
            ValidateUtils.isTrue(returnType.equals(void.class) || returnType.equals(String.class), "Method '%s' must return void or String", ClassUtil.toString(restMethod));

            for (Class<?> paramType : restMethod.getParameterTypes()) {
                // Only support Strings in REST WebService.
                ValidateUtils.isTrue(paramType.equals(String.class), "Method '%s' cannot reference non-String types", ClassUtil.toString(restMethod));
            }

            //
            // Validate against the 'real' class now.
            //

            try {
                Method realMethod;
                Class<?>[] parameterTypes = restMethod.getParameterTypes();

                // Without parameters the real method is looked up by exact signature; a missing
                // method surfaces as ClassUtilException below.
                if ((parameterTypes == null) || (parameterTypes.length == 0)) {

                    realMethod = ClassUtil.getMethod(this.clientClass, restMethod.getName(), new Class[] {});

                } else {

                    //
                    // With arguments, the method is looked up by name only.
                    //

                    Collection<Method> methods = ClassUtil.getAllMethods(this.clientClass, restMethod.getName());

                    ValidateUtils.notEmpty(methods, "%s does not implements method %s", this.clientClass, restMethod.getName());
                    // Overloads in the client class would make the name lookup ambiguous.
                    ValidateUtils.isEqual(1, methods.size()); // No overload allowed
                    realMethod = CollectionUtil.getFirst(methods);
                }

                ValidateUtils.notNull(realMethod, "Failed to find method with name '%s' in %s", restMethod.getName(), this.clientClass);

                validateRealMethod(restMethod, realMethod);

            } catch (ClassUtil.ClassUtilException e) {
                LoggerFacade.errorf(e, "Failed to find method with name '%s' in %s", restMethod.getName(), this.clientClass);
                // Turns the lookup exception into the same validation failure used elsewhere.
                ValidateUtils.fail("Failed to find method with name '%s' in %s", restMethod.getName(), this.clientClass);
            }

        }


        private void validateRestMethods() {

            Collection<Method> restMethods = ClassUtil.getAllMethods(this.restWireServiceClass);

            ValidateUtils.notEmpty(restMethods, "REST Wire Service class %s must have at least one method.", this.restWireServiceClass);

            for (Method restMethod : restMethods) {
                validateRestMethod(restMethod);
            }

        }


        /**
         * Only void versus non-void is matched; the non-void types themselves are not compared,
         * because JAXB converts the String reply at call time.
         */
        private void validateReturnValue(final Method restMethod, final Method realMethod) {

            if (restMethod.getReturnType().equals(void.class) &&
                    (!realMethod.getReturnType().equals(void.class))) {
                ValidateUtils.fail("Methods %s and %s are not returning the same value", ClassUtil.toString(restMethod), ClassUtil.toString(realMethod));
            }

            if ((!restMethod.getReturnType().equals(void.class)) &&
                    realMethod.getReturnType().equals(void.class)) {
                ValidateUtils.fail("Methods %s and %s are not returning the same value", ClassUtil.toString(restMethod), ClassUtil.toString(realMethod));
            }

        }

    }

}
