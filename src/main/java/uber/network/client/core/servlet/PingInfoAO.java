/*
 * Holds an immutable snapshot of a running service's identity (application, build, deployment,
 * host, process, environment) plus the server time, serialized as a "ping" element through both
 * XmlElement and JaxbElementAttributeAnnotation mappings. There are three ways to construct it.
 * The HttpServletInfo constructor reads the servlet's version data and the live environment. The
 * Builder path converts typed values (ApplicationIds2, BuildNumber, Class) into strings. The
 * no-arg constructor, meant for reflective instantiation, fills placeholders. Every path reads
 * createdOn and serverTime at construction, so two instances built from the same source still
 * differ in those fields.
 */
package uber.network.client.core.servlet;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import uber.core.configuration.KnowtalEnvironment;
import uber.core.servlet.HttpServletInfo;
import uber.prime.builder.UberBuilder;
import uber.prime.platform.types.ApplicationIds2;
import uber.prime.types.BuildNumber;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.ProcessUtils;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

@JsonTypeName
@JaxbElement(name = "ping")
@XmlRootElement(name = "ping")
@JaxbBitBucketObject
public class PingInfoAO
{
  /**
   * Placeholder build date used by both the no-arg constructor and the Builder default. The no-arg
   * path stores this instance directly, while the Builder path passes it through
   * DateUtil.newInstance.
   */
  private static final Calendar _DEFAULT_BUILD_DATE = DateUtil.ZERO_CALENDAR;

  /**
   * The attribute default on serviceMode uses this same constant, so a placeholder written out and
   * a missing value read back agree.
   */
  private static final String _SERVICE_MODE_NOT_SET = "UNDEFINED";

  /**
   * The returned Builder reads host, process id, createdOn and serverTime when this is called, not
   * when build() runs, so set those explicitly if time passes before building.
   */
  public static final Builder builder()
  {
    return new Builder();
  }

  @JaxbElementAttributeAnnotation(name = "app-description")
  @XmlElement(name = "appDescription")
  private final String appDescription;

  /**
   * Comes from the version's application id, from ApplicationIds2.getFacet on the Builder path, or
   * "undefined" on the no-arg path.
   */
  @JaxbElementAttributeAnnotation(name = "application-id", required = false, defaultValue = "")
  @XmlElement(name = "applicationId")
  private final String applicationId;

  @JaxbElementAttributeAnnotation(name = "app-name")
  @XmlElement(name = "appName")
  private final String appName;

  @JaxbElementAttributeAnnotation(name = "app-title")
  @XmlElement(name = "appTitle")
  private final String appTitle;

  /**
   * No XmlElement here, unlike the other fields, so this field has only the JaxbElement attribute
   * mapping.
   */
  @JaxbElementAttributeAnnotation(name = "build-date", required = false, defaultValue = CrudServlet.DEFAULT_SINCE)
  private final Calendar buildDate;

  /**
   * Stored as the canonical string from BuildNumber.toCanonical on every path, so all three
   * constructors produce the same text format.
   */
  @JaxbElementAttributeAnnotation(name = "build-number", required = false, defaultValue = "0.0.0.0")
  @XmlElement(name = "buildNumber")
  private final String buildNumber;

  @JaxbElementAttributeAnnotation(name = "created-on")
  @XmlElement(name = "createdOn")
  private final Calendar createdOn;

  @JaxbElementAttributeAnnotation(name = "deployment-name", required = false, defaultValue = "")
  @XmlElement(name = "deploymentName")
  private final String deploymentName;

  @JaxbElementAttributeAnnotation(name = "environment")
  @XmlElement(name = "environment")
  private final String environment;

  @JaxbElementAttributeAnnotation(name = "host")
  @XmlElement(name = "host")
  private final String host;

  @JaxbElementAttributeAnnotation(name = "implementation")
  @XmlElement(name = "implementation")
  private final String implementation;

  @JaxbElementAttributeAnnotation(name = "process-id", required = false, defaultValue = "UNDEFINED")
  @XmlElement(name = "processId")
  private final String processId;

  /**
   * This attribute name keeps camel case, unlike the hyphenated names of the other attributes, so
   * readers must look for "serverTime" here.
   */
  @JaxbElementAttributeAnnotation(name = "serverTime", required = false, defaultValue = "0")
  @XmlElement(name = "serverTime")
  private final long serverTime;

  @JaxbElementAttributeAnnotation(name = "service-mode", required = false, defaultValue = _SERVICE_MODE_NOT_SET)
  @XmlElement(name = "serviceMode")
  private final String serviceMode;

  /**
   * Passes PingInfoAO.class to the private constructor, so implementation holds PingInfoAO's
   * canonical name.
   */
  @ClassUtil.NewInstanceConstructor
  public PingInfoAO()
  {   
    this(PingInfoAO.class);
  }

