/*
 * Holds a web-app deployment descriptor as a tree of plain objects, one nested class per element,
 * with the project's Jaxb annotations naming the element, attribute or list each field maps to.
 * Each class has a no-arg constructor marked NewInstanceConstructor that fills its fields with
 * empty strings, new lists or default child objects, so on a fresh tree no field getter returns
 * null except getVersion. No class has setters; the annotated fields and the getters marked
 * InvokedByReflection are the binding points. Servlets and servlet mappings are joined by servlet
 * name through the two getServletMapping lookups, and size and emptiness count servlets only.
 */
package uber.network.server.core.webapp;

import java.util.Collection;
import java.util.List;

import uber.prime.types.UberCollection;
import uber.prime.utils.ClassUtil.InvokedByReflection;
import uber.prime.utils.ClassUtil.NewInstanceConstructor;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbElementStringAnnotation;
import uber.prime.utils.jaxb.JaxbListAnnotation;
import uber.prime.utils.jaxb.JaxbSimpleListAnnotation;

@JaxbElement(name = "web-app")
public final class WebAppConfigFile implements UberCollection
{
    /**
     * Same string as the class's JaxbElement name; every nested class pairs its annotation with an
     * equal ELEMENT_NAME constant in the same way.
     */
    static final String ELEMENT_NAME = "web-app";

    // ///////////////////////////////
    // Private data that is unique to
    // each of the instances.
    // ///////////////////////////////

    @JaxbElementStringAnnotation(name = "description", required = false, defaultValue = "")
    private final String description;

    /**
     * Not marked required=false, unlike description, and given no defaultValue; the constructor
     * still starts it as an empty string.
     */
    @JaxbElementStringAnnotation(name = "display-name")
    private final String displayName;

    /**
     * A single object rather than a list, so this model holds one filter-mapping, whose
     * url-pattern values form a list of their own. Filters, servlets and servlet mappings, by
     * contrast, are lists.
     */
    @JaxbElementObjectAnnotation(type = FilterMapping.class, required = false)
    private final FilterMapping filterMapping;

