/*
 * Models a documentation project read from XML: newInstance loads the URL into XmlContent and
 * unmarshals it through JAXBUtil into a tree of nested element classes. The root holds a
 * configuration (filters, parameters, urls), a document listing section references, the REST APIs,
 * scripts, content sections and stylesheets. Lookups match by name and, where given, by
 * environment, and take the first match in list order. filter passes text through every configured
 * regex filter in sequence. Each Filter's unmarshallComplete must run before filter is used,
 * because that is where its pattern is compiled.
 */
package uber.network.client.core.servlet.docs;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import uber.prime.types.UberCollection;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.HashUtil;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementContent;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbListAnnotation;

@JaxbElement(name = "project")
public final class ApiProject {

  /**
   * Opens url as XML content and unmarshals it into a project. A URL read failure or an
   * unmarshalling failure is rethrown as ApiProjectException naming the URL, with the original
   * exception as the cause.
   */
  public static ApiProject newInstance(URL url) throws ApiProjectException {
    try {
      XmlContent content = new XmlContent(url);
      return JAXBUtil.unmarshall(ApiProject.class, content);
    } catch (UrlUtil.UrlUtilException | JAXBUtil.JAXBUtilsUnmarshallException e) {
      throw new ApiProjectException(e, "Unable to open project %s", url);
    }
  }

  /**
   * Starting values for the fields not created inline: revision starts as "0", title starts empty,
   * and the scripts, sections and stylesheets containers start with no entries.
   */
  @ClassUtil.NewInstanceConstructor
  ApiProject() {
    revision = "0";
    scripts = new Scripts();
    sections = new Sections();
    stylesheets = new Stylesheets();
    title = "";
  }

  /**
   * Delegates to the configuration's filters, so the result has every filter applied in list
   * order; see Filters.filter.
   */
  public String filter(String text) {
    return configuration.filter(text);
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public Document getDocument() {
    return document;
  }

  public RestApis getRestApis() {
    return restApis;
  }

  public String getRevision() {
    return revision;
  }

  public Scripts getScripts() {
    return scripts;
  }

  public Sections getSections() {
    return sections;
  }

  public Stylesheets getStylesheets() {
    return stylesheets;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return "ApiProject( title=" + title + ", revision=" + revision + " )";
  }

  /**
   * Groups filters, parameters and urls. Each is created empty at construction, and the getters
   * return those same instances.
   */
  @JaxbElement(name = "configuration")
  public static class Configuration {

    @ClassUtil.NewInstanceConstructor
    Configuration() {

    }

    public Filters getFilters() {
      return filters;
    }

    public Parameters getParameters() {
      return parameters;
    }

    public Urls getUrls() {
      return urls;
    }

    /**
     * Package-private path used by ApiProject.filter.
     */
    String filter(String text) {
      return filters.filter(text);
    }

    @JaxbElementObjectAnnotation
    private final Filters    filters    = new Filters();
    @JaxbElementObjectAnnotation
    private final Parameters parameters = new Parameters();
    @JaxbElementObjectAnnotation
    private final Urls       urls       = new Urls();
  }

  /**
   * Ordered list of section references. Size and emptiness reflect that list, and getSections
   * hands out the live list, not a copy.
   */
  @JaxbElement(name = "document")
  public static class Document implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Document() {

    }

    public Collection<Section> getSections() {
      return sections;
    }

    @Override
    public int getSize() {
      return sections.size();
    }

    @Override
    public boolean isEmpty() {
      return sections.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Section.class))
    private final List<Section> sections = new ArrayList<>();

    /**
     * One entry of the document, holding only a ref string that starts empty.
     */
    @JaxbElement(name = "section")
    public static class Section {

      @ClassUtil.NewInstanceConstructor
      Section() {
        ref = "";
      }

      public String getRef() {
        return ref;
      }