  /**
   * implementation is the runtime class of httpServletInfo, so a subclass reports its own name.
   * serviceMode is never taken from the servlet and stays the placeholder.
   */
  public PingInfoAO(final HttpServletInfo httpServletInfo)
  {
    applicationId = httpServletInfo.getVersion().getApplicationId();
    appDescription = httpServletInfo.getAppDescription();
    appName = httpServletInfo.getAppName();
    appTitle = httpServletInfo.getAppTitle();
    // Whatever DateUtil.parseDate returns for the version's date string, including for unparseable
    // input, is stored unchanged.
    buildDate = DateUtil.parseDate(httpServletInfo.getVersion().getBuildDate());
    buildNumber = httpServletInfo.getVersion().getBuildNumber().toCanonical();
    createdOn = DateUtil.newInstance();
    deploymentName = httpServletInfo.getVersion().getDeploymentName();
    environment = KnowtalEnvironment.getEnvironment();
    host = NetworkUtil.getHostName();
    implementation = httpServletInfo.getClass().getCanonicalName();
    // The "UNDEFINED" fallback matches the attribute default on processId.
    processId = ProcessUtils.getProcessId("UNDEFINED");
    serverTime = DateUtil.getCurrentTimeMillis();
    serviceMode = _SERVICE_MODE_NOT_SET;
  }

  /**
   * Package-private, so callers outside the package go through builder().build(). A null
   * applicationId, buildNumber or implementation in the Builder throws NullPointerException here,
   * because each is dereferenced.
   */
  PingInfoAO(final Builder builder)
  {
    applicationId = builder.getApplicationId().getFacet();
    appDescription = builder.getAppDescription();
    appName = builder.getAppName();
    appTitle = builder.getAppTitle();
    // Both Calendars from the Builder go through DateUtil.newInstance rather than being stored as
    // given.
    buildDate = DateUtil.newInstance(builder.getBuildDate());
    buildNumber = builder.getBuildNumber().toCanonical();
    createdOn = DateUtil.newInstance(builder.getCreatedOn());
    deploymentName = builder.getDeploymentName();
    environment = builder.getEnvironment();
    host = builder.getHost();
    // For an anonymous or local class, getCanonicalName returns null, so implementation is null.
    implementation = builder.getImplementation().getCanonicalName();
    processId = builder.getProcessId();
    serverTime = builder.getServerTime();
    serviceMode = builder.getServiceMode();
  }

  /**
   * Only createdOn, environment, host, processId and serverTime reflect the running process; the
   * descriptive fields are placeholders.
   */
  private PingInfoAO( final Class<?> owner )
  {
    applicationId = "undefined";
    appDescription = "undefined";
    appName = "undefined";
    appTitle = "undefined";
    buildDate = _DEFAULT_BUILD_DATE;
    buildNumber = BuildNumber.VERSION_ZERO.toCanonical();
    createdOn = DateUtil.newInstance();
    deploymentName = "undefined";
    environment = KnowtalEnvironment.getEnvironment();
    host = NetworkUtil.getHostName();
    implementation = owner.getCanonicalName();
    processId = ProcessUtils.getProcessId("UNDEFINED");
    serverTime = DateUtil.getCurrentTimeMillis();
    serviceMode = _SERVICE_MODE_NOT_SET;
  }

  @ClassUtil.InvokedByReflection
  public String getAppDescription()
  {
    return appDescription;
  }

  @ClassUtil.InvokedByReflection
  public String getApplicationId()
  {
    return applicationId;
  }

  @ClassUtil.InvokedByReflection
  public String getAppName()
  {
    return appName;
  }

  @ClassUtil.InvokedByReflection
  public String getAppTitle()
  {
    return appTitle;
  }

  @ClassUtil.InvokedByReflection
  public Calendar getBuildDate()
  {
    return buildDate;
  }

  @ClassUtil.InvokedByReflection
  public String getBuildNumber()
  {
    return buildNumber;
  }

  @ClassUtil.InvokedByReflection
  public Calendar getCreatedOn()
  {
    return createdOn;
  }

  @ClassUtil.InvokedByReflection
  public String getDeploymentName()
  {
    return deploymentName;
  }

  @ClassUtil.InvokedByReflection
  public String getEnvironment()
  {
    return environment;
  }

  @ClassUtil.InvokedByReflection
  public String getHost()
  {
    return host;
  }

  @ClassUtil.InvokedByReflection
  public String getImplementation()
  {
    return implementation;
  }

  public String getProcessId()
  {
    return processId;
  }

  @ClassUtil.InvokedByReflection
  public long getServerTime()
  {
    return serverTime;
  }

  public String getServiceMode()
  {
    return serviceMode;
  }

  @Override
  public String toString()
  {
    // Builds text of the form "PingInfoAO( env#app@host, buildNumber=n )", using the stored
    // strings as they are.
    return "PingInfoAO( " + environment + "#" + applicationId + "@" + host + ", buildNumber=" + buildNumber + " )";
  }

