/*
 * Loads the documentation XML for a servlet class. The class's @ServletDocumentation resource is
 * resolved relative to the class, unmarshalled into a ServletInfo tree, then merged with
 * project-level configuration for one environment. exists runs the same two lookups as newInstance
 * but answers with a boolean instead of throwing. configure passes the project configuration to
 * the proxy and the urls. The proxy takes the project's authentication parameter only when its own
 * is empty. Methods are looked up by key, each with documentation and optional use cases.
 */
package uber.network.client.core.servlet.docs;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uber.network.client.core.servlet.UberHttpServlet;
import uber.prime.types.UberCollection;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementContent;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbElementStringAnnotation;
import uber.prime.utils.jaxb.JaxbListAnnotation;

@JaxbElement(name = "servlet-info")
public final class ServletInfo {

  /**
   * True only when the annotation is present and its resource resolves to a URL. Nothing is read
   * or parsed, so a malformed file still reports true.
   */
  public static boolean exists(Class<? extends UberHttpServlet> interfaceClass) {
    ServletDocumentation annotation = ClassUtil.getAnnotation(interfaceClass, ServletDocumentation.class);
    if (annotation == null) {
      return false;
    }

    URL url = ClassUtil.getResource(interfaceClass, annotation.resource());
    if (url == null) {
      return false;
    }

    return true;
  }

  /**
   * Each failure becomes an ApiProjectException. A missing annotation and a missing resource each
   * get their own message, and read or unmarshal errors are wrapped with the class named.
   * configure runs after unmarshalling so it sees the servlet XML's own values and can keep them.
   */
  public static ServletInfo newInstance(Class<? extends UberHttpServlet> interfaceClass, ApiProject.Configuration configuration, String environment) throws ApiProjectException {
    try {
      ServletDocumentation annotation = ClassUtil.getAnnotation(interfaceClass, ServletDocumentation.class);
      if (annotation == null) {
        throw new ApiProjectException("Servlet class %s must have a @ServletDocumentation annotation", interfaceClass);
      }
      URL url = ClassUtil.getResource(interfaceClass, annotation.resource());
      if (url == null) {
        throw new ApiProjectException("Failed to find resource %s relative to servlet class %s", annotation.resource(), interfaceClass);
      }

      ServletInfo info = JAXBUtil.unmarshall(ServletInfo.class, new XmlContent(url));
      info.configure(configuration, environment);
      return info;
    } catch (JAXBUtil.JAXBUtilsUnmarshallException | UrlUtil.UrlUtilException e) {
      throw new ApiProjectException(e, "Failed to find/load documentation for %s", interfaceClass);
    }
  }