    @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = Filter.class) })
    private final List<Filter> filters;

    /**
     * Read through an attribute annotation rather than an element one, as is version below.
     */
    @JaxbElementAttributeAnnotation(name = "id")
    private final String id;

    @JaxbElementObjectAnnotation(type = LoginConfig.class, required = false)
    private final LoginConfig loginConfig;

    @JaxbElementObjectAnnotation(type = SecurityConstraint.class, required = false)
    private final SecurityConstraint securityConstraint;

    @JaxbElementObjectAnnotation(type = SecurityRole.class, required = false)
    private final SecurityRole securityRole;

    /**
     * Servlets and their mappings sit in separate lists and are linked only by equal servlet
     * names, not by nesting.
     */
    @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = ServletMapping.class) })
    private final List<ServletMapping> servletMappings;

    @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = Servlet.class) })
    private final List<Servlet> servlets;

    /**
     * The only object annotation here with no type argument; the field is still declared as
     * SessionConfig.
     */
    @JaxbElementObjectAnnotation(required = false)
    private final SessionConfig sessionConfig;

    /**
     * The one non-final field and the one the constructor leaves unset, so getVersion returns null
     * until a value is assigned.
     */
    @JaxbElementAttributeAnnotation(name = "version")
    private String version;

    /**
     * Not marked required=false, unlike loginConfig, filterMapping, securityConstraint,
     * securityRole and sessionConfig; the constructor still supplies an empty WelcomeFileList.
     */
    @JaxbElementObjectAnnotation
    private final WelcomeFileList welcomeFileList;

    // ///////////////////////////////
    // Public constructor.
    // ///////////////////////////////

    @NewInstanceConstructor
    public WebAppConfigFile()
    {
        // Defaults for every field but version: empty strings, new lists and child objects built
        // by their own no-arg constructors, so the getters below return usable objects on a fresh
        // instance.
        description = "";
        displayName = "";
        filters = CollectionUtil.newArrayList("filters");
        filterMapping = new FilterMapping();
        id = "";
        loginConfig = new LoginConfig();
        securityRole = new SecurityRole();
        servletMappings = CollectionUtil.newArrayList("servletMappings");
        servlets = CollectionUtil.newArrayList("servlets");
        securityConstraint = new SecurityConstraint();
        sessionConfig = new SessionConfig();
        welcomeFileList = new WelcomeFileList();
    }

    // ///////////////////////////////
    // Public method(s)
    // ///////////////////////////////

    @InvokedByReflection
    public String getDescription()
    {
        return description;
    }

    @InvokedByReflection
    public String getDisplayName()
    {
        return displayName;
    }

    @InvokedByReflection
    public FilterMapping getFilterMapping()
    {
        return filterMapping;
    }

    @InvokedByReflection
    public Collection<Filter> getFilters()
    {
        return filters;
    }

    @InvokedByReflection
    public String getId()
    {
        return id;
    }

    @InvokedByReflection
    public LoginConfig getLoginConfig()
    {
        return loginConfig;
    }

    @InvokedByReflection
    public SecurityConstraint getSecurityConstraint()
    {
        return securityConstraint;
    }

    @InvokedByReflection
    public SecurityRole getSecurityRole()
    {
        return securityRole;
    }

    public ServletMapping getServletMapping(final Servlet servlet)
    {
        return servletMappings.stream().filter(servletMapping -> servletMapping.getServletName().equals(servlet.getServletName())).findFirst().orElse(null);
    }

    /**
     * Despite the shared name, this overload goes the other way: it takes a mapping and returns
     * the first servlet with the same servlet name, or null.
     */
    public Servlet getServletMapping(final ServletMapping servletMapping)
    {
        return servlets.stream().filter(servlet -> servlet.getServletName().equals(servletMapping.getServletName())).findFirst().orElse(null);
    }

    @InvokedByReflection
    public Collection<ServletMapping> getServletMappings()
    {
        return servletMappings;
    }

    @InvokedByReflection
    public Collection<Servlet> getServlets()
    {
        return servlets;
    }

    @InvokedByReflection
    public SessionConfig getSessionConfig()
    {
        return sessionConfig;
    }

    /**
     * @see uber.prime.types.UberCollection#getSize()
     */

    @InvokedByReflection
    @Override
    public int getSize()
    {
        // Counts servlets only: a descriptor with two servlets and three filters reports 2, and
        // filters or mappings alone never make it non-zero.
        return servlets.size();
    }

    @InvokedByReflection
    public String getVersion()
    {
        return version;
    }

    @InvokedByReflection
    public WelcomeFileList getWelcomeFileList()
    {
        return welcomeFileList;
    }

    @Override
    @InvokedByReflection
    public boolean isEmpty()
    {
        // True whenever the servlet list is empty, even if filters, mappings or welcome files are
        // present, in line with getSize.
        return servlets.isEmpty();
    }

    @Override
    public String toString()
    {
        return "WebAppConfigFile( servlets=" + servlets.size() + " servlets )";
    }

    // ///////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////
    // INNER CLASSES, MOSTLY JAXB STUFF
    // ///////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////

    @JaxbElement(name = "filter")
    public static class Filter
    {
        /**
         * One filter element: a class name, a filter name and any number of init-param children.
         * FilterMapping carries a filter-name of the same kind, though no lookup in this class
         * joins the two.
         */
        static final String ELEMENT_NAME = "filter";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "filter-class")
        private final String filterClass;

        @JaxbElementStringAnnotation(name = "filter-name")
        private final String filterName;

        /**
         * A list of InitParam objects, so parameters with duplicate names are kept side by side.
         * Nothing here looks them up by name, unlike Servlet.getInitParams(String).
         */
        @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = InitParam.class) })
        private final List<InitParam> initParams;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public Filter()
        {
            filterName = "";
            filterClass = "";
            initParams = CollectionUtil.newArrayList("initParams");
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getFilterClass()
        {
            return filterClass;
        }

        @InvokedByReflection
        public String getFilterName()
        {
            return filterName;
        }

        @InvokedByReflection
        public List<InitParam> getInitParams()
        {
            // Returns the list the filter itself holds, so changes made through it change the
            // filter.
            return initParams;
        }
    }

    @JaxbElement(name = "filter-mapping")
    public static class FilterMapping
    {
        static final String ELEMENT_NAME = "filter-mapping";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "filter-name")
        private final String filterName;

        /**
         * A plain string list under the url-pattern name, so one mapping holds several patterns
         * for its single filter name.
         */
        @JaxbSimpleListAnnotation(name = "url-pattern")
        private final List<String> urlPatterns;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public FilterMapping()
        {
            filterName = "";
            urlPatterns = CollectionUtil.newArrayList("urlPatterns");
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getFilterName()
        {
            return filterName;
        }

        @InvokedByReflection
        public Collection<String> getUrlPatterns()
        {
            return urlPatterns;
        }
    }

    @JaxbElement(name = "init-param")
    public static class InitParam
    {
        static final String ELEMENT_NAME = "init-param";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "description", required = false, defaultValue = "")
        private final String description;

        /**
         * All three fields are optional with an empty-string default equal to the constructor's
         * value, so a param with no name reads back as "" rather than null.
         */
        @JaxbElementStringAnnotation(name = "param-name", required = false, defaultValue = "")
        private final String paramName;

        @JaxbElementStringAnnotation(name = "param-value", required = false, defaultValue = "")
        private final String paramValue;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public InitParam()
        {
            description = "";
            paramName = "";
            paramValue = "";
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getDescription()
        {
            return description;
        }

        @InvokedByReflection
        public String getParamName()
        {
            return paramName;
        }

        @InvokedByReflection
        public String getParamValue()
        {
            return paramValue;
        }

        @InvokedByReflection
        public Collection<String> getParamValueAsList()
        {
            // String.split drops trailing empty parts but keeps leading and inner ones: "x,y,"
            // gives two parts, ",x" gives an empty part then "x", and an empty paramValue gives a
            // single empty part.
            final String[] bits = paramValue.split(",");
            final List<String> result = CollectionUtil.newArrayList("result");
            // Each part goes through TextUtil.trim into a list that is built anew on every call,
            // so editing the result leaves paramValue untouched.
            for (final String bit : bits)
            {
                result.add(TextUtil.trim(bit));
            }
            return result;
        }

        /**
         * @see java.lang.Object#toString()
         */

        @Override
        public String toString()
        {
            return "InitParam( paramName=" + paramName + ", paramValue=" + paramValue + " )";
        }
    }

    /**
     * Carries the auth-method as text only; no value is parsed or checked here.
     */
    @JaxbElement(name = "login-config")
    public static class LoginConfig
    {
        static final String ELEMENT_NAME = "login-config";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "auth-method")
        private final String authMethod;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public LoginConfig()
        {
            authMethod = "";
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getAuthMethod()
        {
            return authMethod;
        }
    }

    /**
     * Groups three child elements, declared as nested classes ahead of the fields that hold them.
     * Each child is a single object, so one constraint holds one web-resource-collection.
     */
    @JaxbElement(name = "security-constraint")
    public static class SecurityConstraint
    {
        static final String ELEMENT_NAME = "security-constraint";

        /**
         * Role names are a plain string list, so one constraint can name several roles.
         */
        @JaxbElement(name = "auth-constraint")
        public static class AuthConstraint
        {
            static final String ELEMENT_NAME = "auth-constraint";

            // ///////////////////////////////
            // Private data that is unique to
            // each of the instances.
            // ///////////////////////////////

            @JaxbSimpleListAnnotation(name = "role-name")
            private final List<String> roleNames;

            // ///////////////////////////////
            // Public constructor.
            // ///////////////////////////////

            @NewInstanceConstructor
            public AuthConstraint()
            {
                roleNames = CollectionUtil.newArrayList("roleNames");
            }

            // ///////////////////////////////
            // Public method(s)
            // ///////////////////////////////

            @InvokedByReflection
            public Collection<String> getRoleNames()
            {
                return roleNames;
            }
        }

        /**
         * Transport guarantees are a string list kept as given; no value is interpreted by this
         * class.
         */
        @JaxbElement(name = "user-data-constraint")
        public static class UserDataConstraint
        {
            static final String ELEMENT_NAME = "user-data-constraint";

            // ///////////////////////////////
            // Private data that is unique to
            // each of the instances.
            // ///////////////////////////////

            @JaxbSimpleListAnnotation(name = "transport-guarantee")
            private final List<String> transportGurantees;

            // ///////////////////////////////
            // Public constructor.
            // ///////////////////////////////

            @NewInstanceConstructor
            public UserDataConstraint()
            {
                transportGurantees = CollectionUtil.newArrayList("transportGurantees");
            }

            // ///////////////////////////////
            // Public method(s)
            // ///////////////////////////////

            @InvokedByReflection
            public Collection<String> getTransportGuarantees()
            {
                return transportGurantees;
            }
        }

        /**
         * Pairs lists of HTTP methods and URL patterns with one resource name; an empty method
         * list is simply an empty list here, with no meaning attached by this class.
         */
        @JaxbElement(name = "web-resource-collection")
        public static class WebResourceCollection
        {
            static final String ELEMENT_NAME = "web-resource-collection";

            // ///////////////////////////////
            // Private data that is unique to
            // each of the instances.
            // ///////////////////////////////

            @JaxbSimpleListAnnotation(name = "http-method")
            private final List<String> httpMethods;

            @JaxbSimpleListAnnotation(name = "url-pattern")
            private final List<String> urlPatterns;

            @JaxbElementStringAnnotation(name = "web-resource-name")
            private final String webResourceName;

            // ///////////////////////////////
            // Public constructor.
            // ///////////////////////////////

            @NewInstanceConstructor
            public WebResourceCollection()
            {
                httpMethods = CollectionUtil.newArrayList("httpMethods");
                urlPatterns = CollectionUtil.newArrayList("urlPatterns");
                webResourceName = "";
            }

            // ///////////////////////////////
            // Public method(s)
            // ///////////////////////////////

            @InvokedByReflection
            public Collection<String> getHttpMethods()
            {
                return httpMethods;
            }

            @InvokedByReflection
            public Collection<String> getUrlPatterns()
            {
                return urlPatterns;
            }

            @InvokedByReflection
            public String getWebResourceName()
            {
                return webResourceName;
            }
        }

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementObjectAnnotation(type = AuthConstraint.class)
        private final AuthConstraint authConstraint;

        @JaxbElementObjectAnnotation(type = UserDataConstraint.class)
        private final UserDataConstraint userDataConstraint;

        @JaxbElementObjectAnnotation(type = WebResourceCollection.class)
        private final WebResourceCollection webResourceCollection;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public SecurityConstraint()
        {
            // All three children are built eagerly, so the getters never return null on a default
            // instance.
            authConstraint = new AuthConstraint();
            userDataConstraint = new UserDataConstraint();
            webResourceCollection = new WebResourceCollection();
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public AuthConstraint getAuthConstraint()
        {
            return authConstraint;
        }

        @InvokedByReflection
        public UserDataConstraint getUserDataConstraint()
        {
            return userDataConstraint;
        }

        @InvokedByReflection
        public WebResourceCollection getWebResourceCollection()
        {
            return webResourceCollection;
        }
    }

    /**
     * The model keeps a single SecurityRole, and it holds one role name.
     */
    @JaxbElement(name = "security-role")
    public static class SecurityRole
    {
        static final String ELEMENT_NAME = "security-role";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "role-name")
        private final String rolename;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public SecurityRole()
        {
            rolename = "";
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getRolename()
        {
            return rolename;
        }
    }

    /**
     * One servlet element; servletName is the key that both getServletMapping lookups in the outer
     * class compare with String.equals.
     */
    @JaxbElement(name = "servlet")
    public static class Servlet
    {
        static final String ELEMENT_NAME = "servlet";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "async-supported", required = false, defaultValue = "false", ignoreBooleanWarning = true)
        private final boolean asyncSupported;

        @JaxbElementStringAnnotation(name = "description", required = false, defaultValue = "")
        private final String description;

        @JaxbElementStringAnnotation(name = "display-name")
        private final String displayName;

        @JaxbListAnnotation(compositeTypes = { @JaxbElementObjectAnnotation(type = InitParam.class) })
        private final List<InitParam> initParams;

        /**
         * loadOnStartup and asyncSupported are primitives filled from string-valued annotations.
         * loadOnStartup has no defaultValue and starts at 0 in the constructor, while
         * asyncSupported's default "false" matches its constructor value.
         */
        @JaxbElementStringAnnotation(name = "load-on-startup")
        private final int loadOnStartup;

        @JaxbElementStringAnnotation(name = "servlet-class")
        private final String servletClass;

        @JaxbElementStringAnnotation(name = "servlet-name")
        private final String servletName;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public Servlet()
        {
            asyncSupported = false;
            description = "";
            displayName = "";
            initParams = CollectionUtil.newArrayList("initParams");
            servletClass = "";
            servletName = "";
            loadOnStartup = 0;
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getDescription()
        {
            return description;
        }

        @InvokedByReflection
        public String getDisplayName()
        {
            return displayName;
        }

        @InvokedByReflection
        public Collection<InitParam> getInitParams()
        {
            return initParams;
        }

        /**
         * Returns the first init param whose name equals paramName, or null. Unnamed params
         * default to "", so asking for "" finds the first of them, and a null paramName never
         * matches.
         */
        public InitParam getInitParams(final String paramName)
        {
            return initParams.stream().filter(param -> param.getParamName().equals(paramName)).findFirst().orElse(null);
        }

        @InvokedByReflection
        public int getLoadOnStartup()
        {
            return loadOnStartup;
        }

        @InvokedByReflection
        public String getServletClass()
        {
            return servletClass;
        }

        @InvokedByReflection
        public String getServletName()
        {
            return servletName;
        }

        @InvokedByReflection
        public boolean isAsyncSupported()
        {
            return asyncSupported;
        }
    }

    /**
     * Holds one url-pattern string, not a list as FilterMapping does, and is tied to a Servlet
     * only through servletName.
     */
    @JaxbElement(name = "servlet-mapping")
    public static class ServletMapping
    {
        static final String ELEMENT_NAME = "servlet-mapping";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "servlet-name")
        private final String servletName;

        @JaxbElementStringAnnotation(name = "url-pattern")
        private final String urlPattern;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public ServletMapping()
        {
            servletName = "";
            urlPattern = "";
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public String getServletName()
        {
            return servletName;
        }

        @InvokedByReflection
        public String getUrlPattern()
        {
            return urlPattern;
        }
    }

    @JaxbElement(name = "session-config")
    public static class SessionConfig
    {
        static final String ELEMENT_NAME = "session-config";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbElementStringAnnotation(name = "session-timeout", defaultValue = "-2")
        private final int sessionTimeout;

        // ///////////////////////////////
        // Constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        SessionConfig()
        {
            // Starts at -2, the same value as the annotation's defaultValue. This no-arg
            // constructor is package-private, unlike the public ones of the other nested classes.
            sessionTimeout = -2;
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public int getSessionTimeout()
        {
            return sessionTimeout;
        }
    }

    @JaxbElement(name = "welcome-file-list")
    public static class WelcomeFileList
    {
        static final String ELEMENT_NAME = "welcome-file-list";

        // ///////////////////////////////
        // Private data that is unique to
        // each of the instances.
        // ///////////////////////////////

        @JaxbSimpleListAnnotation(name = "welcome-file")
        private final List<String> welcomeFile;

        // ///////////////////////////////
        // Public constructor.
        // ///////////////////////////////

        @NewInstanceConstructor
        public WelcomeFileList()
        {
            // The list is created here, so getWelcomeFile returns an empty list rather than null
            // on a fresh instance.
            welcomeFile = CollectionUtil.newArrayList("welcomeFile");
        }

        // ///////////////////////////////
        // Public method(s)
        // ///////////////////////////////

        @InvokedByReflection
        public Collection<String> getWelcomeFile()
        {
            return welcomeFile;
        }
    }
}