      @JaxbElementAttributeAnnotation
      private final String ref;
    }

  }

  /**
   * Regex substitution rule: unmarshallComplete compiles pattern into regexp, and filter replaces
   * the text captured by group 1 of the first match with replacement.
   */
  @JaxbElement(name = "filter")
  public static class Filter {

    @ClassUtil.NewInstanceConstructor
    Filter() {
      pattern = "";
      replacement = "";
    }

    /**
     * Only the first match is rewritten, and only its group 1 span is replaced; the text around it
     * is kept. Example: pattern host=(\w+), replacement x, text "host=abc;host=def" gives
     * "host=x;host=def". The pattern needs at least one capturing group, or start(1) throws
     * IndexOutOfBoundsException. With no match the text is returned unchanged.
     */
    public String filter(String text) {
      Matcher matcher = regexp.matcher(text);
      if (matcher.find()) {
        int start = matcher.start(1);
        int end = matcher.end(1);
        return text.substring(0, start) + replacement + text.substring(end);
      }
      return text;
    }

    public String getReplacement() {
      return replacement;
    }

    /**
     * Must run before filter is called: until then regexp is null and filter would throw
     * NullPointerException. An invalid pattern makes Pattern.compile throw PatternSyntaxException.
     */
    @ClassUtil.InvokedByReflection
    public void unmarshallComplete() {
      regexp = Pattern.compile(pattern);
    }

    @JaxbElementAttributeAnnotation
    private final String pattern;
    /**
     * Compiled form of pattern, set only by unmarshallComplete.
     */
    private transient Pattern  regexp;
    @JaxbElementAttributeAnnotation
    private final String       replacement;

  }

  @JaxbElement(name = "filters")
  public static class Filters implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Filters() {

    }

    @Override
    public int getSize() {
      return filters.size();
    }

    @Override
    public boolean isEmpty() {
      return filters.isEmpty();
    }

    /**
     * Chains the filters in list order, each one receiving the previous one's output, so a later
     * filter can match text that an earlier replacement produced.
     */
    String filter(String text) {
      if (text.isEmpty()) {
        // Never filter on an empty string
        return text;
      }

      String filtered = text;
      for (Filter filter: filters) {
        filtered = filter.filter(filtered);
      }
      return filtered;
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Filter.class))
    private final List<Filter> filters = new ArrayList<>();

  }

  /**
   * Name/value pair that can be scoped to an environment. environment and value default to empty;
   * name is marked required.
   */
  @JaxbElement(name = "parameter")
  public static class Parameter {

    @ClassUtil.NewInstanceConstructor
    Parameter() {
      environment = "";
      name = "";
      value = "";
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return "Parameter( environment=" + environment + ", name=" + name + ", value=" + value + " )";
    }

    String getEnvironment() {
      return environment;
    }

    @JaxbElementAttributeAnnotation(required = false, defaultValue = "")
    private final String environment;
    @JaxbElementAttributeAnnotation(required = true)
    private final String name;
    @JaxbElementAttributeAnnotation(required = false, defaultValue = "")
    private final String value;

  }

  @JaxbElement(name = "parameters")
  public static class Parameters implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Parameters() {

    }

    /**
     * Matches on name only and ignores environment. Returns the value of the first parameter in
     * list order with that name, or defaultValue when none matches. Example: entries (env "prod",
     * name "a", value "1") then (env "", name "a", value "2") give "1".
     */
    public String getParameter(final String name, final String defaultValue) {
      Parameter param = parameters.stream().filter(parameter -> parameter.getName().equals(
          name)).findFirst().orElse(null);
      if (param == null) {
        return defaultValue;
      }
      return param.getValue();
    }

    /**
     * Needs an exact match on both name and environment, so an environment of "" matches only
     * parameters whose environment is empty. A parameter for "a" with empty environment does not
     * answer a lookup for ("a", "test"); that lookup returns defaultValue.
     */
    public String getParameter(final String name, final String environment, final String defaultValue) {
      Parameter param = parameters.stream().filter(parameter -> parameter.getName().equals(
          name) && parameter.getEnvironment().equals(environment)).findFirst().orElse(null);
      if (param == null) {
        return defaultValue;
      }
      return param.getValue();
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<Parameter> getParameters() {
      return parameters;
    }

    @Override
    public int getSize() {
      return parameters.size();
    }

    @Override
    public boolean isEmpty() {
      return parameters.isEmpty();
    }

    /**
     * Maps name to value for the parameters whose environment equals the given one exactly.
     * Collectors.toMap throws IllegalStateException if two of them share a name, and the returned
     * map's type and order are unspecified.
     */
    public Map<String, String> toMap(final String environment) {
      return parameters.stream().filter(parameter -> parameter.getEnvironment().equals(
          environment)).collect(Collectors.toMap(e -> e.getName(), e -> e.getValue()));
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Parameter.class))
    private final List<Parameter> parameters = new ArrayList<>();

  }

  /**
   * REST interface identified by its fully qualified interfaceClass, with an ignore flag
   * defaulting to false. Ordering, equality and hashing use only the simple name, so same-named
   * classes in different packages count as equal.
   */
  @JaxbElement(name = "rest-api")
  public static class RestApi implements Comparable<RestApi> {

    @ClassUtil.NewInstanceConstructor
    RestApi() {
      ignore = false;
      interfaceClass = "";
    }

    @Override
    public int compareTo(RestApi obj) {
      // Sorts by simple name; for example a.b.Zeta sorts after c.Alpha.
      return getSimpleName().compareTo(obj.getSimpleName());
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof RestApi)) {
        return false;
      }
      RestApi restApi = (RestApi) obj;
      return getSimpleName().equals(restApi.getSimpleName());
    }

    public String getInterfaceClass() {
      return interfaceClass;
    }

    /**
     * Built from the same simple name that equals uses, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
      int retval = 17;
      retval = retval * 37 + HashUtil.calculate(getSimpleName());
      return retval;
    }

    public boolean isIgnore() {
      return ignore;
    }

    @Override
    public String toString() {
      return "RestApi( interfaceClass=" + interfaceClass + ", ignore=" + ignore + " )";
    }

    /**
     * Text after the last dot. With no dot, lastIndexOf returns -1 and the whole string is kept.
     * Example: "x.y.OrderApi" gives "OrderApi".
     */
    protected String getSimpleName() {
      return interfaceClass.substring(interfaceClass.lastIndexOf('.') + 1);
    }

    @JaxbElementAttributeAnnotation(name = "ignore", required = false,
                                    defaultValue = "false")
    private final boolean ignore;
    @JaxbElementAttributeAnnotation(name = "interface",
                                    required = true)
    private final String  interfaceClass;
  }

  @JaxbElement(name = "rest-apis")
  public static class RestApis implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    RestApis() {

    }

    /**
     * Returns a new list sorted by simple name. Callers never see the declaration order and cannot
     * change the stored list through the result.
     */
    public Collection<RestApi> getRestApis() {
      List<RestApi> result = new ArrayList<>(restApis);
      Collections.sort(result);
      return result;
    }

    @Override
    public int getSize() {
      return restApis.size();
    }

    @Override
    public boolean isEmpty() {
      return restApis.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = RestApi.class))
    private final List<RestApi> restApis = new ArrayList<>();

  }

  /**
   * Script element: its body text becomes content, and its id is required.
   */
  @JaxbElement(name = "script")
  public static class Script {

    @ClassUtil.NewInstanceConstructor
    Script() {
      content = "";
      id = "";
    }

    public String getContent() {
      return content;
    }

    public String getId() {
      return id;
    }

    @JaxbElementContent
    private final String content;
    @JaxbElementAttributeAnnotation(required = true)
    private final String id;
  }

  @JaxbElement(name = "scripts")
  public static class Scripts implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Scripts() {

    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<Script> getScripts() {
      return scripts;
    }

    @Override
    public int getSize() {
      return scripts.size();
    }

    @Override
    public boolean isEmpty() {
      return scripts.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Script.class))
    private final List<Script> scripts = new ArrayList<>();
  }

  /**
   * Named content sections; one name can appear several times with different environments.
   */
  @JaxbElement(name = "sections")
  public static class Sections {

    @ClassUtil.NewInstanceConstructor
    Sections() {

    }

    /**
     * Tries an exact name-and-environment match first, then falls back to the first section with
     * that name in any environment. Returns null when no section has the name. Example: with
     * sections (intro, env "") then (intro, env "prod"), asking for ("intro", "test") yields the
     * first and ("intro", "prod") yields the second.
     */
    public Section getSection(String ref, String environment) {
      Section result = sections.stream().filter(section -> section.getName().equals(ref) && section.getEnvironment().equals(
          environment)).findFirst().orElse(null);
      if (result != null) {
        return result;
      }
      return sections.stream().filter(section -> section.getName().equals(ref)).findFirst().orElse(null);
    }

    @JaxbElement(name = "section")
    public static class Section {

      @ClassUtil.NewInstanceConstructor
      Section() {
        content = "";
        environment = "";
        name = "";
        title = "";
      }

      public String getContent() {
        return content;
      }

      public String getEnvironment() {
        return environment;
      }

      public String getName() {
        return name;
      }

      public String getTitle() {
        return title;
      }

      @Override
      public String toString() {
        return "Section( name=" + name + " )";
      }

      @JaxbElementContent
      private final String content;
      @JaxbElementAttributeAnnotation(required = false, defaultValue = "")
      private final String environment;
      @JaxbElementAttributeAnnotation
      private final String name;
      @JaxbElementAttributeAnnotation
      private final String title;
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Section.class))
    private final List<Section> sections = new ArrayList<>();

  }

  /**
   * content is neither final nor set in the constructor, so it stays null until assigned, unlike
   * href and id, which start empty.
   */
  @JaxbElement(name = "stylesheet")
  public static class Stylesheet {

    @ClassUtil.NewInstanceConstructor
    Stylesheet() {
      href = "";
      id = "";
    }

    public String getContent() {
      return content;
    }

    public String getHref() {
      return href;
    }

    public String getId() {
      return id;
    }

    @JaxbElementContent
    private String            content;
    @JaxbElementAttributeAnnotation(required = false)
    private final String      href;
    @JaxbElementAttributeAnnotation(required = true)
    private final String      id;
  }

  @JaxbElement(name = "stylesheets")
  public static class Stylesheets implements UberCollection {

    @ClassUtil.NewInstanceConstructor
    Stylesheets() {

    }

    @Override
    public int getSize() {
      return stylesheets.size();
    }

    public Collection<Stylesheet> getStylesheets() {
      return stylesheets;
    }

    @Override
    public boolean isEmpty() {
      return stylesheets.isEmpty();
    }

    @JaxbListAnnotation(compositeTypes = @JaxbElementObjectAnnotation(type = Stylesheet.class))
    private final List<Stylesheet> stylesheets = new ArrayList<>();
  }

  /**
   * configuration, document and restApis are created inline; the remaining object fields are
   * created in the constructor.
   */
  @JaxbElementObjectAnnotation
  private final Configuration configuration = new Configuration();
  @JaxbElementObjectAnnotation
  private final Document      document      = new Document();
  @JaxbElementObjectAnnotation
  private final RestApis      restApis      = new RestApis();
  @JaxbElementAttributeAnnotation(required = true)
  private final String        revision;
  @JaxbElementObjectAnnotation
  private final Scripts       scripts;
  @JaxbElementObjectAnnotation
  private final Sections      sections;
  @JaxbElementObjectAnnotation
  private final Stylesheets   stylesheets;
  @JaxbElementAttributeAnnotation(required = true)
  private final String        title;
}