  /**
   * Mutable holder whose constructor fills every field with a default, so build() works with no
   * setters called. Each setter returns this for chaining, and each build() creates a new
   * PingInfoAO from the current state.
   */
  public static class Builder implements UberBuilder<PingInfoAO>
  {
    private String appDescription;

    private ApplicationIds2 applicationId;

    private String appName;

    private String appTitle;

    private Calendar buildDate;

    private BuildNumber buildNumber;

    private Calendar createdOn;

    private String deploymentName;

    private String environment;

    private String host;

    private Class<?> implementation;

    private String processId;

    private long serverTime;

    private String serviceMode;

    /**
     * Because implementation defaults to this nested class, a built object reports
     * "uber.network.client.core.servlet.PingInfoAO.Builder" unless implementation() is called.
     */
    Builder()
    {
      // PingInfoAO(Builder) calls getFacet on this value, so UNKNOWN must support that call.
      applicationId = ApplicationIds2.UNKNOWN;
      appDescription = "undefined";
      appName = "undefined";
      appTitle = "undefined";
      buildDate = _DEFAULT_BUILD_DATE;
      buildNumber = BuildNumber.VERSION_ZERO;
      createdOn = DateUtil.newInstance();
      environment = KnowtalEnvironment.getEnvironment();
      deploymentName = "undefined";
      host = NetworkUtil.getHostName();
      implementation = PingInfoAO.Builder.class;
      processId = ProcessUtils.getProcessId("UNDEFINED");
      serverTime = DateUtil.getCurrentTimeMillis();
      serviceMode = _SERVICE_MODE_NOT_SET;
    }

    public Builder appDescription(final String appDescription)
    {
      this.appDescription = appDescription;

      return this;
    }

    public Builder applicationId(final ApplicationIds2 applicationId)
    {
      this.applicationId = applicationId;

      return this;
    }

    /**
     * The conversion happens here through ApplicationIds2.valueOf, so any failure on an
     * unrecognized string is raised at this call, not at build().
     */
    public Builder applicationId(final String applicationId)
    {
      return applicationId(ApplicationIds2.valueOf(applicationId));
    }

    public Builder appName(final String appName)
    {
      this.appName = appName;

      return this;
    }

    public Builder appTitle(final String appTitle)
    {
      this.appTitle = appTitle;

      return this;
    }

    @Override
    public PingInfoAO build()
    {
      return new PingInfoAO(this);
    }

    public Builder buildDate(final Calendar buildDate)
    {
      this.buildDate = buildDate;

      return this;
    }

    /**
     * Parses with DateUtil.parseDate, the same parser the HttpServletInfo constructor uses.
     */
    public Builder buildDate(final String buildDate)
    {
      return buildDate(DateUtil.parseDate(buildDate));
    }

    public Builder buildNumber(final BuildNumber buildNumber)
    {
      this.buildNumber = buildNumber;

      return this;
    }

    public Builder createdOn(final Calendar createdOn)
    {
      this.createdOn = createdOn;

      return this;
    }

    public Builder deploymentName(final String deploymentName)
    {
      this.deploymentName = deploymentName;

      return this;
    }

    public Builder environment(final String environment)
    {
      this.environment = environment;

      return this;
    }

    public Builder host(final String host)
    {
      this.host = host;

      return this;
    }

    /**
     * Pass the service's own class here, otherwise the result names the Builder.
     */
    public Builder implementation(final Class<?> implementation)
    {
      this.implementation = implementation;

      return this;
    }

    public Builder processId(final String processId)
    {
      this.processId = processId;

      return this;
    }

    /**
     * Replaces the time read when the Builder was created. Without this call, serverTime reflects
     * the builder() call, not build().
     */
    public Builder serverTime(final long serverTime)
    {
      this.serverTime = serverTime;

      return this;
    }

    public Builder serviceMode(final String serviceMode)
    {
      this.serviceMode = serviceMode;

      return this;
    }

    /**
     * These package-private getters let the PingInfoAO(Builder) constructor read the builder's
     * state without exposing it publicly.
     */
    String getAppDescription()
    {
      return appDescription;
    }

    ApplicationIds2 getApplicationId()
    {
      return applicationId;
    }

    String getAppName()
    {
      return appName;
    }

    String getAppTitle()
    {
      return appTitle;
    }

    Calendar getBuildDate()
    {
      return buildDate;
    }

    BuildNumber getBuildNumber()
    {
      return buildNumber;
    }

    Calendar getCreatedOn()
    {
      return createdOn;
    }

    String getDeploymentName()
    {
      return deploymentName;
    }

    String getEnvironment()
    {
      return environment;
    }

    String getHost()
    {
      return host;
    }

    Class<?> getImplementation()
    {
      return implementation;
    }

    String getProcessId()
    {
      return processId;
    }

    long getServerTime()
    {
      return serverTime;
    }

    String getServiceMode()
    {
      return serviceMode;
    }
  }
}