  /**
   * Starting values for the fields not created inline: strings start empty and the introduction,
   * methods and urls objects start empty.
   */
  @ClassUtil.NewInstanceConstructor
  public ServletInfo() {
    description = "";
    interfaceClass = "";
    introduction = new Introduction();
    methods = new Methods();
    title = "";
    urls = new Urls();
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public String getDescription() {
    return description;
  }

  public String getInterfaceClass() {
    return interfaceClass;
  }

  public Introduction getIntroduction() {
    return introduction;
  }

  public Methods getMethods() {
    return methods;
  }

  public String getTitle() {
    return title;
  }

  public Urls getUrls() {
    return urls;
  }

  @Override
  public String toString() {
    return "ServletInfo( title=" + title + ", interfaceClass=" + interfaceClass + ", description=" + description + " )";
  }

  /**
   * Call after unmarshalling. The proxy receives the project configuration together with the
   * environment; urls receives only the configuration.
   */
  void configure(ApiProject.Configuration projectConfiguration, String environment) {
    configuration.configure(projectConfiguration, environment);
    urls.configure(projectConfiguration);
  }

  /**
   * Holds the proxy settings. The proxy exists from construction, so configure never meets a null
   * proxy.
   */
  @JaxbElement(name = "configuration")
  public static class Configuration {

    @ClassUtil.NewInstanceConstructor
    Configuration() {

    }

    public Proxy getProxy() {
      return proxy;
    }

    void configure(ApiProject.Configuration projectConfiguration, String environment) {
      proxy.configure(projectConfiguration, environment);
    }

    @JaxbElementObjectAnnotation
    private final Proxy proxy = new Proxy();
  }

  /**
   * Free-text body used by both methods and use cases; it starts empty.
   */
  @JaxbElement(name = "documentation")
  public static class Documentation {

    @ClassUtil.NewInstanceConstructor
    Documentation() {
      content = "";
    }

    public String getContent() {
      return content;
    }

    @JaxbElementContent
    private final String content;
  }

  @JaxbElement(name = "introduction")
  public static class Introduction {

    @ClassUtil.NewInstanceConstructor
    Introduction() {
      content = "";
    }

    public String getContent() {
      return content;
    }

    @JaxbElementContent
    private final String content;
  }

  /**
   * One documented servlet method, found by key. documentation is created inline, and useCases
   * starts as an empty container marked optional.
   */
  @JaxbElement(name = "method")
  public static class Method {

    @ClassUtil.NewInstanceConstructor
    Method() {
      key = "";
      returns = "";
      title = "";
      useCases = new UseCases();
    }

    public Documentation getDocumentation() {
      return documentation;
    }

    public String getKey() {
      return key;
    }

    public String getReturns() {
      return returns;
    }

    public String getTitle() {
      return title;
    }

    public UseCases getUseCases() {
      return useCases;
    }

    @JaxbElementObjectAnnotation
    private final Documentation documentation = new Documentation();
    private final String        key;
    @JaxbElementStringAnnotation
    private final String        returns;
    private final String        title;
    @JaxbElementObjectAnnotation(required = false)
    private final UseCases      useCases;
  }

  @JaxbElement(name = "methods")
  public static class Methods implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Methods() {

    }

    /**
     * Returns the first method in list order whose key equals the given one, or null when none
     * does.
     */
    public Method getMethod(String key) {
      return methods.stream().filter(method -> method.getKey().equals(key)).findFirst().orElse(null);
    }

    public Collection<Method> getMethods() {
      return methods;
    }

    @Override
    public int getSize() {
      return methods.size();
    }

    @Override
    public boolean isEmpty() {
      return methods.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Method.class))
    private final List<Method> methods = new ArrayList<>();
  }

  @JaxbElement(name = "proxy")
  public static class Proxy {

    @ClassUtil.NewInstanceConstructor
    Proxy() {

    }

    public String getAuthentication() {
      return authentication;
    }

    /**
     * Values from the servlet's XML win: a non-empty authentication returns early. Otherwise it
     * reads the project parameter named authentication for this exact environment, defaulting to
     * empty, and adopts it only if it is non-empty. Example: with empty XML and a project
     * parameter authentication=token-a for "prod", environment "prod" gives token-a and "test"
     * leaves the value empty. Once a value is set, later calls change nothing.
     */
    void configure(ApiProject.Configuration projectConfiguration, String environment) {
      if (!authentication.isEmpty()) {
        // The authentication string is not empty so do not perform any config work
        return;
      }
      String newAuthentication = projectConfiguration.getParameters().getParameter("authentication", environment, "");
      if (!newAuthentication.isEmpty()) {
        authentication = newAuthentication;
      }
    }

    /**
     * Left non-final so configure can fill it in; it starts empty.
     */
    @JaxbElementAttributeAnnotation(required = false, defaultValue = "")
    private String authentication = "";
  }

  /**
   * Test-backed example of a method: test-name is required, test-class and range are optional, and
   * ignore defaults to false.
   */
  @JaxbElement(name = "use-case")
  public static class UseCase {

    @ClassUtil.NewInstanceConstructor
    UseCase() {
      ignore = false;
      range = "";
      testClass = "";
      testName = "";
    }

    public Documentation getDocumentation() {
      return documentation;
    }

    public String getRange() {
      return range;
    }

    public String getTestClass() {
      return testClass;
    }

    public String getTestName() {
      return testName;
    }

    public boolean isIgnore() {
      return ignore;
    }

    @Override
    public String toString() {
      return "UseCase( testClass=" + testClass + ", testName=" + testName + " )";
    }

    @JaxbElementObjectAnnotation
    private final Documentation documentation = new Documentation();
    @JaxbElementAttributeAnnotation(required = false, defaultValue = "false")
    private final boolean       ignore;
    @JaxbElementAttributeAnnotation(required = false)
    private final String        range;
    @JaxbElementAttributeAnnotation(name = "test-class")
    private final String        testClass;
    @JaxbElementAttributeAnnotation(name = "test-name", required = true)
    private final String        testName;
  }

  @JaxbElement(name = "use-cases")
  public static class UseCases implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    UseCases() {

    }

    public int getSize() {
      return useCases.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<UseCase> getUseCases() {
      return useCases;
    }

    @Override
    public boolean isEmpty() {
      return useCases.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = UseCase.class))
    private final List<UseCase> useCases = new ArrayList<>();
  }

  /**
   * Created inline, unlike the other object fields, and marked optional.
   */
  @JaxbElementObjectAnnotation(required = false)
  private final Configuration configuration = new Configuration();
  @JaxbElementStringAnnotation(required = true)
  private final String        description;
  @JaxbElementAttributeAnnotation
  private final String        interfaceClass;
  @JaxbElementObjectAnnotation
  private final Introduction  introduction;
  @JaxbElementObjectAnnotation
  private final Methods        methods;
  @JaxbElementStringAnnotation(required = true)
  private final String        title;
  @JaxbElementObjectAnnotation
  private final Urls           urls;
}
